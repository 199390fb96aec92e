/*
 * Fetches a Shoutcast status page in doInBackground and reports the parsed result from
 * onPostExecute. doInBackground keeps the stream URL in a field so onPostExecute can pass it to
 * the listener. Every failure, including a non-200 answer, becomes null, which onPostExecute
 * reports as onInfoNotLoaded.
 */
package com.mivorio.dev696732.app730771;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a Shoutcast stream for its status: the page {@code /7.html} at the stream's host and port.
 * The listener hears on the main thread, with the stream's URL: onInfoLoaded() with the status, or
 * onInfoNotLoaded() when the page could not be had or read.
 */
class StreamInfoTask extends MetadataTask<String, ShoutcastInfo> {
    interface INFO_LISTENER {
        void onInfoLoaded(ShoutcastInfo info, String url);
        void onInfoNotLoaded(String url);
    }

    interface TrackResultCallback {
        void onResult(ShoutcastInfo info);
        void onError(String text, int code);
    }

    private static final int TIMEOUT = 15000;
    private final INFO_LISTENER listener;
    private String url;

    StreamInfoTask(final INFO_LISTENER listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(final String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            // Only the protocol, host and port are kept: a stream at port 8000 with path /stream
            // is asked at port 8000 with path /7.html. A URL with no port gives -1, which the URL
            // constructor reads as the protocol's default.
            connection = (HttpURLConnection)new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // A Shoutcast server sends the status page to browsers, and the stream to anything else
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Connecting and each read are capped at 15 s apiece.
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[1024];
            int count;
            // A cancel stops the reading early; what was read so far is still parsed.
            while (!isCancelled() && ((count = in.read(buffer)) != -1)) {
                page.write(buffer, 0, count);
            }
            // parse also yields null for a page without a full status line.
            return ShoutcastInfo.parse(page.toString("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(final ShoutcastInfo info) {
        if (info != null) {
            listener.onInfoLoaded(info, url);
        } else {
            listener.onInfoNotLoaded(url);
        }
    }
}
