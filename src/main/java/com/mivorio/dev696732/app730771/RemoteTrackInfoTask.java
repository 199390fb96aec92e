package com.mivorio.dev696732.app730771;

// SKELETON: to be written for real
class RemoteTrackInfoTask extends AudioFileTask<String> {
    RemoteTrackInfoTask(final TRACK_INFO_LISTENER listener) { }
    @Override
    protected TrackInfo doInBackground(final String... urls) { return null; }
}
