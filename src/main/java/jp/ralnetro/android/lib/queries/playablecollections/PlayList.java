/*
 * Abstract base for playable track lists built on MediaCursor. It reads tracks from the inherited
 * mediaCache, whose positionMap maps a zero-based play position to a MediaInfo and whose
 * mediaCount bounds those positions. setNextPlayState and setPreviousPlayState read the repeat and
 * shuffle modes from a PlayState, pick a position and write that track's MediaInfo back into the
 * PlayState, while the getters read single fields at a given position. The loaders here supply
 * their own selection, arguments and title, and join their conditions onto VALID_AUDIO.
 */
package jp.ralnetro.android.lib.queries.playablecollections;

import android.provider.MediaStore;
import android.util.Log;

import java.util.Random;

import jp.ralnetro.android.lib.PlayState;
import jp.ralnetro.android.lib.queries.MediaCursor;
import jp.ralnetro.android.lib.subsystems.MusicDatabaseFragment;

/**
 * simple interface setNextPlayState()
 */
public abstract class PlayList extends MediaCursor{

    protected PlayList(MusicDatabaseFragment mDB) {
        super(mDB);
        Log.d(LOGCAT, "Creating playList for : " + this.getClass().getSimpleName());
    }

    /**
     * Moves PS to the track after its current position and returns whether playback goes on. False
     * comes from NO_REPEAT with shuffle off at the last track, which also marks PS stopped, or
     * from a repeat or shuffle mode that no case handles. Example with 5 tracks at position 4:
     * NO_REPEAT stops, PLAYLIST_REPEAT wraps to 0, and SINGLE_REPEAT keeps the same track.
     */
    public boolean setNextPlayState(PlayState PS) {

        /**
         * Zero based indexing: positions start at '0' and
         * go up to MAX_POSITION - 1.
         */
        boolean isPlayAvailable = false;
        int MAX_POSITION = mediaCache.mediaCount;
        int playPosition = PS.getPlayPosition();

        switch(PS.getRepeatMode())
        {
            case NO_REPEAT:
                Log.d(LOGCAT, "setNextPlayState NO_REPEAT");
                switch(PS.getShuffleMode())
                {
                    case SHUFFLE_OFF:
                        // Position 3 of 5 gives 4 < 5, so track 4 plays; position 4 gives 5, which
                        // is not below 5, so the list ends here.
                        if(playPosition + NEXT_INCREMENT < MAX_POSITION)
                        {
                            Log.d(LOGCAT, "setNextPlayState Next track found.");
                            setMediaInfoFromPlayPosition(PS, playPosition + NEXT_INCREMENT);
                            isPlayAvailable = true;
                        }
                        else
                        {
                            Log.d(LOGCAT, "setNextPlayState Next track unavailable.");
                            PS.setStopped(true);
                            isPlayAvailable = false;
                        }
                        break;
                    // With shuffle on, NO_REPEAT never ends playback: a random other track is
                    // chosen and true is returned every time.
                    case SHUFFLE_ON:

                        int newPosition = getRandomPlayListPosition(MAX_POSITION, playPosition);

                        Log.d(LOGCAT, "setNextPlayState Random play. New track :" +
                                playPosition + " Old track :" + newPosition + " out of available tracks :"
                                + MAX_POSITION);
                        setMediaInfoFromPlayPosition(PS, newPosition);
                        isPlayAvailable = true;
                        break;
                }
                break;
            case PLAYLIST_REPEAT:

                Log.d(LOGCAT, "setNextPlayState PLAYLIST_REPEAT");

                switch(PS.getShuffleMode())
                {
                    case SHUFFLE_OFF:
                        if(playPosition + NEXT_INCREMENT < MAX_POSITION)
                        {
                            setMediaInfoFromPlayPosition(PS, playPosition + NEXT_INCREMENT);
                        }
                        else
                        {
                            // Past the last track the list wraps to START_POSITION, so this branch
                            // returns true whatever the position.
                            setMediaInfoFromPlayPosition(PS, START_POSITION);
                        }
                        isPlayAvailable = true;
                        break;
                    case SHUFFLE_ON:

                        int newPosition = getRandomPlayListPosition(MAX_POSITION, playPosition);

                        Log.d(LOGCAT, "setNextPlayState Random play. New track :" +
                                playPosition + " Old track :" + newPosition + " out of available tracks :"
                                + MAX_POSITION);
                        setMediaInfoFromPlayPosition(PS, newPosition);
                        isPlayAvailable = true;
                        break;
                    default:
                        isPlayAvailable = false;
                }
                break;
            case SINGLE_REPEAT:
                Log.d(LOGCAT, "setNextPlayState SINGLE_REPEAT");
                /**
                 * The play position is left unchanged.
                 */
                isPlayAvailable = true;
                break;
            default:
                isPlayAvailable = false;
        }
        Log.d(LOGCAT, "setNextPlayState playPosition :" + PS.getPlayPosition());
        return isPlayAvailable;
    }

    /**
     * Picks a position in 0..MAX_POSITION-1 other than playPosition, redrawing until the draw
     * differs. With one track it returns 0 even though that is the current track. MAX_POSITION
     * must be at least 1, since Random.nextInt rejects a bound of 0. Example: 3 tracks at position
     * 1 draws from {0,1,2}, redraws on 1, and so returns 0 or 2 with equal chance.
     */
    private static int getRandomPlayListPosition(final int MAX_POSITION, final int playPosition) {

        final int MAX_INDEX = MAX_POSITION - 1;
        int newPosition;
        if(MAX_POSITION == 1)
        {
            /** Return 0 */
            newPosition = START_POSITION;
        }
        else
        {
            Random rand = new Random();
            int i;
            do
            {
                // MAX_INDEX + 1 equals MAX_POSITION, so every valid index can be drawn; if
                // playPosition lies outside that range, the first draw is always kept.
                i = rand.nextInt(MAX_INDEX + 1);
            }while(i == playPosition);
            newPosition = i;
            Log.d(LOGCAT, "getRandomPlayPosition existing : " + playPosition + " random :" +
                    newPosition + " out of " + MAX_POSITION);
        }
        return newPosition;
    }

    /**
     * Title shown for the list; each loader either looks it up or returns a fixed text.
     */
    public abstract String getPlayListTitle();

    /**
     * Steps back one track, mirroring setNextPlayState. NO_REPEAT with shuffle off at position 0
     * marks PS stopped and returns false, PLAYLIST_REPEAT at 0 wraps to the last track, shuffle
     * picks a random other track, and SINGLE_REPEAT keeps the current track. Any mode that no case
     * handles returns false.
     */
    public boolean setPreviousPlayState(PlayState PS) {

        /**
         * Zero based indexing.
         * @see setNextPlayState()
         */
        Log.d(LOGCAT, "setPreviousPlayState");
        boolean isPlayAvailable = false;
        int playPosition = PS.getPlayPosition();
        int MAX_POSITION = mediaCache.mediaCount;

        /**
         * If MAX_POSITION isn't zero, we must remember to
         * take off 1 in order to generate the 0 based indexing
         */
        int LAST_POSITION = MAX_POSITION > 0 ? MAX_POSITION - 1 : MAX_POSITION;

        switch(PS.getRepeatMode())
        {
            case NO_REPEAT:
                switch(PS.getShuffleMode())
                {
                    case SHUFFLE_OFF:
                        if(playPosition > START_POSITION)
                        {
                            setMediaInfoFromPlayPosition(PS, playPosition - NEXT_INCREMENT);
                            isPlayAvailable = true;
                        }
                        else
                        {
                            PS.setStopped(true);
                            isPlayAvailable = false;
                        }
                        break;
                    case SHUFFLE_ON:
                        int newPosition = getRandomPlayListPosition(MAX_POSITION, playPosition);
                        Log.d(LOGCAT, "setNextPlayState Random play. New track :" +
                                playPosition + " Old track :" + newPosition + " out of available tracks :"
                                + MAX_POSITION);
                        setMediaInfoFromPlayPosition(PS, newPosition);
                        isPlayAvailable = true;
                        break;
                    default:
                        break;
                }
                break;
            case PLAYLIST_REPEAT:
                switch(PS.getShuffleMode())
                {
                    case SHUFFLE_OFF:
                        if(playPosition == START_POSITION)
                        {
                            // With 5 tracks LAST_POSITION is 4, so stepping back from 0 lands on
                            // 4; an empty list gives 0.
                            setMediaInfoFromPlayPosition(PS, LAST_POSITION);
                        }
                        else
                        {
                            setMediaInfoFromPlayPosition(PS, playPosition - NEXT_INCREMENT);
                        }
                        isPlayAvailable = true;
                        break;
                    case SHUFFLE_ON:
                        int newPosition = getRandomPlayListPosition(MAX_POSITION, playPosition);
                        Log.d(LOGCAT, "setNextPlayState Random play. New track :" +
                                playPosition + " Old track :" + newPosition + " out of available tracks :"
                                + MAX_POSITION);

                        // Looks the MediaInfo up directly, which has the same effect as
                        // setMediaInfoFromPlayPosition.
                        MediaInfo mi = mediaCache.positionMap.get(newPosition);
                        PS.setMediaInfo(mi);
                        isPlayAvailable = true;
                        break;
                    default:
                        break;
                }
                break;
            case SINGLE_REPEAT:
                Log.d(LOGCAT, "SINGLE_REPEAT previous");
                isPlayAvailable = true;
                break;
            default:
                break;
        }
        return isPlayAvailable;
    }

    /**
     * Expects a position present in the cache, since the MediaInfo is dereferenced directly.
     */
    public long getAlbumID(int playListPosition) {

        MediaInfo mi = mediaCache.positionMap.get(playListPosition);
        return mi.albumID;
    }

    /**
     * START_POSITION is the first zero-based position, and NEXT_INCREMENT is the step between
     * neighbouring tracks in both directions.
     */
    static final int START_POSITION = 0;
    static final int NEXT_INCREMENT = 1;

    static final String LOGCAT = PlayList.class.getSimpleName();

    /**
     * Like getAlbumID, expects a cached position.
     */
    public String getMusicTitle(int playPosition) {
        MediaInfo mi = mediaCache.positionMap.get(playPosition);
        return mi.title;
    }

    /**
     *
     * If there is no media at the position, an empty string.
     * */
    public String getMusicArtist(int playPosition) {
        String artist;
        Log.d(LOGCAT,"getMusicArtist at playPosition : " + playPosition);
        MediaInfo mi = mediaCache.positionMap.get(playPosition);
        artist = (mi == null) ? "" : mi.artist;
        Log.d(LOGCAT,"getMusicArtist : " + artist);
        return artist;
    }

    /**
     * Each constant is an SQL WHERE fragment on a MediaStore audio column: IS_MUSIC keeps rows
     * flagged as music, and the others drop alarms, notifications, ringtones and podcasts.
     */
    final String IS_MUSIC = MediaStore.Audio.AudioColumns.IS_MUSIC + " != 0";
    private final String IS_NOT_ALARM = MediaStore.Audio.AudioColumns.IS_ALARM + "=0";
    private final String IS_NOT_NOTIFICATION = MediaStore.Audio.AudioColumns.IS_NOTIFICATION + " =0";
    private final String IS_NOT_RINGTONE = MediaStore.Audio.AudioColumns.IS_RINGTONE + " =0";
    private final String IS_NOT_PODCAST = MediaStore.Audio.AudioColumns.IS_PODCAST + " =0";

    /**
     * Joins the five fragments with AND and has no placeholders, so loaders append " AND column=?"
     * and bind only their own argument. As an instance field it is set once PlayList's constructor
     * has run, which is before the subclass constructors call build().
     */
    protected final String VALID_AUDIO = IS_MUSIC + " AND " + IS_NOT_ALARM + " AND " + IS_NOT_NOTIFICATION +
            " AND " + IS_NOT_PODCAST + " AND " + IS_NOT_RINGTONE;

    public float getMusicDuration(int playPosition) {
        float duration;
        // A position at or beyond the map size gives 0 instead of a lookup; with 5 entries,
        // position 5 returns 0.
        if(playPosition < mediaCache.positionMap.size())
        {
            MediaInfo mi = mediaCache.positionMap.get(playPosition);
            duration = mi.duration;
        }
        else
        {
            Log.d(LOGCAT, "getMusicDuration out of bounds.");
            duration = 0;
        }
        return duration;
    }

    /**
     * Expects a cached position, like getAlbumID.
     */
    public long getArtistID(int playPosition) {
        MediaInfo mi = mediaCache.positionMap.get(playPosition);
        return mi.artistID;
    }

    /**
     * Copies the cached MediaInfo for playPosition into PS; both step methods choose tracks
     * through here, except the shuffled PLAYLIST_REPEAT back step.
     */
    public void setMediaInfoFromPlayPosition(PlayState PS, int playPosition) {
        Log.d(LOGCAT, "setPlayItem");
        MediaInfo mi = mediaCache.positionMap.get(playPosition);
        PS.setMediaInfo(mi);
    }

    public int getMusicTrackNumber(int playPosition) {
        int trackNumber;
        // Same bounds rule as getMusicDuration: an out-of-range position gives track number 0.
        if(playPosition < mediaCache.positionMap.size())
        {
            MediaInfo mi = mediaCache.positionMap.get(playPosition);
            trackNumber = mi.trackNumber;
        }
        else
        {
            Log.d(LOGCAT, "getMusicTrackNumber out of bounds");
            trackNumber = 0;
        }
        return trackNumber;
    }
}
