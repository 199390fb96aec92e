/*
 * Opens an HTTP connection, checks the announced content type against a refuse list, then copies
 * the body into a file. The copy uses chunks whose size the listener picks and reports the running
 * total after each chunk. The listener is told the total first, then asked for a buffer size, then
 * polled after every read, and it can stop the copy. The file is deleted unless the whole body was
 * copied.
 */
package com.mivorio.dev696732.app730771;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Copies the body of an HTTP answer to a file.
 */
final class StreamDownloader {
    interface DownloadListener {
        /** Size of the read buffer, asked once the total is known. */
        int getBufferSize();

        /** Called after each read with the bytes read so far; true stops the download. */
        boolean onProgress(long bytesRead);

        /** The length the server announced, or 0 when it announced none. */
        void setTotalBytes(long totalBytes);
    }

    private StreamDownloader() {
    }

    /**
     * Sends accept as the Accept header and refuses an answer whose MIME type is one of
     * unacceptableMimeTypes (such as an HTML error page) with an IOException. A download that
     * fails or that the listener stops leaves no file behind.
     */
    static void download(final String uri, final File file, final String accept, final Collection<String> unacceptableMimeTypes,
            final DownloadListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (accept != null) {
                // This must come before getContentType, which connects, and request headers can no
                // longer be set once the connection is open.
                connection.setRequestProperty("Accept", accept);
            }
            String type = connection.getContentType();
            if ((type != null) && (unacceptableMimeTypes != null)) {
                // Parameters and case are dropped, so "Text/HTML; charset=UTF-8" is compared as
                // "text/html".
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " from " + uri);
                }
            }
            // getContentLength gives -1 for an unknown length, which is passed on as 0.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            byte[] buffer = new byte[listener.getBufferSize()];
            // For an HTTP error status getInputStream throws, before any file is created.
            InputStream in = connection.getInputStream();
            boolean complete = false;
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    long bytesRead = 0;
                    int count;
                    boolean stopped = false;
                    while (!stopped && ((count = in.read(buffer)) >= 0)) {
                        out.write(buffer, 0, count);
                        bytesRead += count;
                        stopped = listener.onProgress(bytesRead);
                    }
                    complete = !stopped;
                } finally {
                    out.close();
                }
            } finally {
                in.close();
                // This also runs when opening the file or a read or write throws, since complete
                // is set only after the loop ends normally.
                if (!complete) {
                    file.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
