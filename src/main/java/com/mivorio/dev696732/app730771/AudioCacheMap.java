package com.mivorio.dev696732.app730771;

// SKELETON: to be written for real
public class AudioCacheMap {
    public interface DeleteListener {
        void onFileDeleted(String filename, String path, boolean success);
    }
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);
    public DeleteListener deleteListener;
    public CacheCallback.StatusListener statusListener;
    public AudioCacheMap(final DeleteListener deleteListener) { this.deleteListener = deleteListener; }
    public void setStatus(final String uri, final CacheItem.CacheState state) { }
    public CacheItem.CacheState getStatus(final String uri) { return CacheItem.CacheState.NONE; }
    public void setAvailable(final String uri, final boolean available) { }
    public void setProgress(final String uri, final int progress) { }
    public boolean contains(final String uri) { return false; }
    public CacheItem getItem(final String uri) { return CacheItem.empty(); }
    public boolean isCached(final String uri) { return false; }
    public String getPath(final String uri) { return ""; }
    public void setPath(final String uri, final String path) { }
    public String getTempPath(final String uri) { return ""; }
    public String getDirectory() { return ""; }
    public void merge(final AudioCacheMap other) { }
}
