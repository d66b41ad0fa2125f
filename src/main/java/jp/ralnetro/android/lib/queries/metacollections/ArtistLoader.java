/*
 * Caches the MediaStore artist table in memory at construction and answers count, ID and name
 * lookups from it. build() runs a MediaQuery whose query() turns each cursor row into an
 * ArtistInfo stored under both its cursor position and its artist ID. The public constructor loads
 * all artists. getFromSearchTerm builds, through a private constructor, a loader filtered by a
 * case-insensitive LIKE on the artist name and remembers the latest one in a static single-entry
 * cache. Lookups assume the requested key exists in the snapshot.
 */
package jp.ralnetro.android.lib.queries.metacollections;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.util.TreeMap;

import jp.ralnetro.android.lib.queries.QueryCursor;
import jp.ralnetro.android.lib.queries.playablecollections.SimpleCache;
import jp.ralnetro.android.lib.subsystems.MusicDatabaseFragment;

/**
 * Cached cursor adapter for artists stored on the mediastore. <br>
 */
public class ArtistLoader extends QueryCursor
{
    final static String             LOGCAT = ArtistLoader.class.getSimpleName();

    /**
     * Assigned only by build(); getCount() and every lookup depend on it.
     */
    ArtistCache                     artistCache;

    /**
     * Null when unfiltered; getSelection() turns that into an empty string.
     */
    private final String    searchSelection;

    @Override
    public Uri getInternalContentProvider()
    {
        return MediaStore.Audio.Artists.INTERNAL_CONTENT_URI;
    }

    @Override
    public Uri getExternalContentProvider()
    {
        return MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
    }

    @Override
    public String[] getProjection()
    {
        return new String[] { MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST, MediaStore.Audio.Artists.NUMBER_OF_ALBUMS, MediaStore.Audio.Artists.NUMBER_OF_TRACKS, };
    }

    @Override
    public String getSortOrder()
    {
        return MediaStore.Audio.Artists.ARTIST + " ASC";
    }

    public ArtistLoader(MusicDatabaseFragment mDB)
    {
        super(mDB);
        Log.d(LOGCAT, "ArtistLoader loading artist cache.");
        searchSelection = null;
        build();
    }

    /**
     * Builds the cache of artists from the media query.
     */
    private void build()
    {
        // The ArtistCache returned by execute() replaces artistCache in one assignment.
        artistCache = new MediaQuery<ArtistCache>() {
            @Override
            protected ArtistCache query(Cursor cursor)
            {
                // Each column read here must be in getProjection(), or getColumnIndexOrThrow
                // throws IllegalArgumentException.
                final int artistIDColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists._ID);
                final int artistColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists.ARTIST);
                final int albumNumberColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists.NUMBER_OF_ALBUMS);
                final int trackNumberColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists.NUMBER_OF_TRACKS);
                final int artistCount = cursor.getCount();
                Log.d(ArtistLoader.LOGCAT, "Artist Count :" + artistCount);

                final TreeMap<Integer, ArtistInfo> positionMap = new TreeMap<Integer, ArtistLoader.ArtistInfo>();
                final TreeMap<Long, ArtistInfo> idMap = new TreeMap<Long, ArtistInfo>();
                // With no rows, moveToFirst() is false and the cache is built from empty maps with
                // artistCount 0.
                if (cursor.moveToFirst())
                {
                    do
                    {
                        final Integer playListPosition = cursor.getPosition();
                        final long artistID = cursor.getLong(artistIDColumnIndex);
                        final String artist = cursor.getString(artistColumnIndex);
                        final int numberOfAlbums = cursor.getInt(albumNumberColumnIndex);
                        final int numberOfTracks = cursor.getInt(trackNumberColumnIndex);
                        // The position is stored both as the map key and inside ArtistInfo. For a
                        // repeated artist ID, idMap keeps the last row.
                        final ArtistInfo artistInfo = new ArtistInfo(artistID, playListPosition, artist, numberOfAlbums, numberOfTracks);
                        positionMap.put(playListPosition, artistInfo);
                        idMap.put(artistID, artistInfo);
                        Log.d(ArtistLoader.LOGCAT, "Caching artist " + artist + " atPosition " + playListPosition);
                    } while (cursor.moveToNext());
                }
                return new ArtistCache(positionMap, idMap, artistCount);
            }
        }.execute();

    }

    private ArtistLoader(MusicDatabaseFragment mDB, String searchTerm)
    {
        super(mDB);
        Log.d(LOGCAT, "ArtistLoader loading searchTerm : " + searchTerm);
        // The term and the ARTIST column are both upper-cased. Searching for beatles builds
        // UPPER(artist) LIKE '%BEATLES%', which matches Beatles as well as The Beatles.
        String uppercaseSearchTerm = searchTerm.toUpperCase();
        // Quotes are doubled so the term stays inside the SQL string literal.
        this.searchSelection = "UPPER(" + MediaStore.Audio.Artists.ARTIST + ") LIKE '%" + uppercaseSearchTerm.replace("'", "''") + "%' ";
        // build() comes after the filter is set, so any call to getSelection() during the query
        // returns it.
        build();
    }

    public long getArtistIDAtPosition(int playListPosition)
    {
        // The position must be in the cache, from 0 to getCount() minus 1. For any other position
        // artistInfo is null, and the log line throws NullPointerException.
        final ArtistInfo artistInfo = artistCache.positionMap.get(playListPosition);
        Log.d(LOGCAT, "getArtistIDAtPosition :" + playListPosition + " artistID :" + artistInfo.artistID);
        return artistInfo.artistID;
    }

    public String getArtistAtPosition(int playListPosition)
    {
        final ArtistInfo artistInfo = artistCache.positionMap.get(playListPosition);
        Log.d(LOGCAT, "getArtistAtPosition :" + playListPosition + " : " + artistInfo.artist);
        return artistInfo.artist;
    }

    public String getArtistFromID(long artistID)
    {
        // The same rule holds by ID: an ID missing from this snapshot, including one excluded by a
        // search filter, ends in NullPointerException.
        final ArtistInfo artistInfo = artistCache.idMap.get(artistID);

        Log.d(LOGCAT, "getArtistFromID " + artistInfo.artist);

        return artistInfo.artist;
    }

    @Override
    public int getCount()
    {
        // Cursor row count at build time, equal to the size of positionMap.
        return artistCache.artistCount;
    }

    // ------------------------------------------------== ------------------------------------------------
    // INNER CLASSES
    // ------------------------------------------------== ------------------------------------------------
    class ArtistCache
    {
        final TreeMap<Integer, ArtistInfo> positionMap;
        final TreeMap<Long, ArtistInfo>    idMap;
        final int                          artistCount;

        public ArtistCache(TreeMap<Integer, ArtistInfo> positionMap, TreeMap<Long, ArtistInfo> idMap, int artistCount)
        {
            this.positionMap = positionMap;
            this.idMap = idMap;
            this.artistCount = artistCount;
        }
    }

    class ArtistInfo
    {
        final long   artistID;
        final int    playListPosition;
        final String artist;
        final int    numberOfAlbums;
        final int    numberOfTracks;

        public ArtistInfo(long artistID, int playListPosition, String artist, int numberOfAlbums, int numberOfTracks)
        {
            this.artistID = artistID;
            this.playListPosition = playListPosition;
            this.artist = artist;
            this.numberOfAlbums = numberOfAlbums;
            this.numberOfTracks = numberOfTracks;
        }
    }

    /**
     * Single shared slot holding the last search loader and its term, overwritten on each miss.
     */
    private static SimpleCache<String, ArtistLoader> artistLoaderCache = null;
    /**
     * Returns the loader cached for the last search term, or builds and caches a new one.
     */
    public static ArtistLoader getFromSearchTerm(MusicDatabaseFragment mDB, String searchTerm)
    {
        final ArtistLoader artistLoader;
        // Hits only when the term is equal and the loader was built on the identical
        // MusicDatabaseFragment instance. The term must be non-null, since the constructor
        // upper-cases it.
        if ((artistLoaderCache != null) && artistLoaderCache.key.equals(searchTerm) && artistLoaderCache.playListCache.mDB == mDB)
        {
            artistLoader = artistLoaderCache.playListCache;
            Log.d(LOGCAT, "getFromSearchTerm HIT !");
        } else
        {
            artistLoader = new ArtistLoader(mDB, searchTerm);
            // Store in cache ... in any case.
            artistLoaderCache = new SimpleCache<String, ArtistLoader>(searchTerm, artistLoader);
            Log.d(LOGCAT, "getFromSearchTerm MISS Building and caching");
        }
        return artistLoader;
    }

    @Override
    public String getSelection()
    {
        // Empty string, not null, for the loader that lists all artists.
        return searchSelection == null ? "" : searchSelection;
    }

}
