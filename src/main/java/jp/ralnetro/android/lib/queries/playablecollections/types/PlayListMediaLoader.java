/*
 * Loads the members of one stored playlist. Unlike the other loaders it overrides getMediaCursor,
 * querying the playlist-members URI for playListID through internalContentProviderClient. It uses
 * a projection that adds the playlist id, track and play-order columns, and filters by VALID_AUDIO
 * and the playlist id. getFromPlayListID keeps the last built loader in a one-entry static
 * SimpleCache, keyed by playlist id and checked against the same mDB.
 */
package jp.ralnetro.android.lib.queries.playablecollections.types;

import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.util.Log;

import jp.ralnetro.android.lib.queries.playablecollections.PlayList;
import jp.ralnetro.android.lib.queries.playablecollections.SimpleCache;
import jp.ralnetro.android.lib.subsystems.MusicDatabaseFragment;

public class PlayListMediaLoader extends PlayList {

    private static SimpleCache<Long, PlayListMediaLoader> playListMediaLoaderCache = null;

    public static PlayListMediaLoader getFromPlayListID(
            MusicDatabaseFragment mDB,
            long playlistID)
    {
        PlayListMediaLoader pmaml;
        // A hit needs an equal playlist id and the same mDB instance; anything else builds a new
        // loader and replaces the cached one.
        if(playListMediaLoaderCache != null && playListMediaLoaderCache.key.equals(playlistID) && playListMediaLoaderCache.playListCache.mDB == mDB)
        {
            pmaml = playListMediaLoaderCache.playListCache;
            Log.d(LOGCAT, "getFromPlayListID MISS!");
        }
        else
        {
            pmaml = new PlayListMediaLoader(mDB, playlistID);
            playListMediaLoaderCache = new SimpleCache<Long, PlayListMediaLoader>(playlistID, pmaml);
            Log.d(LOGCAT, "getFromPlayListID MISS Building and caching.");
        }
        return pmaml;
    }

    /**
     * Runs one query against getInternalContentProvider() with this class's projection, selection
     * and arguments and the inherited sort order. The cursor is stored in mediaCursorInternalSD
     * and returned. On RemoteException the stack trace is printed and the field keeps whatever it
     * held before.
     */
    @Override
    protected final Cursor getMediaCursor() {

        try {
            mediaCursorInternalSD = internalContentProviderClient.query(
                    getInternalContentProvider(),
                    getProjection(),
                    getSelection(),
                    getSelectionArgs(),
                    getSortOrder());
            Log.d(LOGCAT, "PlayListMediaLoader Built INTERNAL.");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return mediaCursorInternalSD;
    }

    @Override
    public final Uri getInternalContentProvider() {
        // Members URI for playListID on the "external" MediaStore volume; this is the URI that
        // getMediaCursor queries.
        return MediaStore.Audio.Playlists.Members.getContentUri("external",
            playListID);
    }

    @Override
    public final Uri getExternalContentProvider() {
        // Members URI for playListID on the "internal" volume.
        return MediaStore.Audio.Playlists.Members.getContentUri("internal",
            playListID);
    }

    private final long playListID;

    private PlayListMediaLoader(MusicDatabaseFragment mDB, long playlistID) {
        super(mDB);
        Log.d(LOGCAT, "Creating playList drill down :" + playlistID);
        // playListID must be set before build(), since both URIs and the selection arguments read
        // it.
        this.playListID = playlistID;
        build();
    }

    private static final String LOGCAT = PlayListMediaLoader.class.getSimpleName();

    @Override
    public final String[] getProjection() {

        return new String[] {
                MediaStore.Audio.Playlists.Members._ID,
                MediaStore.Audio.Playlists.Members.PLAYLIST_ID,
                MediaStore.Audio.AudioColumns.TITLE,
                MediaStore.Audio.AudioColumns.ARTIST,
                MediaStore.Audio.AudioColumns.ARTIST_ID,
                MediaStore.Audio.AudioColumns.ALBUM,
                MediaStore.Audio.AudioColumns.ALBUM_ID,
                MediaStore.Audio.AudioColumns.DATA,
                MediaStore.Audio.AudioColumns.DURATION,
                MediaStore.Audio.AudioColumns.DISPLAY_NAME,
                MediaStore.Audio.AudioColumns.MIME_TYPE,
                MediaStore.Audio.AudioColumns.SIZE,
                MediaStore.Audio.Playlists.Members.TRACK,
                MediaStore.Audio.Playlists.Members.PLAY_ORDER
        };
    }

    @Override
    public final String getSelection() {
        // The playlist id is bound as a string to the ? placeholder by getSelectionArgs.
        String IS_PLAYLIST = MediaStore.Audio.Playlists.Members.PLAYLIST_ID + "=?";
        return VALID_AUDIO + " AND " + IS_PLAYLIST;
    }

    @Override
    public final String[] getSelectionArgs() {
        String[] dsArgs = new String[1];
        dsArgs[0] = Long.toString(playListID);
        return dsArgs;
    }

    @Override
    public final String getPlayListTitle() {
        return mDB.getPlayLists().getPlayListTitleFromID(playListID);
    }
}
