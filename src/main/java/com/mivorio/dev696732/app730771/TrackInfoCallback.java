package com.mivorio.dev696732.app730771;

// SKELETON: to be written for real
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
