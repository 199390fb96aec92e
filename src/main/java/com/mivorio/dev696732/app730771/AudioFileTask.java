/*
 * Reads a track's title, artist, album and year off the main thread and hands them to a listener
 * on the main thread. Subclasses only say in setDataSource how to open their kind of source;
 * doInBackground extracts the tags, and onPostExecute picks the listener call. A null result
 * stands for any failure.
 */
package com.mivorio.dev696732.app730771;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file with MediaMetadataRetriever. The listener hears of them on the
 * main thread: onInfoLoaded() with the tags, or onInfoNotLoaded() when the file could not be read.
 */
abstract class AudioFileTask<P> extends MetadataTask<P, TrackInfo> {
    interface TRACK_INFO_LISTENER {
        void onInfoLoaded(TrackInfo info);
        void onInfoNotLoaded();
    }

    private final TRACK_INFO_LISTENER listener;

    AudioFileTask(final TRACK_INFO_LISTENER listener) {
        this.listener = listener;
    }

    /** Points the retriever at the file. */
    abstract void setDataSource(MediaMetadataRetriever retriever, P file) throws IOException;

    @SafeVarargs
    @Override
    protected final TrackInfo doInBackground(final P... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first argument is read, and calling with none throws
            // ArrayIndexOutOfBoundsException, which the RuntimeException catch turns into
            // onInfoNotLoaded.
            setDataSource(retriever, files[0]);
            // Missing tags come back as null fields, but the info itself is not null, so a file
            // with no tags still reaches onInfoLoaded.
            return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught as well, because the retriever throws
            // IllegalArgumentException for a source it can't open.
            e.printStackTrace();
            return null;
        } finally {
            try {
                // The retriever is released on every path, and an IOException from release is only
                // logged.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(final TrackInfo info) {
        if (info != null) {
            listener.onInfoLoaded(info);
        } else {
            listener.onInfoNotLoaded();
        }
    }
}
