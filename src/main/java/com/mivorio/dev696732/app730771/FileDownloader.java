package com.mivorio.dev696732.app730771;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * An {@link IntentService} subclass that downloads files in the background
 * and reports its state and progress through local broadcasts.
 */
public class FileDownloader extends IntentService {
    /**
     * Volatile because onStartCommand and onDestroy write these on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile long timestamp;
    private volatile String fromUri;
    /** Requests waiting for the worker, by URI with their timestamps; a cancel takes its request out. */
    private final Map<String, Long> queued = new HashMap<>();
    ProgressNotifier progressListener;
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns null for a null source or target, or after an IOException that has already been
     * broadcast as an error. Returns an existing file untouched when overwrite is false.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toPath == null)
            return null;
        File destination = new File(toPath);
        if (destination.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            destination = new File(destination, filename);
        }
        if (!overwrite && destination.exists())
        // The file exists in the destination location already
            // and the overwrite flag is false, so return the file
            return destination;
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Without reference counting, one release undoes any number of acquires, and the
                // finally block releases only while the lock is held.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException uoe) {
                    uoe.printStackTrace();
                }
            }
            String absolutePath = destination.getAbsolutePath();
            broadcastDownloading(fromUri, absolutePath, originalIntent);
            // Kept in a field so a cancel from onStartCommand or onDestroy can reach the running
            // download.
            progressListener = new ProgressNotifier(fromUri, new Intent(originalIntent));
            progressListener.cancelled = cancelled;
            StreamDownloader.download(fromUri, destination, acceptHeader, unacceptableMimeTypes, progressListener);
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalIntent);
            return null;
        } finally {
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }
        return destination;
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.mivorio.dev696732.app730771.FileDownloader.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The original extras, if any, go in first, so the keys put after them override any with
        // the same name.
        if (originalIntent != null)
            cancelledIntent.putExtras(originalIntent);
        cancelledIntent.putExtra("com.mivorio.dev696732.app730771.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    private void broadcastError(String fromUri, String message, Intent originalIntent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev696732.app730771.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            errorIntent.putExtras(originalIntent);
        errorIntent.putExtra("com.mivorio.dev696732.app730771.extra.FROM_URI", fromUri);
        errorIntent.putExtra("com.mivorio.dev696732.app730771.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent downloadingIntent = new Intent();
        downloadingIntent.setAction("com.mivorio.dev696732.app730771.FileDownloader.broadcast.DOWNLOADING");
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            downloadingIntent.putExtras(originalIntent.getExtras());
        downloadingIntent.putExtra("com.mivorio.dev696732.app730771.extra.FROM_URI", fromUri);
        downloadingIntent.putExtra("com.mivorio.dev696732.app730771.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(downloadingIntent);
    }

    @Override public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        cancelled = true;
        // Both flags are set so the running download stops and onHandleIntent reports a cancel
        // instead of a completion.
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override protected void onHandleIntent(Intent intent) {
        // Stored per request so that a later CANCEL intent can be matched against the download in
        // progress. A request cancelled while it waited is gone from queued and is skipped.
        synchronized (queued) {
            if (queued.remove(intent.getStringExtra("com.mivorio.dev696732.app730771.extra.FROM_URI")) == null)
                return;
            this.fromUri = intent.getStringExtra("com.mivorio.dev696732.app730771.extra.FROM_URI");
            this.timestamp = intent.getLongExtra("com.mivorio.dev696732.app730771.extra.TIMESTAMP", 0L);
            cancelled = false;
        }
        String toPath = intent.getStringExtra("com.mivorio.dev696732.app730771.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev696732.app730771.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev696732.app730771.extra.UNACCEPTABLE_MIME_TYPES");
        // A missing OVERWRITE extra means existing files are replaced.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev696732.app730771.extra.OVERWRITE", true);
        if (this.fromUri != null && toPath != null) {
            File file = downloadFile(this.fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Checked before the result, so an interrupted download reports a cancel even when a
            // file came back.
            if (cancelled)
            // The cancel flag was enabled while downloading
            {
                broadcastCancelled(this.fromUri, intent);
                return;
            }
            if (file != null)
                broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
            return;
        }
        broadcastError(this.fromUri, getString(R.string.error_invalid_parameters), intent);
    }

    /**
     * A zero timestamp on either side matches by URI alone. Otherwise the cancel must not be older
     * than the request: with a request at 1000, a cancel at 999 is ignored and 1000 is accepted.
     */
    private static boolean isNotOlder(long cancelTimestamp, long requestTimestamp) {
        return cancelTimestamp != 0 && requestTimestamp != 0 ? cancelTimestamp >= requestTimestamp : true;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev696732.app730771.FileDownloader.action.CANCEL")) {
                String uri = intent.getStringExtra("com.mivorio.dev696732.app730771.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.mivorio.dev696732.app730771.extra.TIMESTAMP", 0L);
                boolean timestampOk = isNotOlder(timestamp, this.timestamp);
                // A waiting request, by the same timestamp rule, is taken out of the queue and its
                // cancel reported here. The running download reports its cancel itself when it
                // stops. Either way the requests behind it still run.
                synchronized (queued) {
                    if (uri != null && queued.containsKey(uri) && isNotOlder(timestamp, queued.get(uri))) {
                        queued.remove(uri);
                        broadcastCancelled(uri, intent);
                    }
                    // && binds tighter than ||, so a null URI cancels whatever is running, an empty
                    // one never matches, and any other must equal the current URI.
                    else if (uri == null || uri.length() > 0 && uri.equals(this.fromUri) && timestampOk) {
                        cancelled = true;
                        if (progressListener != null)
                            progressListener.cancelled = true;
                    }
                }
                // A cancel is no download: it is not queued for onHandleIntent.
                return START_NOT_STICKY;
            }
            synchronized (queued) {
                queued.put(intent.getStringExtra("com.mivorio.dev696732.app730771.extra.FROM_URI"), intent.getLongExtra("com.mivorio.dev696732.app730771.extra.TIMESTAMP", 0L));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        // Send the completion notice through the LocalBroadcastManager
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev696732.app730771.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.mivorio.dev696732.app730771.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev696732.app730771.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private final class ProgressNotifier implements StreamDownloader.DownloadListener {
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;
        volatile boolean cancelled;

        ProgressNotifier(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override public final int getBufferSize() {
            // Five percent of the total, but never below 2 MiB: 100,000,000 bytes gives 5,000,000,
            // while 10,000,000 or an unknown total of 0 gives 2,097,152.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override public final boolean onProgress(long bytesRead) {
            if (!cancelled)
            // The cancel flag is not yet enabled, so broadcast the progress
                broadcastProgress(fromUri, bytesRead, totalBytes, originalIntent);
            // Returning the flag lets the caller stop reading once a cancel arrives; progress is
            // no longer broadcast after that.
            return cancelled;
        }

        @Override public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        // Send the progress update through the LocalBroadcastManager
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev696732.app730771.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.mivorio.dev696732.app730771.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev696732.app730771.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.mivorio.dev696732.app730771.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

}
