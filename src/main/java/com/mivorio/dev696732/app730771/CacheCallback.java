/*
 * Declares the callback through which a cache map's holder learns a track's uri and its new cache
 * state.
 */
package com.mivorio.dev696732.app730771;

/**
 * Implemented by the holder of a cache map, which listens to the map's status changes.
 */
public interface CacheCallback {
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState state);
    }
}
