/*
 * Loads the tracks of one artist, keeping VALID_AUDIO rows whose ARTIST_ID matches the id bound
 * through getSelectionArgs. getFromArtistID reuses the last built loader only when both the artist
 * id and the mDB instance match; otherwise it replaces the one-entry static cache.
 */
package jp.ralnetro.android.lib.queries.playablecollections.types;

import android.provider.MediaStore;
import android.util.Log;

import jp.ralnetro.android.lib.queries.playablecollections.PlayList;
import jp.ralnetro.android.lib.queries.playablecollections.SimpleCache;
import jp.ralnetro.android.lib.subsystems.MusicDatabaseFragment;

public class ArtistMediaLoader extends PlayList {

    public static ArtistMediaLoader getFromArtistID(
            MusicDatabaseFragment mDB,
            long artistID)
    {
        ArtistMediaLoader aml;

        // A repeated artistID with the same mDB returns the cached loader without building a new
        // one; any other id evicts it.
        if(artistMediaLoaderCache != null && artistMediaLoaderCache.key.equals(artistID) && artistMediaLoaderCache.playListCache.mDB == mDB)
        {
            aml = artistMediaLoaderCache.playListCache;
            Log.d(LOGCAT, "getFromAlbumID MISS !");
        }
        else
        {
            aml = new ArtistMediaLoader(mDB, artistID);
            artistMediaLoaderCache = new SimpleCache<Long, ArtistMediaLoader>(artistID, aml);
            Log.d(LOGCAT, "getFromArtistID MISS Building and caching.");
        }
        return aml;
    }

    private static SimpleCache<Long, ArtistMediaLoader> artistMediaLoaderCache = null;
    private final long artistID;

    private ArtistMediaLoader(MusicDatabaseFragment mDB, long artistID) {
        super(mDB);
        this.artistID = artistID;
        // artistID is assigned before build(), as getSelectionArgs reads it.
        build();
    }
    private static final String LOGCAT = ArtistMediaLoader.class.getSimpleName();

    @Override
    public String getSelection() {
        String IS_ARTIST = MediaStore.Audio.Media.ARTIST_ID + "=?";
        return VALID_AUDIO + " AND " + IS_ARTIST;
    }

    @Override
    public String[] getSelectionArgs() {
        String[] selectionArgs = {Long.toString(this.artistID)};
        Log.d(LOGCAT, "getSelectionArgs : " + this.artistID);
        return selectionArgs;
    }

    @Override
    public String getPlayListTitle() {
        // The title is looked up through mDB's artists on each call, not stored.
        return mDB.getArtists().getArtistFromID(artistID);
    }
}
