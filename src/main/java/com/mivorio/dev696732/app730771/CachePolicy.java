/*
 * Answers every question from the current external storage state. Downloading, including
 * restarting queued downloads, needs a read-write mount, while keeping files also accepts a
 * read-only one.
 */
package com.mivorio.dev696732.app730771;

import android.os.Environment;

/**
 * What the download cache may do now. Its files live on the external storage (see
 * AudioCacheMap.getDirectory), so downloads need that storage mounted, and files already
 * downloaded are kept while it can at least be read.
 */
final class CachePolicy {
    private CachePolicy() {
    }

    static boolean isAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    static boolean canKeepFiles() {
        // The state is read afresh on each call. Example: a read-only mount fails isAllowed() but
        // matches MEDIA_MOUNTED_READ_ONLY, so files already downloaded are kept.
        return isAllowed() || Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState());
    }

    /**
     * Downloads left QUEUED by an earlier run are started again when downloads are allowed.
     */
    static boolean canDownloadQueued() {
        return isAllowed();
    }
}
