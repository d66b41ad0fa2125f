/*
 * Shows a dialog-sized screen that previews an image and an editable message taken from the
 * launching intent's extras, then posts them through the Facebook SDK session. onCreate reads the
 * extras bundle, wires the login button so posting is enabled only once a user is fetched, and
 * sizes the window. Pressing post calls requestPublish: if the active session lacks
 * publish_actions, it asks for publish permissions and retries when the token update arrives;
 * otherwise it sends a POST to me/photos when image bytes exist, or to me/feed when they don't.
 * The extras bundle itself serves as the request parameters. Lifecycle methods forward to
 * UiLifecycleHelper, whose callback routes session state changes to onSessionStateChange.
 */
package jp.ralnetro.android.sharemedialibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;

import java.util.Arrays;
import java.util.List;

import jp.ralnetro.android.lux3dmp.R;

public class FacebookShareActivity extends Activity 
{
	/**
	 * ShareExecutor starts this activity for result with this code, so the caller can recognise
	 * the result by it.
	 */
	public static final int FacebookRequestCode = 2001;
	static final String LOGCAT=FacebookShareActivity.class.getSimpleName();

	private ImageView albumImageView;
	private MultiAutoCompleteTextView nowPlayingTextView;
	/**
	 * Set by a post click and cleared in every onResume. If it is true when onActivityResult
	 * arrives, the activity finishes.
	 */
	boolean isUploadAttempted=false;

	Button postButton;

	/**
	 * Holds the launching intent's extras and is later passed as the Graph request parameters, so
	 * requestPublish edits it in place: message, name, caption, description and source.
	 */
	private Bundle facebookParameters;

	private static final List<String> PUBLISH_PERMISSIONS = Arrays.asList(
			"publish_actions",
			"publish_stream",
			"photo_upload");

	GraphUser user;
	private Button cancelButton;
	/**
	 * Key for the JPEG bytes in the extras; ShareExecutor writes the same "source" key.
	 */
	final String SOURCE="source";
	private UiLifecycleHelper uiLifeCycleHelper;
	private LoginButton loginButton;
	/**
	 * Set from the session when it opens and cleared when it closes.
	 */
	String fbAccessToken=null;


	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The launching intent is expected to carry extras, because facebookParameters is
		// dereferenced below without a null check.
		facebookParameters=this.getIntent().getExtras();

		Log.d(LOGCAT, "onCreate");

		// The helper receives the session callback and must see every lifecycle call, so each
		// override below forwards to it.
		uiLifeCycleHelper = new UiLifecycleHelper(this,callback);   
		uiLifeCycleHelper.onCreate(savedInstanceState);

		setContentView(R.layout.fbshare_activity);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));			
		
		albumImageView = (ImageView)findViewById(R.id.albumArt);		
		loginButton = (LoginButton)findViewById(R.id.loginButton);				
		postButton = (Button)findViewById(R.id.postButton);		
		cancelButton = (Button)findViewById(R.id.cancelButton);		

		// With no bytes the preview is hidden, and requestPublish later posts to the feed instead
		// of photos.
		byte[] jpegByteArray=facebookParameters.getByteArray(SOURCE);
		if(jpegByteArray!=null) {
			Log.d(LOGCAT, "decode jpeg to Bitmap for display");
			Bitmap jpegAsBitmap = BitmapFactory.decodeByteArray(jpegByteArray, 0, jpegByteArray.length);
			albumImageView.setImageBitmap(jpegAsBitmap);
		} else {
			albumImageView.setVisibility(View.GONE);
		}
		
		nowPlayingTextView = (MultiAutoCompleteTextView)findViewById(R.id.nowPlayingText);
		String initialNowPlayingMessage = facebookParameters.getString("message");		
		nowPlayingTextView.setText(initialNowPlayingMessage);
		
		// The post button becomes enabled and white only after user info is fetched; a null user
		// disables it and greys it out.
		loginButton.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback() {
			@Override
			public void onUserInfoFetched(GraphUser user) {
				FacebookShareActivity.this.user = user;
				if (user != null) {
					Log.d(LOGCAT,"User ID " +user.getName());				
					postButton.setEnabled(true);
					postButton.setTextColor(Color.WHITE);
				} else {
					Log.d(LOGCAT, "No user");		
					postButton.setEnabled(false);
					postButton.setTextColor(Color.GRAY);
				}
			} });
		
		// Login asks only for read permissions; publish permissions are requested later, on the
		// first post attempt.
		loginButton.setReadPermissions(Arrays.asList("user_likes", "user_status"));
		Log.d(LOGCAT, "setPublishPermissions");

		postButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v)	{
				Log.d(LOGCAT, "Upload request");
				// user is set only by the login button callback above, so clicks made before the
				// user is fetched do nothing.
				if (user!= null) { 
					Log.d(LOGCAT, "Valid user");			
					isUploadAttempted = true;
					requestPublish();
				} else {
					Log.d(LOGCAT, "No user.");					
				}
			}
		});


		cancelButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Log.d(LOGCAT,"Cancelled.");						
				finish();						
			}});

		final WindowManager wm=(WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		final DisplayMetrics dm=new DisplayMetrics();


		wm.getDefaultDisplay().getMetrics(dm);
		float scale=dm.scaledDensity;

		// Height is 300 scaled pixels: a scaledDensity of 2.0 gives 600 px. Width is 85% of the
		// screen, so a 1080 px screen gives 918 px.
		int dialogHeight=(int)(300 *scale);
		int dialogWidth = (int) (dm.widthPixels*0.85F);
		getWindow().setLayout(dialogWidth, dialogHeight);			
	}

	void requestPublish() {
		Log.d(LOGCAT, "performPublish");

		// With no active session the click has no effect.
		Session activeSession = Session.getActiveSession();
		if (activeSession != null) {
			Log.d(LOGCAT, "activeSession is valid");
			List<String> permissions = activeSession.getPermissions();
			if (!permissions.contains("publish_actions")) {
				Log.d(LOGCAT, "No publish permissions. requestNewPublishPermissions");
				// The permission request and the retry callback both go to the session returned
				// from the cache.
				Session session = Session.openActiveSessionFromCache(this);
				Session.NewPermissionsRequest request = new Session.NewPermissionsRequest(this, PUBLISH_PERMISSIONS);
				// The callback is added before the request so the OPENED_TOKEN_UPDATED state that
				// follows the grant triggers the retry. On that retry publish_actions is present.
				// It answers this one request: its first call removes it from the session.
				session.addCallback(new Session.StatusCallback() {
					@Override
					public void call(Session session, SessionState state,
							Exception exception) {
						session.removeCallback(this);
						session.getPermissions();
						if (state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
							requestPublish();
						}
					}
				});
				// The grant screen's result comes back through onActivityResult and
				// uiLifeCycleHelper, which then fires the callback above.
				session.requestNewPublishPermissions(request);
			} else if (permissions.contains("publish_actions")) {
				Log.d(LOGCAT, "Publish permission OK");
				// On success it shows a toast and closes. An error is only logged and the dialog
				// stays open, so the user can press post again.
				Request.Callback publishRequestCallback = new Request.Callback() {
					@Override
					public void onCompleted(Response response) {
						FacebookRequestError error = response.getError();
						if (error!=null) {
							Log.d(LOGCAT, "Error while publishing");					
							Log.d(LOGCAT,error.toString());	
						} else {
							Log.d(LOGCAT, "onComplete OK");					
							
							Toast publishOK = Toast.makeText(FacebookShareActivity.this, "Post OK !",Toast.LENGTH_SHORT);
							publishOK.show();
							finish();						
						}
					}
				};				
				Request r = null;								
				byte[] sourceByteArray = facebookParameters.getByteArray(SOURCE);
				// The edited text replaces the message the activity was launched with.
				String nowPlayingMessage = nowPlayingTextView.getText().toString();
				Log.d(LOGCAT,"message changed ->" +nowPlayingMessage);
				facebookParameters.putString("message", nowPlayingMessage);

				// With image bytes, name, caption and description all get the edited text. Without
				// them, those keys and source are removed, so the feed post carries only the
				// message from ShareExecutor's bundle.
				if (sourceByteArray!=null) {
					facebookParameters.putString("name",nowPlayingMessage);
					facebookParameters.putString("caption",nowPlayingMessage);
					facebookParameters.putString("description",nowPlayingMessage);
					Log.d(LOGCAT,"posting to me/photos" );							
					r = new Request(activeSession, "me/photos", facebookParameters, HttpMethod.POST, publishRequestCallback);				
				} else {
					facebookParameters.remove( "name");
					facebookParameters.remove( "caption");
					facebookParameters.remove( "description");
					facebookParameters.remove(SOURCE);	
					Log.d(LOGCAT,"posting to me/feed" );										
					r = new Request(activeSession, "me/feed", facebookParameters, HttpMethod.POST, publishRequestCallback);					
				}
				RequestAsyncTask task = new RequestAsyncTask(r);
				task.execute();
			} else {
				Log.d(LOGCAT, "No publish permissions. Publish request not made.");		
			}
		}
	}


	/**
	 * Called from the session callback and from onResume. Opened states store the token and enable
	 * posting, closed states clear it and disable posting, and any other state leaves both
	 * unchanged.
	 */
	void onSessionStateChange(Session session, SessionState state,
			Exception exception) {

		Log.d(LOGCAT, "onSessionStateChanged");

		if (state.isOpened()) {
			Log.d(LOGCAT,  "Logged in...");
			fbAccessToken =session.getAccessToken();
			postButton.setEnabled(true);
		} else if (state.isClosed()) {
			Log.d(LOGCAT, "Logged out...");
			fbAccessToken =null;
			postButton.setEnabled(false);
		}  
	}

	/**
	 * Field initializers run at construction, before onCreate, so this callback is non-null when
	 * it is handed to the helper.
	 */
	private final Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

	@Override
	public void onResume() {
		super.onResume();

		Session session = Session.getActiveSession();
		// Brings the button back in line with a session that may have changed while paused. States
		// that are neither opened nor closed are skipped.
		if (session != null &&
				(session.isOpened() || session.isClosed()) ) {
			onSessionStateChange(session,  session.getState(), null);
		}
		// onActivityResult is delivered before onResume, so a flag set by a post click still holds
		// when the permission screen's result arrives.
		isUploadAttempted = false;		
		uiLifeCycleHelper.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(LOGCAT, "onActivityResult");
		uiLifeCycleHelper.onActivityResult(requestCode, resultCode, data);
		// After a post click, any returning result, including the permission grant, closes the
		// activity once the helper has handled it.
		if (isUploadAttempted) {
			finish();
		}
	}

	/**
	 * Pause, destroy and state-saving calls are forwarded to the helper in the same way.
	 */
	@Override
	public void onPause() {
		super.onPause();        
		uiLifeCycleHelper.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiLifeCycleHelper.onDestroy();
	}

	@Override 
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiLifeCycleHelper.onSaveInstanceState(outState);
	}

}
