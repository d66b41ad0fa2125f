/*
 * Loads all valid audio tracks, optionally narrowed to titles containing a search term, matched
 * without regard to case. getFromSearchTerm keeps the last search loader in a one-entry static
 * SimpleCache keyed by the raw term. The public constructor builds an unfiltered list, which this
 * cache never holds.
 */
package jp.ralnetro.android.lib.queries.playablecollections.types;

import android.util.Log;

import jp.ralnetro.android.lib.queries.playablecollections.PlayList;
import jp.ralnetro.android.lib.queries.playablecollections.SimpleCache;
import jp.ralnetro.android.lib.subsystems.MusicDatabaseFragment;

public class AllMediaLoader extends PlayList {

    private static SimpleCache<String, AllMediaLoader> allMediaLoaderCache = null;

    public static AllMediaLoader getFromSearchTerm(
            MusicDatabaseFragment mDB,
            String searchTerm)
    {
        AllMediaLoader aml;
        // The key comparison is case-sensitive, so "rock" after "Rock" builds a new loader even
        // though both give the same query.
        if(allMediaLoaderCache != null && allMediaLoaderCache.key.equals(searchTerm) && allMediaLoaderCache.playListCache.mDB == mDB)
        {
            aml = allMediaLoaderCache.playListCache;
            Log.d(LOGCAT, "getFromSearchTerm HIT !");
        }
        else
        {
            aml = new AllMediaLoader(mDB, searchTerm);
            allMediaLoaderCache = new SimpleCache<String, AllMediaLoader>(searchTerm, aml);
            Log.d(LOGCAT, "getFromSearchTerm MISS Building and caching");
        }
        return aml;
    }

    private final String searchSelection;
    /** Bound value for the search placeholder, null when there is no search. */
    private final String[] searchArgs;

    /**
     * With an empty searchSelection the selection is just VALID_AUDIO, and null searchArgs makes
     * getSelectionArgs defer to the inherited arguments.
     */
    public AllMediaLoader(MusicDatabaseFragment mDB) {
        super(mDB);
        searchSelection = "";
        searchArgs = null;
        build();
    }

    private AllMediaLoader(MusicDatabaseFragment mDB, String searchTerm){
        super(mDB);
        // Upper-casing both the term and the title makes the match case-insensitive: "love"
        // becomes "%LOVE%" and matches a title such as "Lovesong".
        String upper = searchTerm.toUpperCase();
        // The leading space keeps this clause apart from VALID_AUDIO when the two are joined in
        // getSelection.
        searchSelection = " AND UPPER(title) LIKE ? ";
        searchArgs = new String[] {"%" + upper + "%"};
        build();
        Log.d(LOGCAT, "allMediaLoader searchTerm :" + searchSelection);
    }

    private static final String LOGCAT = AllMediaLoader.class.getSimpleName();

    @Override
    public final String getSelection()
    {
        return VALID_AUDIO + searchSelection;
    }

    @Override
    public String[] getSelectionArgs()
    {
        return searchArgs != null ? searchArgs : super.getSelectionArgs();
    }

    @Override
    public final String getPlayListTitle()
    {
        return "All Songs";
    }

    @Override
    public final String toString() {
        return "allMedia";
    }
}
