/*
 * Loads the tracks of one album, keeping VALID_AUDIO rows whose album id matches, ordered by track
 * number. getFromAlbumID keeps the last built loader in a one-entry static SimpleCache. The
 * private constructor sets the id before build().
 */
package jp.ralnetro.android.lib.queries.playablecollections.types;

import android.provider.MediaStore;
import android.util.Log;

import jp.ralnetro.android.lib.queries.playablecollections.PlayList;
import jp.ralnetro.android.lib.queries.playablecollections.SimpleCache;
import jp.ralnetro.android.lib.subsystems.MusicDatabaseFragment;

public class AlbumMediaLoader extends PlayList {

    /**
     * Reuses the loader when albumID equals the last one requested; otherwise builds a new loader
     * and replaces the cache, so only the most recent album is kept. A hit also needs the same mDB,
     * so a rebuilt library builds anew.
     */
    public static AlbumMediaLoader getFromAlbumID(MusicDatabaseFragment mDB, long albumID)
    {
        AlbumMediaLoader aml;
        // key is a Long, so equals compares the boxed albumID by value, while mDB is compared by
        // identity.
        if(albumMediaLoaderCache != null && albumMediaLoaderCache.key.equals(albumID) && albumMediaLoaderCache.playListCache.mDB == mDB)
        {
            aml = albumMediaLoaderCache.playListCache;
            Log.d(LOGCAT, "getFromAlbumID HIT !");
        }
        else
        {
            aml = new AlbumMediaLoader(mDB, albumID);
            albumMediaLoaderCache = new SimpleCache<Long, AlbumMediaLoader>(albumID, aml);
            Log.d(LOGCAT, "getFromAlbumID MISS Building and caching.");
        }
        return aml;
    }

    private static SimpleCache<Long, AlbumMediaLoader> albumMediaLoaderCache = null;

    private final long albumID;

    private AlbumMediaLoader(MusicDatabaseFragment mDB, long albumID) {
        super(mDB);
        this.albumID = albumID;
        // albumID is assigned before build(), as getSelectionArgs reads it.
        build();
    }

    private static final String LOGCAT = AlbumMediaLoader.class.getSimpleName();

    @Override
    public String getSelection() {

        // The ? placeholder is filled from getSelectionArgs; for example, album 42 binds "42".
        String IS_ALBUM = MediaStore.Audio.Playlists.Members.ALBUM_ID + "=?";
        return VALID_AUDIO + " AND " + IS_ALBUM;
    }

    @Override
    public String getSortOrder() {
        // Ascending TRACK gives the tracks in album order.
        return MediaStore.Audio.Playlists.Members.TRACK + " ASC";
    }

    @Override
    public String[] getSelectionArgs() {
        String[] selectionArgs = {Long.toString(this.albumID)};
        Log.d(LOGCAT, "getSelectionArgs albumID : " + albumID);
        return selectionArgs;
    }

    @Override
    public String getPlayListTitle() {
        // The title is looked up through mDB's albums on each call, not stored.
        String albumTitle = mDB.getAlbums().getAlbumTitleFromID(this.albumID);
        Log.d(LOGCAT, "Looked up albumTitle :" + albumTitle);
        return albumTitle;
    }
}
