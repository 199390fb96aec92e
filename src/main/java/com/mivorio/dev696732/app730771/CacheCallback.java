package com.mivorio.dev696732.app730771;

// SKELETON: to be written for real
public interface CacheCallback {
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState state);
    }
}
