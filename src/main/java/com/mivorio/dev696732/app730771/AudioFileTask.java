package com.mivorio.dev696732.app730771;

// SKELETON: to be written for real
abstract class AudioFileTask<P> extends MetadataTask<P, TrackInfo> {
    interface TRACK_INFO_LISTENER {
        void onInfoLoaded(TrackInfo info);
        void onInfoNotLoaded();
    }
}
