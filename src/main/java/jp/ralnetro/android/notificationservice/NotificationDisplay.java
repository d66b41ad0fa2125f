/*
 * Shows and clears the music service's foreground notification. updateNotification acts only while
 * playing: it fills the static text fields from the service's media metadata and fetches cached
 * album art. It then builds an ongoing notification that opens LUX3DMP when tapped, and promotes
 * the service with startForeground. removeNotification leaves the foreground state and cancels the
 * same ID.
 */
package jp.ralnetro.android.notificationservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import jp.ralnetro.android.lib.MusicSystemService;
import jp.ralnetro.android.lux3dmp.LUX3DMP;
import jp.ralnetro.android.lux3dmp.R;
import jp.ralnetro.android.lux3dmp.texture.AlbumArtInjector;

public class NotificationDisplay {
	
	final static String LOGCAT = NotificationDisplay.class.getSimpleName();
	/**
	 * Used by both startForeground and cancel, so both address the same notification.
	 */
	final static int notificationID = 1;
	/**
	 * Static state kept between calls; the title becomes "Playing" on the first update while
	 * playing and is never reset.
	 */
	static String contentTitle = "Lux3D";
	static String contentText;
	static Bitmap artwork;


	private static PendingIntent getLuxIntent(final Context context){
		Log.d(LOGCAT, "getLuxIntent");
		Intent resumeLux3D = new Intent(context, LUX3DMP.class);
		resumeLux3D.setAction(Intent.ACTION_MAIN);
		resumeLux3D.addCategory(Intent.CATEGORY_LAUNCHER);
		// Request code 0 and no flags; the ACTION_MAIN and CATEGORY_LAUNCHER pair matches how a
		// launcher starts the activity.
		return PendingIntent.getActivity(context, 0, resumeLux3D, 0);
	}

	public static void updateNotification(final MusicSystemService musicService){
		Log.d(LOGCAT, "updateNotificationDisplay");
		// When not playing, nothing is posted or removed, so any earlier notification stays as it
		// was.
		if(musicService.isPlaying()){		
			contentTitle = "Playing";
			// Must come before the builder calls, since this is what sets contentText.
			getFormattedMediaDisplay(musicService);
			long albumID = musicService.getAlbumID();
			artwork = AlbumArtInjector.getCachedBitmap(musicService, albumID, musicService);
			// Scaled to 64×64 without filtering for the large icon; the full cached artwork stays
			// in the static field.
			Bitmap scaledArtwork = Bitmap.createScaledBitmap(artwork, 64, 64, false);
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(musicService);
			mBuilder.setContentTitle(contentTitle);
			mBuilder.setContentText(contentText);
			mBuilder.setSmallIcon(R.drawable.icon);
			mBuilder.setLargeIcon(scaledArtwork);
			mBuilder.setOngoing(true);
			PendingIntent luxPendingIntent = getLuxIntent(musicService);
			mBuilder.setContentIntent(luxPendingIntent);
			Notification notificationDisplay = mBuilder.build();
			musicService.getSystemService(Context.NOTIFICATION_SERVICE);
			Log.d(LOGCAT, "notificationDisplay  contentTitle :" + contentTitle + "  contentText  :" + contentText);
			musicService.startForeground(notificationID, notificationDisplay);	
		}
	}

	public static void removeNotification(final MusicSystemService musicService){
		Log.d(LOGCAT, "removeNotification");
		musicService.stopForeground(true);
		NotificationManager mNotificationManager = (NotificationManager) musicService.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(notificationID);
	}

	/**
	 * Joins album, artist and title as "Album <> Artist <> Song"; a null part shows as "null",
	 * because StringBuilder appends it that way.
	 */
	private static void getFormattedMediaDisplay(MusicSystemService musicService){
		StringBuilder stb = new StringBuilder();
		String mediaAlbumTitle = musicService.getMediaAlbumTitle();
		String mediaArtist = musicService.getMediaArtist();
		String mediaTitle = musicService.getMediaTitle();
		stb.append(mediaAlbumTitle ).append(" <> ");
		stb.append(mediaArtist).append(" <> ");
		stb.append(mediaTitle);
		contentText = stb.toString();
	}
}
