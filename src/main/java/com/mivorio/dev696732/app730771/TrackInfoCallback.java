/*
 * One-method callback through which tag reading hands back its result.
 */
package com.mivorio.dev696732.app730771;

/**
 * Takes the tags read from a track, or null when none could be read.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
