/*
 * Runs in the background and owns the play state, the music database access and the player, and
 * bound clients reach it through a local binder that returns the service itself. onCreate
 * registers an SD-card receiver, builds the database and player, and points playState at the first
 * all-songs item. Track commands read the list mode and position from playState, get the matching
 * PlayList from mDB, let it write the chosen track into playState, then stop and replay through
 * mPlayer. SD-card events stop playback and set a flag; the next getIsNeedLibraryUpdate call
 * clears it and rebuilds the database.
 */
package jp.ralnetro.android.lib;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import jp.ralnetro.android.lib.PlayState.PlayListMode;
import jp.ralnetro.android.lib.PlayState.RepeatMode;
import jp.ralnetro.android.lib.PlayState.ShuffleMode;
import jp.ralnetro.android.lib.queries.QueryCursor;
import jp.ralnetro.android.lib.queries.playablecollections.PlayList;
import jp.ralnetro.android.lib.subsystems.MediaBroadcastReceiverFragment;
import jp.ralnetro.android.lib.subsystems.MusicDatabaseFragment;
import jp.ralnetro.android.lib.subsystems.MusicPlayerFragment;
import jp.ralnetro.android.notificationservice.NotificationDisplay;

public class MusicSystemService extends Service implements PlayControl{

	static final String LOGCAT = MusicSystemService.class.getSimpleName();
	
	//===========================
	//	State info
	//===========================
	private PlayState playState;			//Mutable record of play state
	private MusicDatabaseFragment mDB;		//Queries and access the SD card
	/**
	 * Shared by the control methods and by SDCardBroadcastReceiver, which stops it on media
	 * events.
	 */
	MusicPlayerFragment mPlayer;			//The music player
	
	
	//===========================
	//	Service
	//===========================
	private final IBinder localMusicSystemBinder = new LocalMusicSystemBinder();
	
	/**
	 * Read by updateNotificationDisplay; only setNotificationsEnabled changes it.
	 */
	private boolean isNotificationInUse = false;
	/**
	 * Handed to bound clients; getService returns the enclosing instance, so clients call the
	 * service's methods directly.
	 */
	class LocalMusicSystemBinder extends Binder {
		public MusicSystemService getService() {
			Log.d(LOGCAT, "MusicSystem getService.");
			return MusicSystemService.this;
		}
	}
	
	/*
	 * Returns a local binder that hands out this service instance.
	 */
	@Override
	public final IBinder onBind(Intent intent) {
		Log.d(LOGCAT, "MusicSystem onBind.");
		return localMusicSystemBinder;
	}
	
	
	@Override
	public final void onCreate(){
		Log.d(LOGCAT, "MusicSystem service onCreate.");
		mBroadcastReceiver = new MediaBroadcastReceiverFragment();
		registerSDMediaBroadcastReceivers();
		mDB = new MusicDatabaseFragment(this);
		mPlayer = new MusicPlayerFragment(this);
		// playState and mDB must both exist before setDefaultPlayState, which writes into the
		// first and queries the second.
		playState = new PlayState();
		setDefaultPlayState();
	}
	
	@Override
	public final int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("LocalService", "Received start id " + startId + ": " + intent);
		// START_STICKY asks the system to recreate the service after it is killed; the intent is
		// only logged here.
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		// Undoes the registration made in onCreate and releases the player.
		unregisterReceiver(sdCardReceiver);
		mPlayer.doRelease();
	}
	
	private BroadcastReceiver sdCardReceiver;
	private MediaBroadcastReceiverFragment mBroadcastReceiver;
	
	private void registerSDMediaBroadcastReceivers(){
		Log.d(LOGCAT , "registerBroadcastReceivers");
		sdCardReceiver = new SDCardBroadcastReceiver();
		IntentFilter sdIntentFilter = new IntentFilter();
		sdIntentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		sdIntentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		sdIntentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		sdIntentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		sdIntentFilter.addAction(Intent.ACTION_MEDIA_CHECKING);
		sdIntentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		sdIntentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
		// Media broadcasts carry a file URI, and an IntentFilter with no data scheme does not
		// match intents that carry data.
		sdIntentFilter.addDataScheme("file");
		registerReceiver(sdCardReceiver, sdIntentFilter);
	}
	
	/**
	 * Builds a new MusicDatabaseFragment and logs how many milliseconds its constructor took. It
	 * then stops the player and returns playState to the first all-songs item, so playState no
	 * longer refers to positions in the old database.
	 */
	void resetMusicDatabase(){
		Log.d(LOGCAT , "resetMusicDatabase");
		long currentTime = System.currentTimeMillis(); 
		mDB = new MusicDatabaseFragment(this);
		long scanTime = System.currentTimeMillis() - currentTime; 
		Log.d(LOGCAT , "resetMusicDatabase scanTime :" + scanTime );
		Log.d(LOGCAT, "Stopping play." );
		mPlayer.stop();
		setDefaultPlayState();
	}
	
	
	//===========================
	//	DB telegrams
	//===========================
	public final String getPlayListTitle(PlayListMode playableType, int playableCol){
		String musicTitle = mDB.getPlayListTitle(playableType, playableCol );
		Log.d(LOGCAT, "getPlayListTitle playListMode : " + playableType + " playListPosition : " + playableCol + " musicTitle :"+ musicTitle);
		return musicTitle;
	}
	
	public final String getMusicTitle(PlayListMode playableType, int playableCol, int playItemPosition){
		return mDB.getMusicTitle(playableType, playableCol, playItemPosition);
	}

	public final String getMusicArtist(PlayListMode playableType, int playableCol, int playItemPosition){
		return mDB.getMusicArtist(playableType, playableCol, playItemPosition);
	}
	
	public final int getMusicTrackNumber(PlayListMode playableType, int playableCol, int playItemPosition){
		return mDB.getMusicTrackNumber(playableType, playableCol, playItemPosition);
	}
	
	public final float getMusicDuration(PlayListMode playableType, int playableCol, int playItemPosition){
		return mDB.getMusicDuration(playableType,playableCol, playItemPosition);
	}

	/**
	 * Album of the current item as stored in playState, unlike the overload below, which queries
	 * the database.
	 */
	public final long getAlbumID(){
		return playState.getAlbumID();
		
	}
	
	public final long getAlbumID(PlayListMode playableType, int playItemPosition){
		return mDB.getAlbumID(playableType,playItemPosition);
	}
	
	public final int getPlayListCount(PlayListMode playlistMode ){
		return mDB.getPlayListCount(playlistMode);
	}
	
	public final int getMusicCount(PlayListMode playlistMode, int playingTableCol ){
		return mDB.getMusicCount(playlistMode, playingTableCol);
	}
	
	public final QueryCursor getAlbumList(){
		return mDB.getAlbums();
	}
	//===========================
	//	PlayState telegrams
	//===========================
	public final void setDefaultPlayState(){
		Log.d(LOGCAT, "Setting defaultPlayableState.");
		playState.setPlayListMode(PlayListMode.ALLSONG);
		playState.setPlayListPosition(0);
		PlayList allMediaPlayList = mDB.getAllMediaPlayList();	
		allMediaPlayList.setMediaInfoFromPlayPosition(playState, 0);
	}

	/**
	 * Records the list mode and list position in playState, fetches that PlayList and lets it
	 * write the chosen track into playState, then restarts playback. In ALLSONG mode playableCol
	 * is also the track index: setPlayItem(ALLSONG, 5, 0) loads track 5, while setPlayItem(mode,
	 * 2, 7) in another mode loads track 7 of list 2.
	 */
	public final void setPlayItem(PlayListMode playableType, int playableCol, int playItemPosition){
		Log.d(LOGCAT, "setPlayItem playListMode " + playableType + 
				" playListPosition " + playableCol + 
				" playPosition "+ playItemPosition);
		
		playState.setPlayListMode(playableType);
		playState.setPlayListPosition(playableCol);
		PlayList playList = mDB.getPlayList(playableType, playableCol);
		
		switch( playableType ){
		case ALLSONG:
			playList.setMediaInfoFromPlayPosition(playState, playableCol );
			// doStop runs first because doPlayResume resumes the old track instead of loading the
			// new source while the player reports paused.
			doStop();
			doPlayResume();
			break;
		case PLAYSEARCH:
			// Search results pick the play position by the list mode that was searched.
			PlayListMode searchPlayListMode =  mDB.getSearchPlayListMode();
			// Follows the same index rule as the outer switch, keyed on the mode that was searched
			// rather than on PLAYSEARCH.
			switch(searchPlayListMode){
			case ALLSONG:
				playList.setMediaInfoFromPlayPosition(playState, playableCol );
				break;
			default:
				playList.setMediaInfoFromPlayPosition(playState, playItemPosition );
			}
			doStop();
			doPlayResume();
			break;
		default:
			playList.setMediaInfoFromPlayPosition(playState, playItemPosition );
			doStop();
			doPlayResume();
		}
	}
	
	public final float getVolume(){
		return mPlayer.getVolumeScale();
	}
	
	public final void setVolume(float volume){
		mPlayer.scaleVolume(volume);
	}
	
	public final void setShuffleMode(ShuffleMode aShuffleMode){
		playState.setShuffleMode(aShuffleMode);
	}
	
	public final void setPlayListMode(PlayListMode aPlayListMode){
		playState.setPlayListMode(aPlayListMode);
	}
	
	public final void setRepeatMode(RepeatMode mode ){
			// Cycles to the next repeat mode; the argument is ignored.
			RepeatMode repeatMode =  playState.getRepeatMode();
			// Order is NO_REPEAT, then SINGLE_REPEAT, then PLAYLIST_REPEAT, then back to
			// NO_REPEAT; any other value also goes to NO_REPEAT.
			if( repeatMode == RepeatMode.NO_REPEAT ) repeatMode = RepeatMode.SINGLE_REPEAT;	
			else if( repeatMode == RepeatMode.SINGLE_REPEAT ) repeatMode = RepeatMode.PLAYLIST_REPEAT;
			else repeatMode = RepeatMode.NO_REPEAT;
			playState.setRepeatMode(repeatMode);
			Log.d(LOGCAT, "setRepeatMode : " + repeatMode  );
	}
	
	public final String getMediaTitle(){
		return playState.getMediaTitle();
	}
	
	public final String getMediaArtist(){
		return playState.getMediaArtist();
	}
	
	public final String getMediaAlbumTitle(){
		return playState.getMediaAlbumTitle();
	}
	
	public final RepeatMode getRepeatMode(){
		return playState.getRepeatMode();
	}
	
	public final PlayListMode getPlayListMode(){
		return playState.getPlayListMode();
	}
	
	public final ShuffleMode getShuffleMode(){
		return playState.getShuffleMode();
	}
	
	//===========================
	//	PlayControl interface
	//===========================
	@Override
	public final void doPlayResume(){
		//If already paused, do resume.
		if( mPlayer.isPaused() ) mPlayer.doPlayResume();
		else{
			Log.d(LOGCAT, "Attempting to play :" + playState.getMediaTitle() );
			String dataSource = playState.getDataSource();
			// With no data source the player stays idle, but the notification is still refreshed
			// below.
			if( dataSource != null) mPlayer.doPlay( dataSource );
		}
		updateNotificationDisplay();
	}
	
	@Override
	public final void doPause(){
		// Saving the position before pausing lets getElapsedMediaTime report it while the player
		// is not playing.
		int elapsedMediaTime = mPlayer.getElapsedMediaTime();
		playState.setElapsedMediaTime(elapsedMediaTime);
		mPlayer.doPause();
	}
	
	@Override
	public final void doStop(){
		// Only a playing or paused player is stopped and its stored elapsed time reset to 0; the
		// notification is removed in every case.
		if( mPlayer.isPlaying() || mPlayer.isPaused() ){
			Log.d(LOGCAT, "Stopping play." );
			playState.setElapsedMediaTime(0);
			mPlayer.stop();
		}
		NotificationDisplay.removeNotification(this);
	}
	
	public final void updateNotificationDisplay(){
		if( isNotificationInUse ){
			Log.d(LOGCAT , "updateNotificationDisplay" );
			NotificationDisplay.updateNotification(this);
		}
	}
	
	@Override
	public final void doVolumeChange(float value){
		mPlayer.scaleVolume(value);
	}
	
	public final float getVolumeScale(){
		return mPlayer.getVolumeScale();
	}
	
	public final int getDuration(){
		return playState.getDuration();
	}
	 /**
     * Returns the elapsed play time, refreshing the stored value while playing.
     */
	public final int getElapsedMediaTime(){
		int pos;
		// While not playing, the stored value is returned: the position saved by doPause, 0 after
		// doStop, or the last value polled while playing.
		if( mPlayer.isPlaying() ){
			pos = mPlayer.getElapsedMediaTime();
			playState.setElapsedMediaTime(pos);
		}else{
			pos	= playState.getElapsedMediaTime();
		}
		return pos;
	}
	
	public final boolean isPlaying(){
		return mPlayer.isPlaying();
	}
	
	@Override
	public final void doSeek(int msec){
			// The millisecond value goes to the player unchanged.
			mPlayer.seekTo(  msec );
}
	
	public final void seekToTime(float aTimePosition){
		// The float is truncated toward zero, e.g. 1234.9 becomes 1234.
		mPlayer.seekTo( (int)aTimePosition );
	}
	
	@Override
	public final void goPrevious(){
		// The current PlayList moves playState back one track and reports whether a track is
		// available; if none is, playback just stops.
		PlayListMode playListMode = playState.getPlayListMode();
		int listPosition = playState.getPlayListPosition();
		PlayList playableList = mDB.getPlayList( playListMode, listPosition );
		boolean isPlayAvailable = playableList.setPreviousPlayState(playState);
		if( isPlayAvailable ){
			Log.d(LOGCAT, "goNext PASS next available.");
			doStop();
			doPlayResume();	
		}
		else {
			Log.d(LOGCAT, "goNext FAIL next unavailable");
			doStop();
		}
	}
	
	@Override
	public final void goNext(){
		// Same flow as goPrevious, but moves playState forward.
		PlayListMode playListMode = playState.getPlayListMode();
		int listPosition = playState.getPlayListPosition();
		PlayList playableList = mDB.getPlayList( playListMode, listPosition );
		boolean isPlayAvailable = playableList.setNextPlayState(playState);
		if( isPlayAvailable ){
			Log.d(LOGCAT, "goNext PASS next available.");
			doStop();
			doPlayResume();
		} else {
			Log.d(LOGCAT, "goNext FAIL next unavailable");
			doStop();
		}
	}

	/**
	 * Stored in mDB and read back by the PLAYSEARCH branch of setPlayItem.
	 */
	public final void setSearchPlayListMode(PlayListMode aPlayListMode){
		mDB.setSearchPlayListMode(aPlayListMode);
	}
	
	public final void setSearchTerm(String key){
		mDB.setSearchTerm(key);
	}
	
	
	//===========================
	//	"External" fragments
	//===========================
	public class SDCardBroadcastReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent){
			String action = intent.getAction();
			Log.d(LOGCAT, "onReceive SDCARD action :" + action);
			
			boolean isScannerFinishedAction = action.equalsIgnoreCase( Intent.ACTION_MEDIA_SCANNER_FINISHED );
			boolean isRemovedAction = action.equalsIgnoreCase( Intent.ACTION_MEDIA_REMOVED );
			boolean isUnmountedAction = action.equalsIgnoreCase( Intent.ACTION_MEDIA_UNMOUNTED );
			boolean isBadRemovalAction =  action.equalsIgnoreCase( Intent.ACTION_MEDIA_BAD_REMOVAL );
			boolean isEjectAction = action.equalsIgnoreCase( Intent.ACTION_MEDIA_EJECT );
			boolean isCheckingAction = action.equalsIgnoreCase( Intent.ACTION_MEDIA_CHECKING );
			boolean isScanningAction = action.equalsIgnoreCase( Intent.ACTION_MEDIA_SCANNER_STARTED );
			
			if( isScannerFinishedAction || isRemovedAction || isUnmountedAction || isBadRemovalAction || isEjectAction 
					|| isCheckingAction || isScanningAction ){
				mPlayer.stop();
				isNeedLibraryUpdate = true;
			}
		}
	}
	
	/**
	 * Set by SDCardBroadcastReceiver and cleared by getIsNeedLibraryUpdate.
	 */
	boolean isNeedLibraryUpdate = false;

	/**
	 * true shows or refreshes the notification at once and lets later updates through; false
	 * removes it.
	 */
	public void setNotificationsEnabled(boolean b) {
		Log.d(LOGCAT, "setNotficationsEnabled : " + b );
		isNotificationInUse = b;
		if( !b ){
			NotificationDisplay.removeNotification(this);
		} else {
			NotificationDisplay.updateNotification(this);
		}
	}


	/**
	 * Not a plain getter: when the flag is set it clears it and calls resetMusicDatabase, which
	 * also stops playback. Several broadcasts before one call lead to one rebuild, and a second
	 * call returns false until another broadcast arrives.
	 */
	public boolean getIsNeedLibraryUpdate() {
		boolean returnValue = false; 
		if( isNeedLibraryUpdate ){
			returnValue = true;
			isNeedLibraryUpdate = false;
			resetMusicDatabase();
		} else {
			returnValue = false;
		}
		return returnValue;
	}

	/**
	 * Looks the title up through mDB.getAlbums() on each call rather than reading playState.
	 */
	public String getAlbumTitle(long aAlbumID) {
		Log.d(LOGCAT, "getAlbumTitle");
		return mDB.getAlbums().getAlbumTitleFromID(aAlbumID);
	}

	public String getArtistFromAlbumID(long aAlbumID) {
		Log.d(LOGCAT, "getArtistFromAlbumID");
		return mDB.getAlbums().getArtistFromID( aAlbumID );
	}
}
