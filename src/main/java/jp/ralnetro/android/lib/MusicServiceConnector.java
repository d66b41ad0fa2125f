/*
 * Manages a client's link to MusicSystemService: binding, unbinding, and starting or stopping the
 * service by the same Intent. bindMusicSystemService stores a new connection and asks the Context
 * to bind. When the system reports the connection, the inner MusicServiceConnection casts the
 * binder, gets the service object and passes it to the listener given to the constructor. It also
 * reports a lost service to that listener. unbindMusicSystemService hands back the connection
 * stored by the latest bind, so it should follow a bind. The static start and stop methods need no
 * binding.
 */
package jp.ralnetro.android.lib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

public class MusicServiceConnector {

	static final String LOGCAT = MusicServiceConnector.class.getSimpleName();

	private final Context context;
	/**
	 * Replaced on each bind; unbind passes this same object back to the system.
	 */
	private MusicServiceConnection musicServiceConnection;
	final MusicServiceConnectionListener musicServiceConnectorListener;

	public interface MusicServiceConnectionListener{
		public void onMusicServiceConnected(MusicSystemService musicSystemService);
		public void onMusicServiceDisconnected();
	}

	final class MusicServiceConnection implements ServiceConnection{

		@Override
		public void onServiceConnected(ComponentName className, IBinder iBinder) {
			// Called when the connection with the service is established
			// We've bound to MusicSystemService, cast the IBinder and get MusicSystemService instance
			MusicSystemService.LocalMusicSystemBinder binder = (MusicSystemService.LocalMusicSystemBinder) iBinder;
			// The cast to LocalMusicSystemBinder works only while the service runs in the caller's
			// process, as with any local Binder subclass.
			MusicSystemService musicSystemService = binder.getService();
			musicServiceConnectorListener.onMusicServiceConnected(musicSystemService);
			Log.d(LOGCAT, "Connected to MusicSystemService.");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// The system calls this when the service is lost unexpectedly, not as a result of
			// unbindService.
			musicServiceConnectorListener.onMusicServiceDisconnected();
			Log.d(LOGCAT, "Lost MusicSystemService.");
		}
	};

	public MusicServiceConnector(Context context, MusicServiceConnectionListener musicServiceConnectorListener){
		this.context = context;
		this.musicServiceConnectorListener = musicServiceConnectorListener;
	}

	public void bindMusicSystemService(){
		Log.d(LOGCAT , "Binding to service...");
		Intent intent = MusicServiceConnector.getMusicServiceIntent(context);
		musicServiceConnection = new MusicServiceConnection();
		// BIND_AUTO_CREATE creates the service if it is not running; the connected callback
		// arrives later, not during this call.
		this.context.bindService(intent, musicServiceConnection , Context.BIND_AUTO_CREATE);
		Log.d(LOGCAT , "BindService call issued.");
	}

	public void unbindMusicSystemService(){
		Log.d(LOGCAT , "Unbinding from service...");
		this.context.unbindService(musicServiceConnection);
	}

	/**
	 * Starts the MusicSystemService so that it runs independently of any binding.
	 */
	public static void startMusicSystemServiceRequest(Context context){
		Intent intent = getMusicServiceIntent(context);
		context.startService(intent);
		Log.d(LOGCAT, "startMusicSystemService");
	}

	public static void stopMusicSystemService(Context context){
		Intent intent = MusicServiceConnector.getMusicServiceIntent(context);
		context.stopService(intent);
		Log.d(LOGCAT, "stopMusicSystemService");
	}

	private static Intent getMusicServiceIntent(Context context){
		return new Intent(context, MusicSystemService.class );
	}
}
