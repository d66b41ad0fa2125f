/*
 * Connects the native 3D engine to the music player. The engine calls the embedded* methods with a
 * command code and an argument or result buffer. Each method switches on that code and forwards
 * the work to a MusicServiceDelegate, the SearchState or the activity. Queries that need arguments
 * take two calls: embeddedSetIntArray with SET_INT_ARRAY stores a copy of the arguments in the
 * field chosen by values[0], and a later get call for the same command reads values[1] to
 * values[3] back from that field. Work for the preferences screen, the search field and sharing is
 * queued on the activity's uiHandler instead of being run inside the engine callback.
 */
package jp.ralnetro.android.lux3dmp.mxe;

import android.content.Intent;
import android.util.Log;

import com.syvito.android_jni.mx.MatrixEngineCallback;
import com.syvito.android_jni.mx.MatrixEngineView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.ralnetro.android.lib.MusicSystemService;
import jp.ralnetro.android.lux3dmp.LUX3DMP;
import jp.ralnetro.android.lux3dmp.Preferences;
import jp.ralnetro.android.lux3dmp.search.SearchState;
import jp.ralnetro.android.lux3dmp.texture.AlbumArtInjector;
import jp.ralnetro.android.sharemedialibrary.ShareExecutor;

@SuppressWarnings("javadoc")
public class ExCommand implements MatrixEngineCallback<MatrixEngineView> {

	public interface ExCommandInterface {
		void openPreference();
	}

	public interface Search {

		boolean isSearchInputFieldReturned();
	}

	/**
	 * Keeps its own copy of one argument array received through SET_INT_ARRAY, so later changes by
	 * the caller to its array do not alter the stored query. Index 0 holds the command code that
	 * chose the record, and indices 1 to 3 hold the arguments that the getters read.
	 */
	class SetIntArrayParameter {
		final int values[];

		public SetIntArrayParameter(int[] values) {
			this.values = new int[values.length];
			System.arraycopy(values, 0, this.values, 0, values.length);
		}
	}

	static final String LOGCAT = ExCommand.class.getSimpleName();
	private static volatile ExCommand sSharedInstance = null;
	boolean isEmbeddedSetStateProcessing = false;
	private final long showInputFieldTimeStamp = System.currentTimeMillis();
	final MusicServiceDelegate mDelegate;
	LUX3DMP lux3DTop;
	Preferences preferences;
	/**
	 * Argument records are filled by embeddedSetIntArray and read by the getters. Each one stays
	 * null until its first SET_INT_ARRAY call, so that call must come before the matching get
	 * command.
	 */
	SetIntArrayParameter playListCountQuery; // record
	SetIntArrayParameter musicDurationQuery; // record
	SetIntArrayParameter musicTitleQuery; // record
	SetIntArrayParameter musicArtistQuery; // record
	SetIntArrayParameter musicCountQuery; // record
	SetIntArrayParameter playListTitleQuery; // record
	SetIntArrayParameter musicTrackNumberQuery; // record
	private SetIntArrayParameter isTexBusyQuery; // record
	final SearchState searchState;
	/**
	 * Holds the last string received through embeddedSetString, decoded with the platform default
	 * charset whatever the command was.
	 */
	String setStringByteString;

	private ExCommand(LUX3DMP lux3d, MusicSystemService musicSystem,
			Preferences preferences) {
		lux3DTop = lux3d;
		this.preferences = preferences;
		mDelegate = new MusicServiceDelegate(lux3d, musicSystem, preferences);
		searchState = new SearchState(lux3d);
	}

	/**
	 * Builds a new instance, with a new delegate and a new search state, on every call and stores
	 * it in sSharedInstance, replacing any earlier one.
	 */
	public static ExCommand getInstance(LUX3DMP lux3d,
			MusicSystemService musicSystem, Preferences preferences) {
		sSharedInstance = new ExCommand(lux3d, musicSystem, preferences);
		return sSharedInstance;
	}

	@Override
	public void onEnterDrawFrame(MatrixEngineView mxe, GL10 gl) {
	}

	@Override
	public void onExitDrawFrame(MatrixEngineView mxe, GL10 gl) {
		// Called at the end of each frame with the frame's GL10 object, which AlbumArtInjector
		// uses to inject album-art textures.
		AlbumArtInjector.injectTextures(mxe, gl);
	}

	@Override
	public void onSurfaceChanged(MatrixEngineView mxe, GL10 gl, int width,
			int height) {
		Log.d(LOGCAT, "onSurfaceChanged");
	}

	@Override
	public void onSurfaceCreated(MatrixEngineView mxe, GL10 gl, EGLConfig config) {
		Log.d(LOGCAT, "onSurfaceCreated");
		// The log treats a surface created while onPauseFlag is still set as a lost GL context, so
		// the activity relaunches itself with its original intent. The static flag is cleared
		// first so that the relaunched activity's own surface creation does not restart again.
		// Transitions are suppressed on both finish and start so the restart does not animate.
		if (LUX3DMP.onPauseFlag) {
			Log.d(LOGCAT, "onSurfaceCreated pause was true. Context lost. Restart.");
			LUX3DMP.onPauseFlag = false;
			Intent originalLuxIntent = lux3DTop.getIntent();
			lux3DTop.overridePendingTransition(0, 0);
			originalLuxIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			lux3DTop.finish();
			lux3DTop.overridePendingTransition(0, 0);
			lux3DTop.startActivity(originalLuxIntent);
		}
	}

	@Override
	public void contentsFinished(MatrixEngineView mxe, int err) {
	}

	@Override
	public boolean embeddedGetState(MatrixEngineView mxe, int cmd, int[] rslt) {
		// Writes the answer into rslt[0], either as 1 or 0 or as a mode or count value. Unknown
		// codes leave rslt untouched and return true.
		switch (cmd) {
		case MXEngineConstants.CommandConstant.IS_PLAYING:
			mDelegate.isPlaying(rslt);
			break;
		case MXEngineConstants.CommandConstant.GET_REPEAT_MODE:
			rslt[0] = mDelegate.getRepeatModeConstant();
			Log.d(LOGCAT, "getRepeatMode : " + rslt[0]);
			break;
		case MXEngineConstants.CommandConstant.GET_SHUFFLE_MODE:
			rslt[0] = mDelegate.getShuffleMode();
			Log.d(LOGCAT, "GET_SHUFFLE_MODE : " + rslt[0]);
			break;
		case MXEngineConstants.CommandConstant.GET_PLAYLIST_COUNT:
			// Uses the playlist mode stored by the last SET_INT_ARRAY call whose values[0] was
			// GET_PLAYLIST_COUNT.
			rslt[0] = mDelegate.getPlayListCount(playListCountQuery.values[1]);
			Log.d(LOGCAT, "GET_PLAYLIST_COUNT : " + rslt[0]);
			break;
		case MXEngineConstants.CommandConstant.GET_MUSIC_COUNT:
			rslt[0] = mDelegate.getMusicCount(musicCountQuery.values[1],
					musicCountQuery.values[2]);
			Log.d(LOGCAT, "GET_MUSIC_COUNT : " + rslt[0]);
			break;
		case MXEngineConstants.CommandConstant.GET_MENU_MODE:
			rslt[0] = mDelegate.getMenuMode();
			Log.d(LOGCAT, "getMenuMode : " + rslt[0]);
			break;
		// Mode, playlist position and play position all come from the GET_MUSIC_TRACK_NUMBER
		// record.
		case MXEngineConstants.CommandConstant.GET_MUSIC_TRACK_NUMBER:
			rslt[0] = mDelegate.getMusicTrackNumber(
					musicTrackNumberQuery.values[1],
					musicTrackNumberQuery.values[2],
					musicTrackNumberQuery.values[3]);
			Log.d(LOGCAT, "Returning getMusicTrackNumber Request : " + rslt[0]);
			break;
		case MXEngineConstants.CommandConstant.IS_NEED_LIBRARY_UPDATE:
			rslt[0] = mDelegate.getIsNeedLibraryUpdate() ? 1 : 0;
			Log.d(LOGCAT, "isNeedLibraryUpdate : " + rslt[0]);
			break;
		// The texture ID comes from the IS_TEX_BUSY record; busy maps to 1 and idle maps to 0.
		case MXEngineConstants.CommandConstant.IS_TEX_BUSY:
			boolean isTexBusy = mDelegate.getIsTexBusy(isTexBusyQuery.values[1]);
			if (isTexBusy) {
				rslt[0] = 0x01;
			} else {
				rslt[0] = 0x00;
			}
			Log.d(LOGCAT, "isTexBusy  texID :" + isTexBusyQuery.values[1] + " Result" + rslt[0]);
			break;
		case MXEngineConstants.CommandConstant.INPUT_FIELD_RETURNED:
			boolean inputFieldReturned = searchState.isSearchInputFieldReturned();
			if (inputFieldReturned) {
				rslt[0] = 0x01;
			} else {
				rslt[0] = 0x00;
			}
			Log.d(LOGCAT, "inputFieldReturned : " + rslt[0]);
			// This is the only case that returns something other than true; it returns the flag
			// itself, so the caller can branch without reading rslt.
			return inputFieldReturned;
		case MXEngineConstants.CommandConstant.INPUT_FIELD_CHANGED:
			rslt[0] = searchState.isInputFieldChanged() ? 1 : 0;
			Log.d(LOGCAT, "inputFieldChanged : " + rslt[0]);
			break;
		}
		return true;
	}

	@Override
	public boolean embeddedSetState(MatrixEngineView mxe, int cmd, int state) {
		// Handles commands that carry a single int and expect no answer. Every path, including
		// unknown codes, returns false.
		switch (cmd) {
		case MXEngineConstants.CommandConstant.NEXT:
			mDelegate.next();
			Log.d(LOGCAT, "NEXT");
			break;

		case MXEngineConstants.CommandConstant.PAUSE:
			mDelegate.pause();
			Log.d(LOGCAT, "PAUSE");
			break;

		case MXEngineConstants.CommandConstant.PLAYSTOP:
			mDelegate.playPause(state);
			Log.d(LOGCAT, "PLAYSTOP");
			break;

		case MXEngineConstants.CommandConstant.PREVIOUS:
			mDelegate.previous();
			Log.d(LOGCAT, "PREVIOUS");
			break;
		case MXEngineConstants.CommandConstant.GET_PLAYING_ARTWORK:
			mDelegate.getPlayingArtwork(state);
			Log.d(LOGCAT, "GET_PLAYING_ARTWORK : " + state);
			break;
		case MXEngineConstants.CommandConstant.GET_PLAYMODE:
			mDelegate.getPlayListMode();
			Log.d(LOGCAT, "GET_PLAY_MODE : ");
			break;
		case MXEngineConstants.CommandConstant.SET_PLAYMODE:
			mDelegate.setPlayMode(state);
			Log.d(LOGCAT, "SET_PLAYMODE : " + state);
			break;
		case MXEngineConstants.CommandConstant.SET_REPEAT_MODE:
			mDelegate.setRepeatMode(state);
			Log.d(LOGCAT, "setRepeatMode value :  " + state);
			break;
		case MXEngineConstants.CommandConstant.SET_SHUFFLE_MODE:
			mDelegate.setShuffleMode(state);
			Log.d(LOGCAT, "SET_SHUFFLE_MODE :" + state);
			break;
		case MXEngineConstants.CommandConstant.TWEET:
			doShare(ShareExecutor.Network.TWITTER);
			break;
		case MXEngineConstants.CommandConstant.FACEBOOK:
			doShare(ShareExecutor.Network.FACEBOOK);
			break;
		case MXEngineConstants.CommandConstant.OPEN_PREFERENCE:
			Log.d(LOGCAT, "openPreference Request.");
			// Opening the preferences screen is queued on the activity's uiHandler rather than run
			// inside this engine callback.
			this.lux3DTop.uiHandler.post(new Runnable() {
				@Override
				public void run() {
					Log.d(LOGCAT, "opening Preferences view async");
					ExCommand.this.lux3DTop.openPreference();
				}
			});
			break;
		case MXEngineConstants.CommandConstant.SHOW_INPUT_FIELD:
			// Only state 1 opens the search field; any other value is only logged.
			if (state == 1) {
				Log.d(LOGCAT, "showInputField " + state);
				this.lux3DTop.uiHandler.post(new Runnable() {
					@Override
					public void run() {
						Log.d(LOGCAT, "SHOW_INPUT_FIELD valid request.");
						ExCommand.this.searchState.openSearch();
					}
				});
			} else {
				Log.d(LOGCAT, "showInputField " + state);
			}

			break;
		}
		return false;
	}

	/**
	 * Queues the delegate's shareMedia call for the given network on the uiHandler. Both TWEET and
	 * FACEBOOK are routed through here.
	 */
	private void doShare(final ShareExecutor.Network socialNetwork) {
		Log.d(LOGCAT, "faceBook");
		this.lux3DTop.uiHandler.post(new Runnable() {
			@Override
			public void run() {
				ExCommand.this.mDelegate.shareMedia(socialNetwork);
			}
		});
	}

	/**
	 * Fills rslt with the bytes of a text label and returns how many bytes were written; 0 means
	 * there is no label.
	 */
	@Override
	public int embeddedGetByteString(MatrixEngineView mxe, int cmd,
			byte[] rslt) {
		String track = null;
		int length = 0;
		Log.d(LOGCAT, "GetByteString CMD:0x" + Integer.toHexString(cmd));

		switch (cmd) {
		case MXEngineConstants.CommandConstant.GET_PLAYING_ALBUM_TITLE:
			track = mDelegate.getPlayingAlbumTitle();
			Log.d(LOGCAT, "GET_PLAYING_ALBUM_TITLE : " + track);
			break;

		case MXEngineConstants.CommandConstant.GET_PLAYING_ARTIST:
			track = mDelegate.getPlayingArtist();
			Log.d(LOGCAT, "GET_PLAYING_ARTIST : " + track);
			break;

		case MXEngineConstants.CommandConstant.GET_PLAYING_TITLE:
			track = mDelegate.getPlayingTitle();
			Log.d(LOGCAT, "GET_PLAYING_TITLE : " + track);
			break;

		case MXEngineConstants.CommandConstant.GET_MUSIC_TITLE:
			track = mDelegate.getMusicTitle(musicTitleQuery.values[1], musicTitleQuery.values[2],
					musicTitleQuery.values[3]);
			Log.d(LOGCAT, "GET_MUSIC_TITLE : " + track);
			break;

		case MXEngineConstants.CommandConstant.GET_MUSIC_ARTIST:
			// The artist is looked up only when the playlist count, taken with the mode from the
			// GET_PLAYLIST_COUNT record, is greater than the requested playlist position in
			// values[2]. For example, with 5 playlists, position 4 goes ahead, while position 5
			// returns 0 and leaves rslt untouched.
			if (mDelegate.getPlayListCount(playListCountQuery.values[1]) > musicArtistQuery.values[2]) {
				track = mDelegate.getMusicArtist(musicArtistQuery.values[1],
						musicArtistQuery.values[2], musicArtistQuery.values[3]);
				Log.d(LOGCAT, "GET_MUSIC_ARTIST : " + track);
			} else {
				return 0;
			}
			break;

		case MXEngineConstants.CommandConstant.GET_PLAYLIST_TITLE:
			// Applies the same bound as GET_MUSIC_ARTIST, using the playlist position from the
			// playlist title record.
			if (mDelegate.getPlayListCount(playListCountQuery.values[1]) > playListTitleQuery.values[2]) {
				track = mDelegate.getPlayListTitle(playListTitleQuery.values[1],
						playListTitleQuery.values[2]);
				Log.d(LOGCAT, "GET_PLAYLIST_TITLE : " + track);
			} else {
				return 0;
			}
			break;

		case MXEngineConstants.CommandConstant.GET_INPUT_FIELD_TEXT:
			// Returns the search term currently held by SearchState, so the engine can show what
			// has been typed.
			track = searchState.getSearchTerm();
			Log.d(LOGCAT, "getInputFieldText : " + track);
			break;

		}

		if (track != null) {
			Log.d(LOGCAT, "Providing media lable :" + track);
			// getBytes uses the platform default charset, and the cap applies to bytes, not
			// characters. A 1500-byte title therefore writes 1023 bytes, and rslt must have room
			// for that many.
			final byte[] mediaLabelByteArray = track.getBytes();
			// copy at most 1023 bytes
			length = 1023 < mediaLabelByteArray.length ? 1023
					: mediaLabelByteArray.length;
			for (int i = 0; i < length; i++) {
				rslt[i] = mediaLabelByteArray[i];
			}
		} else {
			length = 0;
		}

		Log.d(LOGCAT, "GetByteString Command" + cmd + " length :" + length + " label" + track);
		return (length);
	}

	@Override
	public boolean embeddedGetString(MatrixEngineView mxe, int cmd,
			byte[][] rslt) {
		return false;
	}

	@Override
	public boolean embeddedSetString(MatrixEngineView mxe, int cmd,
			byte[] string) {
		// The text is decoded before the switch, so every command, unknown ones included,
		// overwrites setStringByteString; the method always returns true.
		this.setStringByteString = new String(string);
		switch (cmd) {
		case MXEngineConstants.CommandConstant.DEBUG_WRITE:
			Log.d(LOGCAT, "DEBUG * " + this.setStringByteString);
			break;
		case MXEngineConstants.CommandConstant.SEARCH:
			// The search text arrives here, while the play mode for the search arrives separately
			// through SET_INT_ARRAY with SEARCH in values[0].
			mDelegate.setSearchTerm(setStringByteString);
			Log.d(LOGCAT, "setSearchTerm : " + setStringByteString);
			break;
		}
		return true;
	}

	@Override
	public boolean embeddedGetFloat(MatrixEngineView mxe, int cmd, float[] rslt) {
		// Float answers go to rslt[0]. GET_MUSIC_DURATION needs an earlier SET_INT_ARRAY call for
		// GET_MUSIC_DURATION, and every path returns true.
		switch (cmd) {
		case MXEngineConstants.CommandConstant.GET_PLAYING_DURATION:
			rslt[0] = mDelegate.getAvailablePlayingTime();
			Log.d(LOGCAT, "GET_PLAYING_DURATION :" + rslt[0]);
			break;
		case MXEngineConstants.CommandConstant.GET_PLAYING_TIME:
			rslt[0] = mDelegate.getElapsedMediaTime();
			Log.d(LOGCAT, "GET_PLAYING_TIME : " + rslt[0]);
			break;
		case MXEngineConstants.CommandConstant.GET_MUSIC_DURATION:
			rslt[0] = mDelegate.getMusicDuration(musicDurationQuery.values[1],
					musicDurationQuery.values[2], musicDurationQuery.values[3]);
			Log.d(LOGCAT, "GET_MUSIC_DURATION : " + rslt[0]);
			break;
		case MXEngineConstants.CommandConstant.GET_VOLUME:
			rslt[0] = mDelegate.getVolume();
			Log.d(LOGCAT, "GET_VOLUME : " + rslt[0]);
			break;
		}
		return true;
	}

	@Override
	public boolean embeddedSetFloat(MatrixEngineView mxe, int cmd, float state) {
		// Forwards the float unchanged to seek or volume; the method returns true for any code,
		// known or not.
		switch (cmd) {
		case MXEngineConstants.CommandConstant.SEEK_TO:
			mDelegate.seekTo(state);
			Log.d(LOGCAT, "SEEK_TO : " + state);
			break;
		case MXEngineConstants.CommandConstant.SET_VOLUME:
			mDelegate.setVolume(state);
			Log.d(LOGCAT, "SET_VOLUME : " + state);
			break;
		}
		return true;
	}

	@Override
	public int embeddedGetFloatArray(MatrixEngineView mxe, int cmd,
			float[] args) {
		return 0;
	}

	@Override
	public int embeddedGetIntArray(MatrixEngineView mxe, int cmd, int[] args) {
		final int length = 0;
		Log.d(LOGCAT, "GetIntArray");
		return length;
	}

	@Override
	public int embeddedGetStringArray(MatrixEngineView mxe, int cmd,
			byte[][] args) {
		return 0;
	}

	@Override
	public int embeddedSetFloatArray(MatrixEngineView mxe, int cmd,
			float[] values) {
		return 0;
	}

	@Override
	public int embeddedSetIntArray(MatrixEngineView mxe, int command, int[] values) {
		final StringBuilder valueArrayContent = new StringBuilder(" ");
		for (final int value : values) {
			valueArrayContent.append(new StringBuilder(String.valueOf(value))
					.append(" ,").toString());
		}
		Log.d(LOGCAT, "setIntArray Command :" + command + " Values " + valueArrayContent);

		// Three argument layouts arrive here. SET_INT_ARRAY carries the target command code in
		// values[0] with its arguments after it, while GET_ARTWORK and SET_PLAYITEM carry their
		// arguments from values[0] onward with no code. Every path returns 0.
		switch (command) {
		case MXEngineConstants.CommandConstant.SET_INT_ARRAY:
			// values[0] chooses which record is replaced. The whole array is copied, so the record
			// keeps values[0] as well, and a code not listed here stores nothing.
			switch (values[0]) {
			case MXEngineConstants.CommandConstant.GET_PLAYLIST_TITLE:
				playListTitleQuery = new SetIntArrayParameter(values);
				Log.d(LOGCAT, "getPlayListTitle playListMode : "
						+ playListTitleQuery.values[1]
						+ " playListPosition :" + playListTitleQuery.values[2]);
				break;
			case MXEngineConstants.CommandConstant.GET_PLAYLIST_COUNT:
				playListCountQuery = new SetIntArrayParameter(values);
				Log.d(LOGCAT, "getPlayListCount playListMode :"
						+ playListCountQuery.values[1]);
				break;
			case MXEngineConstants.CommandConstant.GET_MUSIC_ARTIST:
				musicArtistQuery = new SetIntArrayParameter(values);
				Log.d(LOGCAT, "getMusicArtist playListMode :"
						+ musicArtistQuery.values[1]
						+ " playListPosition :" + musicArtistQuery.values[2]
						+ " playPosition :" + musicArtistQuery.values[3]);
				break;
			case MXEngineConstants.CommandConstant.GET_MUSIC_TITLE:
				musicTitleQuery = new SetIntArrayParameter(values);
				Log.d(LOGCAT, "getMusicTitle playListMode :"
						+ musicTitleQuery.values[1]
						+ " playListPosition :" + musicTitleQuery.values[2]
						+ " playPosition :" + musicTitleQuery.values[3]);
				break;
			case MXEngineConstants.CommandConstant.GET_MUSIC_COUNT:
				this.musicCountQuery = new SetIntArrayParameter(values);
				Log.d(LOGCAT, "getMusicCount playListMode :"
						+ musicCountQuery.values[1]
						+ "  playListPosition : "
						+ musicCountQuery.values[2]);
				break;
			case MXEngineConstants.CommandConstant.GET_MUSIC_TRACK_NUMBER:
				this.musicTrackNumberQuery = new SetIntArrayParameter(values);
				Log.d(LOGCAT, "getMusicTrackNumber playListMode : "
						+ musicTrackNumberQuery.values[1]
						+ " playListPosition :" + musicTrackNumberQuery.values[2]
						+ " playPosition : " + musicTrackNumberQuery.values[3]);
				break;
			case MXEngineConstants.CommandConstant.IS_TEX_BUSY:
				// Stores the texture ID that embeddedGetState reads for IS_TEX_BUSY.
				this.isTexBusyQuery = new SetIntArrayParameter(values);
				Log.d(LOGCAT, "isTexBusy texID : "
						+ isTexBusyQuery.values[1]);
				break;
				case MXEngineConstants.CommandConstant.GET_MUSIC_DURATION:
					// Stores the record that embeddedGetFloat reads for GET_MUSIC_DURATION.
					musicDurationQuery = new SetIntArrayParameter(values);
					Log.d(LOGCAT, "getMusicDuration playListMode :"
							+ musicDurationQuery.values[1] + " playListPosition :"
							+ musicDurationQuery.values[2] + " playPosition :"
							+ musicDurationQuery.values[3]);
					break;
			// SEARCH stores no record; its play mode goes straight to the delegate.
			case MXEngineConstants.CommandConstant.SEARCH:
				this.mDelegate.setSearchPlayModeConstant(values[1]);
				Log.d(LOGCAT, "search playListMode : " + values[1]);
				break;
			}
			break;
		case MXEngineConstants.CommandConstant.GET_ARTWORK:
			// The layout is playlist mode, playlist position and texture ID, with no leading
			// command code.
			int playListMode = values[0];
			int playListPosition = values[1];
			int textureID = values[2];
			mDelegate.getArtwork(playListMode, playListPosition, textureID);
			Log.d(LOGCAT, "GET_ARTWORK playListMode :" + playListMode
					+ " playListPosition :" + playListPosition + " textureID :"
					+ textureID);
			break;
		case MXEngineConstants.CommandConstant.SET_PLAYITEM:
			Log.d(LOGCAT, "SET_PLAYITEM  playListMode :" + values[0]
					+ " playListPosition :" + values[1] + " playPosition "
					+ values[2]);

			// The track is played only when the play position is below the track count for that
			// mode and playlist. For example, with 10 tracks, position 9 plays, while position 10
			// is logged and ignored.
			if (values[2] < mDelegate.getMusicCount(values[0], values[1])) {
				mDelegate.setPlayItem(values[0], values[1], values[2]);
			} else {
				Log.d(LOGCAT, "setPlayItem playPosition out of bounds.");
			}
			break;
		}
		return 0;
	}

	@Override
	public int embeddedSetStringArray(MatrixEngineView mxe, int cmd,
			byte[][] args) {
		return 0;
	}

	public void setNotificationsEnabled(boolean isNotificationsEnabled) {
		mDelegate.setNotificationsEnabled(isNotificationsEnabled);
	}

}
