/*
 * Keeps one cache entry's mutable values. copy() gives a separate item that can be changed freely,
 * while empty() hands every caller the same instance.
 */
package com.mivorio.dev696732.app730771;

/**
 * One track of the download cache: its download or player state, whether its file is kept
 * (saved), the file's name in the cache directory and the saved play position in milliseconds.
 */
public class CacheItem {
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, STOPPED, PLAYING, STREAMING, PAUSED }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    public boolean saved;
    public String fileName = "";
    public int progress;

    /**
     * Fields are copied one by one. The copy shares only the immutable file name string, so
     * changing the copy never touches this item.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.saved = saved;
        item.fileName = fileName;
        item.progress = progress;
        return item;
    }

    /**
     * The item of a track the cache does not hold; shared, so it must not be changed.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
