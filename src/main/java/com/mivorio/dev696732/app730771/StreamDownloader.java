package com.mivorio.dev696732.app730771;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

// SKELETON: to be written for real
final class StreamDownloader {
    interface DownloadListener {
        int getBufferSize();
        boolean onProgress(long bytesRead);
        void setTotalBytes(long totalBytes);
    }
    static void download(final String uri, final File file, final String accept, final Collection<String> unacceptableMimeTypes,
            final DownloadListener listener) throws IOException { }
}
