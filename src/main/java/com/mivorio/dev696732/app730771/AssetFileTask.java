/*
 * Opens a packaged asset for the shared tag-reading task by pointing the retriever at that asset's
 * byte range inside the app package, then closes the descriptor.
 */
package com.mivorio.dev696732.app730771;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a file packaged with the app, opened by the page. The task closes it.
 */
class AssetFileTask extends AudioFileTask<AssetFileDescriptor> {
    AssetFileTask(final TRACK_INFO_LISTENER listener) {
        super(listener);
    }

    @Override
    void setDataSource(final MediaMetadataRetriever retriever, final AssetFileDescriptor afd) throws IOException {
        try {
            // The offset and length pick the asset's slice out of the package file that the
            // descriptor opens.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
            // Closed in finally, so it is released even when setDataSource throws; the retriever
            // does not need it open after the call returns.
            afd.close();
        }
    }
}
