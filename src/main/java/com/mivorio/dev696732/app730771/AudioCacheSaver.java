/*
 * Persists one registered map: it looks the map up in AudioCacheService by file name, writes it
 * with AudioCacheMap.write and reports the outcome by a local broadcast. onStartCommand puts the
 * service in the foreground with a notification for every request before the IntentService queues
 * it. That keeps the service running in the foreground while the write goes on.
 */
package com.mivorio.dev696732.app730771;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file of the app's files,
 * then answers SAVED, CANCELLED or ERROR with FILENAME. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Shared with AudioCacheUpdater, so both services show and replace the same notification.
     */
    static final int NOTIFICATION_ID = 730771;
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the index services while they run in the foreground, on the channel
     * AudioCacheService creates.
     */
    static Notification notification(final Context context) {
        // The channel id must match the one AudioCacheService creates, or systems that require
        // channels won't show the notification.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_downloads))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .build();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs for every start, before the request is queued, so the service is in the foreground
        // before its work begins.
        startForeground(NOTIFICATION_ID, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev696732.app730771.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(filename);
        // ERROR is the default, covering both a failed write and a file name with no registered
        // map.
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                map.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                // A failed write is only logged, and the reply still goes out with ERROR.
                e.printStackTrace();
            }
        }
        Intent reply = new Intent("com.mivorio.dev696732.app730771.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is passed back, whereas the loader and the updater copy all the request's
        // extras.
        reply.putExtra("com.mivorio.dev696732.app730771.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
