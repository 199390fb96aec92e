package com.mivorio.dev696732.app730771;

import android.content.res.AssetFileDescriptor;

// SKELETON: to be written for real
class AssetFileTask extends AudioFileTask<AssetFileDescriptor> {
    AssetFileTask(final TRACK_INFO_LISTENER listener) { }
    @Override
    protected TrackInfo doInBackground(final AssetFileDescriptor... files) { return null; }
}
