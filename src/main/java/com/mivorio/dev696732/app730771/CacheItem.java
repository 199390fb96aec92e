package com.mivorio.dev696732.app730771;

// SKELETON: to be written for real
public class CacheItem {
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, STOPPED, PLAYING, STREAMING, PAUSED }
    private static final CacheItem EMPTY = new CacheItem();
    public CacheState state = CacheState.NONE;
    public boolean saved;
    public String fileName = "";
    public static CacheItem empty() { return EMPTY; }
}
