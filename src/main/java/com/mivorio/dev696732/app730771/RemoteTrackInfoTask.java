/*
 * Gives AudioFileTask a way to point a MediaMetadataRetriever at a remote track, so the task's tag
 * reading works on a URL instead of a local file.
 */
package com.mivorio.dev696732.app730771;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file at a URL.
 */
class RemoteTrackInfoTask extends AudioFileTask<String> {
    RemoteTrackInfoTask(final TRACK_INFO_LISTENER listener) {
        super(listener);
    }

    @Override
    void setDataSource(final MediaMetadataRetriever retriever, final String url) {
        // Only this form takes a URL; the one-argument form takes a file path
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
