/*
 * Routes an ACTION_SEND intent to a target chosen by a Network value. For TWITTER it searches the
 * default-matching activities for one whose class name ends in ".PostActivity" and launches it
 * directly, falling back to a chooser if none is found. USER_SELECT always goes to the chooser.
 * FACEBOOK turns the intent's text and image URI into an extras bundle and starts
 * FacebookShareActivity for result. The static builders create the text intents that callers hand
 * in.
 */
package jp.ralnetro.android.sharemedialibrary;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.List;

public class ShareExecutor 
{
	public enum Network {TWITTER,FACEBOOK,USER_SELECT};
	
	private static final String LOGCAT = ShareExecutor.class.getSimpleName();
	/**
	 * Supplies the PackageManager and content resolver and starts every launched activity, so the
	 * Facebook result returns to it.
	 */
	private final FragmentActivity fragmentActivity;


	public ShareExecutor(final FragmentActivity activity) 
	{
		Log.d(LOGCAT, "ShareMedia created.");
		fragmentActivity=activity;		
	}

	public void doShareIntent(final Intent luxIntent,final Network socialNetwork) 
	{
		Log.d(LOGCAT, "doShareIntent "+socialNetwork);
		final PackageManager packageManager=fragmentActivity.getPackageManager();
		switch(socialNetwork) 
		{
		case TWITTER:
			// Prefer a Twitter client whose activity name ends in ".PostActivity"
			final List<ResolveInfo> defaultActivityList = packageManager.queryIntentActivities(luxIntent, PackageManager.MATCH_DEFAULT_ONLY);
			final Iterator<ResolveInfo> defaultActivityIterator=defaultActivityList.iterator();
			ResolveInfo validTwitterResolveInfo=null;
			// The loop stops at the first match, in the order queryIntentActivities returns. An
			// empty list or no match falls through to the chooser.
			while(validTwitterResolveInfo==null && defaultActivityIterator.hasNext())
			{
				final ResolveInfo resolveInfo = defaultActivityIterator.next();
				final String twitterClientName=resolveInfo.activityInfo.name;
				Log.d(LOGCAT,"...searching possible TwitterClients... "+twitterClientName);
				if(twitterClientName.endsWith(".PostActivity")) 
				{
					Log.d(LOGCAT,"found " + twitterClientName);			
					validTwitterResolveInfo=resolveInfo;
				}
			}
			if(validTwitterResolveInfo!=null) 
			{
				// Naming the class makes the caller's intent explicit, so it opens that client
				// directly without a chooser, and the caller's Intent object is changed.
				luxIntent.setClassName(validTwitterResolveInfo.activityInfo.packageName, validTwitterResolveInfo.activityInfo.name);
				fragmentActivity.startActivity(luxIntent);
			} 
			else 
			{	
				doShareIntentDefault(luxIntent,packageManager);
			}
			break;
			
		case FACEBOOK:
			postToFacebook(luxIntent);
			break;
			
		case USER_SELECT:
			doShareIntentDefault(luxIntent,packageManager);
			break;
		}		
	}


	/**
	 * Querying with flags 0 also counts activities without the default category. The chooser opens
	 * only if at least one activity matches; otherwise a toast is shown.
	 */
	private void doShareIntentDefault(final Intent intent,final PackageManager packageManager)
	{
		boolean isIntentSafe = false;
		List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
		isIntentSafe = activities.size() > 0;

		if (isIntentSafe) 
		{
			fragmentActivity.startActivity(Intent.createChooser(intent, "Share"));
		} 
		else 
		{
			Toast noAppAvailable = Toast.makeText(fragmentActivity, "No application available.", Toast.LENGTH_LONG);
			noAppAvailable.show();
		}
	}


	/**
	 * The type stays text/plain even when an image URI is attached; imageURI may be null, and then
	 * the stream extra is null.
	 */
	public static Intent getShareIntentForMedia(final String message, Uri imageURI) 
	{
		Intent shareIntent = new Intent(Intent.ACTION_SEND);

		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, message);
		shareIntent.putExtra(Intent.EXTRA_TEXT, message);
		shareIntent.putExtra(Intent.EXTRA_STREAM, imageURI);
		
		return shareIntent;
	}
	
	public static Intent getShareIntentForPreferences(final String subject, final String message) 
	{
		Intent shareIntent = new Intent(Intent.ACTION_SEND);

		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		shareIntent.putExtra(Intent.EXTRA_TEXT, message);
		
		return shareIntent;
	}

	

	/**
	 * The message goes under four keys. FacebookShareActivity reads "message" and "source", and
	 * keeps the others only for photo posts.
	 */
	private void postToFacebook(final Intent originalIntent)
	{
		Log.d(LOGCAT,"Converting intent to faceBook");
		final String postMessage = originalIntent.getStringExtra(Intent.EXTRA_TEXT);				
		
		final Uri bitmapURI = originalIntent.getParcelableExtra(Intent.EXTRA_STREAM);		

		
		Log.d(LOGCAT,"Starting fbShare activity");

		final Bundle fbBundle = new Bundle();
		fbBundle.putString("name", postMessage);
		fbBundle.putString("message", postMessage);
		fbBundle.putString("caption", postMessage);
		fbBundle.putString("description", postMessage);					
					
		// Without a URI no source key is written. With a URI that fails to load, source is stored
		// as null. In both cases FacebookShareActivity hides the preview and posts to the feed.
		if (bitmapURI!= null) 
		{
			Log.d(LOGCAT,"BitmapURI is null");
			
			Bitmap bitmap=null;
			// Any exception from loading is caught and logged, leaving bitmap null.
			try 
			{
				bitmap = MediaStore.Images.Media.getBitmap(fragmentActivity.getContentResolver(), bitmapURI);
				Log.d(LOGCAT,"Acquired bitmap from URI.");
			}
			catch(final Exception e) 
			{
				Log.d(LOGCAT,"Error while attempting to acquire bitmap from URI.");
			}
			if(bitmap!=null) 
			{
				byte[] jpegByteArray = getJPEGByteArray(bitmap);
				fbBundle.putByteArray("source", jpegByteArray);
			} 
			else 
			{
				fbBundle.putByteArray("source", null);
			}
		}
		final Intent fbShareIntent = new Intent(fragmentActivity, FacebookShareActivity.class);
		
		fbShareIntent.putExtras(fbBundle);
		Log.d(LOGCAT,"Starting fbShare activity");
		// The result comes back to fragmentActivity's onActivityResult with request code 2001.
		fragmentActivity.startActivityForResult(fbShareIntent,FacebookShareActivity.FacebookRequestCode);
	} 

	private byte[] getJPEGByteArray(Bitmap bitmap) 
	{
		final ByteArrayOutputStream byteBufferOut = new ByteArrayOutputStream();	
		// Quality 20 on the 0–100 scale gives a smaller byte array, and the whole array travels
		// inside the intent extras.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 20, byteBufferOut);		
		return byteBufferOut.toByteArray();
	}

	public static class INTENT_KEY 
	{
		static final String SHARE_BUNDLE="SHARE_BUNDLE";		
	}
	
	public static class SHARE_BUNDLE_KEY 
	{
		final static String JPEG="JPEG";
	}	
}
