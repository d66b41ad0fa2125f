/*
 * Defines the integer command codes exchanged with the native engine and the small value sets that
 * go with them. Each command is BASE plus an offset; for example, GET_MENU_MODE is 0x05000000 +
 * 0x203 = 0x05000203. ExCommand matches incoming codes against these values in its switch
 * statements.
 */
package jp.ralnetro.android.lux3dmp.mxe;

@SuppressWarnings("javadoc")
public class MXEngineConstants {

	/**
	 * Forms the shared high part of every command code. All shown offsets are below 0x1000, so
	 * every code falls in the 0x05000xxx range.
	 */
	static final int BASE = 0x05000000;

	/**
	 * Field order does not follow the offsets; for example, PLAYSTOP at 3 is listed after
	 * IS_PLAYING at 4. Codes used together in one ExCommand switch must stay distinct, or that
	 * switch will not compile. Getter codes such as GET_PLAYLIST_TITLE also act as keys in
	 * values[0] of SET_INT_ARRAY.
	 */
	public static class CommandConstant {

		static final int IS_PLAYING = BASE + 4;
		static final int PLAYSTOP = BASE + 3;
		static final int NEXT = BASE + 5;
		static final int PREVIOUS = BASE + 6;
		static final int PAUSE = BASE + 7;
		static final int GET_PLAYING_TITLE = BASE + 8;
		static final int GET_PLAYING_ARTIST = BASE + 9;
		static final int GET_PLAYING_ALBUM_TITLE = BASE + 10;
		static final int GET_PLAYING_DURATION = BASE + 11;
		static final int GET_PLAYING_TIME = BASE + 12;
		static final int GET_PLAYING_ARTWORK = BASE + 13;
		static final int GET_PLAYLIST_COUNT = BASE + 14;
		static final int GET_ARTWORK = BASE + 15;
		static final int GET_MUSIC_COUNT = BASE + 24;
		static final int GET_MUSIC_TITLE = BASE + 22;
		static final int GET_MUSIC_ARTIST = BASE + 23;
		static final int GET_MUSIC_DURATION = BASE + 26;
		static final int GET_PLAYLIST_TITLE = BASE + 25;
		static final int GET_MENU_MODE = BASE + 0x203;
		static final int GET_MUSIC_TRACK_NUMBER = BASE + 0x247;
		static final int DEBUG_WRITE = BASE + 1;
		static final int SET_INT_ARRAY = BASE + 2;
		static final int IS_AD_VISIBLE = BASE + 0x205;
		static final int IS_NEED_LIBRARY_UPDATE = BASE + 0x206;
		static final int SEARCH = BASE + 0x207;
		static final int IS_TEX_BUSY = BASE + 0x208;
		static final int SET_PLAYITEM = BASE + 18;
		static final int GET_PLAYMODE = BASE + 17;
		static final int SET_PLAYMODE = BASE + 16;
		static final int SET_SHUFFLE_MODE = BASE + 27;
		static final int SET_REPEAT_MODE = BASE + 29;
		static final int GET_REPEAT_MODE = BASE + 30;
		static final int GET_SHUFFLE_MODE = BASE + 28;
		static final int SET_VOLUME = BASE + 19;
		static final int GET_VOLUME = BASE + 20;
		static final int SEEK_TO = BASE + 32;
		/**
		 * Offsets in the 0x300 range belong to the search input field: opening it, its returned
		 * and changed flags, and its text.
		 */
		static final int SHOW_INPUT_FIELD = BASE + 0x300;
		static final int INPUT_FIELD_RETURNED = BASE + 0x301;
		static final int GET_INPUT_FIELD_TEXT = BASE + 0x302;
		static final int INPUT_FIELD_CHANGED = BASE + 0x303;
		/**
		 * Offsets in the 0x100 range cover sharing and opening preferences, all of which ExCommand
		 * queues on the UI handler.
		 */
		static final int TWEET = BASE + 0x100;
		static final int FACEBOOK = BASE + 0x101;
		static final int OPEN_PREFERENCE = BASE + 0x102;

	}

	public static class PlaybackModeConstant {

		static final int PLAYLIST = 0;
		static final int ALLSONG = 1;
		static final int PLAYALBUM = 2;
		static final int PLAYARTIST = 3;
		static final int PLAYSEARCH = 4;

	}

	public static class PlayConstant {

		static final int STOP = 0;
		static final int PLAY = 1;

	}

	public static class MenuModeConstant {

		static final int LEFT_MODE = 0;
		static final int RIGHT_MODE = 1;

	}

	public static class ShuffleModeConstant {

		static final int SHUFFLE_OFF = 0;
		static final int SHUFFLE_ON = 1;

	}

	public static class RepeatModeConstant {

		static final int NO_REPEAT = 0;
		static final int SINGLE_REPEAT = 1;
		static final int PLAYLIST_REPEAT = 2;

	}
}
