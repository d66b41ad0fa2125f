/*
 * Caches MediaStore playlists from external storage only and answers count, title and ID lookups
 * from that snapshot. build() runs a MediaQuery whose query() stores each row as a PlayListInfo
 * under its cursor position and its playlist ID. getMediaCursor() is overridden to query just the
 * external provider with this loader's selection and sort order. The public constructor falls back
 * to an empty cache if building fails, while getFromSearchTerm builds name-filtered loaders
 * through a private constructor and keeps the latest in a static one-entry cache. Fetching the
 * title at the first or last position rebuilds the whole cache.
 */
package jp.ralnetro.android.lib.queries.metacollections;

import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.util.Log;

import java.util.TreeMap;

import jp.ralnetro.android.lib.queries.QueryCursor;
import jp.ralnetro.android.lib.queries.playablecollections.SimpleCache;
import jp.ralnetro.android.lib.subsystems.MusicDatabaseFragment;

/**
 * Cursor adapter class for playlist stored via mediastore.<br>
 * Selects only external (SD CARD) playlists.<br>
 */
public final class PlayListLoader extends QueryCursor
{
    final static String             LOGCAT = PlayListLoader.class.getSimpleName();

    /**
     * Replaced by each build(), including the rebuilds done inside getPlayListTitleAtPosition.
     */
    PlayListCache                   playListCache;

    /**
     * Null for the all-playlists loader, otherwise the LIKE clause for the search term.
     */
    final String            searchSelection;

    @Override
    public final Uri getInternalContentProvider()
    {
        return MediaStore.Audio.Playlists.INTERNAL_CONTENT_URI;
    }

    @Override
    public final Uri getExternalContentProvider()
    {
        return MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
    }

    @Override
    public final String[] getProjection()
    {
        final String[] projection = new String[] { MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME, };
        Log.d(LOGCAT, "PlaylistLoader projection.");
        return projection;
    }

    @Override
    public final String getSortOrder()
    {
        return MediaStore.Audio.Playlists.NAME + " ASC";
    }

    /**
     * Return external source cursor only.
     */
    @Override
    protected final Cursor getMediaCursor()
    {
        try
        {
            // Only the external content URI is queried here. The result is stored in the inherited
            // mediaCursorExternalSD field as well as returned.
            mediaCursorExternalSD = externalContentProviderClient.query(getExternalContentProvider(), getProjection(), getSelection(), getSelectionArgs(), getSortOrder());
        } catch (RemoteException e)
        {
            // On RemoteException the stack trace is printed and the field is returned as it
            // stands.
            e.printStackTrace();
        }
        Log.d(LOGCAT, "PlayListLoader Built EXTERNAL only.");
        return mediaCursorExternalSD;
    }

    /**
     * "All" playlists loader constructor.
     * Building this adapter consists simply of building the cache of externally stored playlists;
     * if that fails, the cache is left empty.
     */
    public PlayListLoader(MusicDatabaseFragment mDB)
    {
        super(mDB);
        Log.d(LOGCAT, "PlaylistLoader initialise start.");
        this.searchSelection = null;
        // Any exception from build(), checked or unchecked, leaves a cache with empty maps and
        // count 0, so getCount() reports 0 instead of the constructor failing.
        try {
        build();
        } catch (Exception e){
            final TreeMap<Integer, PlayListInfo> positionMap = new TreeMap<Integer, PlayListLoader.PlayListInfo>();
            final TreeMap<Long, PlayListInfo> idMap = new TreeMap<Long, PlayListLoader.PlayListInfo>();
            playListCache = new PlayListCache(positionMap, idMap, 0);
        }
        
        
    }
    
    /**
     * Builds the cache of all playlists in mediastore from the media query.
     */
    private void build(){
        playListCache = new MediaQuery<PlayListCache>() {
            @Override
            protected PlayListCache query(Cursor cursor)
            {
                final int playListIDColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists._ID);
                final int playListNameColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.NAME);
                final int playListCount = cursor.getCount();
                Log.d(LOGCAT, "Playlist Count :" + playListCount);

                final TreeMap<Integer, PlayListInfo> positionMap = new TreeMap<Integer, PlayListLoader.PlayListInfo>();
                final TreeMap<Long, PlayListInfo> idMap = new TreeMap<Long, PlayListLoader.PlayListInfo>();

                // With no rows, moveToFirst() is false and the cache holds empty maps and a count
                // of 0.
                if (cursor.moveToFirst())
                {
                    do
                    {
                        final Integer playListPosition = cursor.getPosition();
                        final long playListID = cursor.getLong(playListIDColumnIndex);
                        final String playListName = cursor.getString(playListNameColumnIndex);

                        // One PlayListInfo is shared by both maps. A repeated playlist ID leaves
                        // only the later row in idMap.
                        final PlayListInfo playListInfo = new PlayListInfo(playListPosition, playListID, playListName);
                        positionMap.put(playListPosition, playListInfo);
                        idMap.put(playListID, playListInfo);
                        Log.d(LOGCAT, "Caching playList " + playListName + " atPosition " + playListPosition);
                    } while (cursor.moveToNext());
                }
                return new PlayListCache(positionMap, idMap, playListCount);
            }
        }.execute();
    }
    
    private PlayListLoader(MusicDatabaseFragment mDB, String searchTerm)
    {
        super(mDB);
        Log.d(LOGCAT, "PlayList loading searchTerm : " + searchTerm);
        // Both sides are upper-cased for a case-insensitive match. The term mix builds UPPER(name)
        // LIKE '%MIX%', which matches names such as Summer Mix or Remix.
        String uppercaseSearchTerm = searchTerm.toUpperCase();
        // Quotes are doubled so the term stays inside the SQL string literal.
        this.searchSelection = "UPPER(" + MediaStore.Audio.Playlists.NAME + ") LIKE " + "'%" + uppercaseSearchTerm.replace("'", "''") + "%' ";
        
        Log.d(LOGCAT, "playListLoader search : " + this.searchSelection);
        // Unlike the public constructor, this build() has no try block, so a failure propagates to
        // the caller of getFromSearchTerm.
        build();
    }

    public final String getPlayListTitleAtPosition(int playListPosition)
    {
        // Rebuild the cache when the first or last position is requested.
        if ((playListPosition == 0) || (playListPosition == playListCache.playListCount - 1))
        {
            // With a count of 5, positions 0 and 4 trigger the rebuild. With a count of 0 the last
            // index is -1, so only position 0 does. The count tested is the one from before the
            // rebuild, and exceptions from this build() reach the caller.
            Log.d(LOGCAT, "Rebuild cache.");
            build();
        }
        // The lookup uses the cache as it is after any rebuild. A position that the rebuild
        // dropped, such as a playlist removed since the count was read, gives an empty title.
        final PlayListInfo playListInfo = playListCache.positionMap.get(playListPosition);
        final String playListTitle = (playListInfo != null) ? playListInfo.playListName : "";
        Log.d(LOGCAT, "getPlayListNameAtPosition :" + playListPosition + "  Name :" + playListTitle);

        return playListTitle;
    }

    public final long getPlayListIDAtPosition(final int playListPosition)
    {
        // The position must be in the cache; otherwise playListInfo is null and reading its ID
        // throws NullPointerException. No rebuild happens here, so the result comes from whatever
        // the last build left.
        final PlayListInfo playListInfo = playListCache.positionMap.get(playListPosition);
        final long playListID = playListInfo.playListID;
        Log.d(LOGCAT, "getPlayIDAtPosition  playListPosition :" + playListPosition + " playListID :" + playListID);
        return playListID;
    }

    @Override
    public final int getCount()
    {
        // Count from the last build, which may be a rebuild triggered by a title lookup.
        return playListCache.playListCount;
    }

    public final String getPlayListTitleFromID(long playlistID)
    {
        // The ID must be in the current snapshot; an unknown ID gives a null PlayListInfo and a
        // NullPointerException.
        final PlayListInfo playListInfo = playListCache.idMap.get(playlistID);
        return playListInfo.playListName;
    }

    // ------------------------------------------------== ------------------------------------------------
    // INNER CLASSES
    // ------------------------------------------------== ------------------------------------------------
    final class PlayListCache
    {
        final TreeMap<Integer, PlayListInfo> positionMap;
        final TreeMap<Long, PlayListInfo>    idMap;
        /**
         * Cursor row count at build time, or 0 for the fallback cache made in the public
         * constructor.
         */
        final int                            playListCount;

        public PlayListCache(TreeMap<Integer, PlayListInfo> positionMap, TreeMap<Long, PlayListInfo> idMap, int playListCount)
        {
            this.positionMap = positionMap;
            this.idMap = idMap;
            this.playListCount = playListCount;
        }

    }

    final class PlayListInfo
    {
        final int    playListPosition;
        final long   playListID;
        final String playListName;

        public PlayListInfo(int playListPosition, long playListID, String playListName)
        {
            this.playListPosition = playListPosition;
            this.playListID = playListID;
            this.playListName = playListName;
        }
    }

    /**
     * Single shared slot holding the latest search loader and its term; every miss overwrites it.
     */
    private static SimpleCache<String, PlayListLoader> playListLoaderCache = null;
    /**
     * Returns the loader cached for the last search term, or builds and caches a new one.
     */
    public static PlayListLoader getFromSearchTerm(MusicDatabaseFragment mDB, String searchTerm)
    {
        Log.d(LOGCAT, "getFromSearchTerm ;: " + searchTerm);
        final PlayListLoader playListLoader;
        // A hit needs an equal term and the same MusicDatabaseFragment instance. A cached loader
        // still rebuilds itself on first or last title lookups, so a hit can return newer data
        // than it held when it was stored.
        if ((playListLoaderCache != null) && playListLoaderCache.key.equals(searchTerm) && playListLoaderCache.playListCache.mDB == mDB)
        {
            playListLoader = playListLoaderCache.playListCache;
            Log.d(LOGCAT, "getFromSearchTerm HIT !");
        } else
        {
           
            playListLoader = new PlayListLoader(mDB, searchTerm);
            // Store in cache ... in any case.
            playListLoaderCache = new SimpleCache<String, PlayListLoader>(searchTerm, playListLoader);
            Log.d(LOGCAT, "getFromSearchTerm MISS Building and caching");
        }
        return playListLoader;
    }

    @Override
    public String getSelection()
    {
        // Empty string rather than null when no search term was given.
        return searchSelection == null ? "" : searchSelection;
    }
}
