/*
 * Loads albums from MediaStore into memory once, when the loader is constructed, and answers
 * count, ID, title and artist lookups from that snapshot. build() runs a MediaQuery whose query()
 * reads every cursor row into an AlbumInfo and files it in two maps, one keyed by cursor position
 * and one by album ID. The public constructor loads every album. getFromSearchTerm instead goes
 * through a private constructor that first sets a case-insensitive LIKE filter, which
 * getSelection() hands out, and keeps the latest filtered loader in a static one-entry cache.
 * Nothing refreshes the snapshot afterwards.
 */
package jp.ralnetro.android.lib.queries.metacollections;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

import jp.ralnetro.android.lib.queries.QueryCursor;
import jp.ralnetro.android.lib.queries.playablecollections.SimpleCache;
import jp.ralnetro.android.lib.subsystems.MusicDatabaseFragment;

/**
 * Cursor adapter class for media in mediastore : album.<br>
 * - A cache is built on initialisation and is never updated afterward.<br>
 */
public class AlbumLoader extends QueryCursor
{

    final static String LOGCAT = AlbumLoader.class.getSimpleName();

    /**
     * Replaced as a whole by each build(); getCount() and every lookup read through it.
     */
    AlbumCache          albumCache;

    /**
     * Null for the unfiltered loader; otherwise the LIKE clause built from the search term.
     */
    private final String searchSelection;

    @Override
    public Uri getInternalContentProvider()
    {
        return MediaStore.Audio.Albums.INTERNAL_CONTENT_URI;
    }

    @Override
    public Uri getExternalContentProvider()
    {
        return MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
    }

    @Override
    public String[] getProjection()
    {
        return new String[] { MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ARTIST, MediaStore.Audio.Albums.ALBUM_ART, MediaStore.Audio.Albums.NUMBER_OF_SONGS, };
    }

    @Override
    public String getSortOrder()
    {
        return MediaStore.Audio.Albums.ALBUM + " ASC";
    }

    @Override
    public int getCount()
    {
        // This is the row count the cursor reported at build time, stored in the cache rather than
        // taken from the maps.
        return albumCache.albumCount;
    }

    public AlbumLoader(MusicDatabaseFragment mDB)
    {
        super(mDB);
        Log.d(LOGCAT, "AlbumLoader loading album cache.");
        // Set before build() so that any use of getSelection() while the query runs already sees
        // the final value.
        searchSelection = null;
        build();
    }

    private AlbumLoader(MusicDatabaseFragment mDB, String searchTerm)
    {
        super(mDB);
        Log.d(LOGCAT, "AlbumLoader loading searchTerm : " + searchTerm);
        // Upper-casing both the term and the ALBUM column makes the match case-insensitive. For
        // the term rock's the clause reads UPPER(album) LIKE '%ROCK''S%' with a trailing space,
        // matching titles that contain ROCK'S anywhere.
        String upperCaseSearchTerm = searchTerm.toUpperCase();
        // Quotes are doubled so the term stays inside the SQL string literal.
        this.searchSelection = "UPPER(" + MediaStore.Audio.Albums.ALBUM + ") LIKE '%" + upperCaseSearchTerm.replace("'", "''") + "%' ";
        build();
    }

    private void build()
    {
        // execute() returns the AlbumCache built by query(), and that return value becomes
        // albumCache in one assignment.
        albumCache = new MediaQuery<AlbumCache>() {
            @Override
            protected AlbumCache query(Cursor cursor)
            {
                // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing
                // from the cursor, so every name read here must appear in getProjection().
                final int albumIDColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums._ID);
                final int albumTitleColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM);
                final int albumArtistColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ARTIST);
                final int albumNumberOfSongsColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.NUMBER_OF_SONGS);

                final int albumCount = cursor.getCount();
                Log.d(AlbumLoader.LOGCAT, "Album Count :" + albumCount);

                final TreeMap<Integer, AlbumInfo> positionMap = new TreeMap<Integer, AlbumInfo>();
                final TreeMap<Long, AlbumInfo> idMap = new TreeMap<Long, AlbumInfo>();

                // An empty cursor fails moveToFirst(), leaving both maps empty and albumCount at
                // 0.
                if (cursor.moveToFirst())
                {
                    do
                    {
                        // Positions run from 0 to count minus 1, so positionMap keys match the
                        // indexes a caller passes for rows 0 to getCount() minus 1.
                        final Integer playListPosition = cursor.getPosition();
                        final long albumID = cursor.getLong(albumIDColumnIndex);
                        final String albumTitle = cursor.getString(albumTitleColumnIndex);
                        final String artist = cursor.getString(albumArtistColumnIndex);
                        final int numberOfSongs = cursor.getInt(albumNumberOfSongsColumnIndex);

                        AlbumInfo albumInfo = new AlbumInfo(albumID, albumTitle, artist, numberOfSongs);
                        // One AlbumInfo is shared by both maps. If an album ID repeats, idMap
                        // keeps only the later row while positionMap keeps each row.
                        positionMap.put(playListPosition, albumInfo);
                        idMap.put(albumID, albumInfo);
                        Log.d(AlbumLoader.LOGCAT, "Caching albumTitle " + albumTitle + " atPosition " + playListPosition);
                    } while (cursor.moveToNext());
                }
                return new AlbumCache(positionMap, idMap, albumCount);
            }
        }.execute();
    }

    public long getAlbumIDAtPosition(final int cursorPosition)
    {
        Log.d(LOGCAT, "getAlbumIDAtPosition cursorPosition:" + cursorPosition + "positionMap size:" + albumCache.positionMap.size());
        // A position outside the cache, such as -1 or getCount(), yields -1 instead of throwing.
        final AlbumInfo albumInfo = albumCache.positionMap.get(cursorPosition);
        final long albumID;
        if (albumInfo != null)
        {
            albumID = albumInfo.albumID;
        } else
        {
            albumID = -1;
        }
        Log.d(LOGCAT, "getAlbumIDAtPosition Query Complete : " + cursorPosition + "  " + albumID);
        return albumID;
    }

    public String getAlbumTitleAtPosition(int playListPosition)
    {
        final AlbumInfo albumInfo = albumCache.positionMap.get(playListPosition);
        final String albumTitle;

        if (albumInfo != null)
        {
            albumTitle = albumInfo.albumTitle;
            Log.d(LOGCAT, "getAlbumTitleAtPosition request " + albumTitle);
        } else
        {
            // A position outside the cache yields the string "." rather than null.
            albumTitle = ".";
        }

        return albumTitle;

    }

    public String getAlbumTitleFromID(long albumID)
    {
        // Returns null for an ID not in this snapshot, which for a search loader includes albums
        // outside the filter.
        final AlbumInfo albumInfo = albumCache.idMap.get(albumID);
        final String albumTitle;

        if (albumInfo != null)
        {
            albumTitle = albumInfo.albumTitle;
        } else
        {
            albumTitle = null;
        }
        Log.d(LOGCAT, "getAlbumTitleFromID " + albumTitle);
        return albumTitle;
    }

    public String getArtistFromID(long albumID)
    {
        final AlbumInfo albumInfo = albumCache.idMap.get(albumID);
        final String artist;

        if (albumInfo != null)
        {
            artist = albumInfo.artist;
        } else
        {
            artist = null;
        }
        Log.d(LOGCAT, "getArtistFromID " + artist);
        return artist;
    }

    // ------------------------------------------------== ------------------------------------------------
    // INNER CLASSES
    // ------------------------------------------------== ------------------------------------------------
    class AlbumCache
    {
        final Map<Integer, AlbumInfo> positionMap;
        final Map<Long, AlbumInfo>    idMap;
        /**
         * Equals the number of rows read into positionMap, since every row gets its own position
         * key.
         */
        final int                     albumCount;

        public AlbumCache(Map<Integer, AlbumInfo> positionMap, Map<Long, AlbumInfo> idMap, int albumCount)
        {
            this.positionMap = positionMap;
            this.idMap = idMap;
            this.albumCount = albumCount;
        }

    }

    class AlbumInfo
    {
        final long   albumID;
        final String albumTitle;
        final String artist;
        final int    numberOfSongs;

        public AlbumInfo(long albumID, String albumTitle, String artist, int numberOfSongs)
        {
            this.albumID = albumID;
            this.albumTitle = albumTitle;
            this.artist = artist;
            this.numberOfSongs = numberOfSongs;
        }
    }

    /**
     * One slot shared by all callers, holding the most recent search loader and its term. Each
     * miss overwrites it, so alternating between two terms rebuilds on every call.
     */
    private static SimpleCache<String, AlbumLoader> albumLoaderCache = null;

    /**
     * Returns the loader cached for the last search term, or builds and caches a new one.
     */
    public static AlbumLoader getFromSearchTerm(MusicDatabaseFragment mDB, String searchTerm)
    {
        final AlbumLoader albumLoader;
        // A hit needs an equal term and the very same MusicDatabaseFragment instance, compared by
        // reference. A null searchTerm never hits and then fails in the constructor's
        // toUpperCase().
        if ((albumLoaderCache != null) && albumLoaderCache.key.equals(searchTerm) && albumLoaderCache.playListCache.mDB == mDB)
        {
            albumLoader = albumLoaderCache.playListCache;
            Log.d(LOGCAT, "getFromSearchTerm HIT !");
        } else
        {
            albumLoader = new AlbumLoader(mDB, searchTerm);

            // Store in cache ... in any case.
            albumLoaderCache = new SimpleCache<String, AlbumLoader>(searchTerm, albumLoader);
            Log.d(LOGCAT, "getFromSearchTerm MISS Building and caching");
        }
        return albumLoader;
    }

    @Override
    public String getSelection()
    {
        // Unfiltered loaders give an empty string rather than null.
        return this.searchSelection == null ? "" : this.searchSelection;
    }

}
