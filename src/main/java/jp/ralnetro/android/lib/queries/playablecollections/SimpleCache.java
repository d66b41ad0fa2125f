/*
 * Holds one key with its value; get returns the value only for an equal key, and null otherwise.
 */
package jp.ralnetro.android.lib.queries.playablecollections;

public final class SimpleCache <K, C> {
    public final K key;
    public final C playListCache;

    public C get(K key)
    {
        return key.equals(this.key) ? this.playListCache : null;
    }

    static final String LOGCAT = SimpleCache.class.getSimpleName();

    public SimpleCache(K key, C playListCache)
    {
        this.key = key;
        this.playListCache = playListCache;
    }

}
