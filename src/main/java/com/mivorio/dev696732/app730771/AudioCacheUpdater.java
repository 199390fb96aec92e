/*
 * Marks one download as finished in an index file. It edits the registered map when there is one,
 * so a page that holds the map hears of the change; otherwise it reads the map from the file, or
 * starts a new one when the file is missing. The item's path, kept flag and state are set in that
 * order, the map is written back and the result is broadcast locally. Like AudioCacheSaver, it
 * runs in the foreground with the shared notification.
 */
package com.mivorio.dev696732.app730771;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the index file of another page (AUDIO_CACHE_FILENAME): the
 * item KEY becomes DOWNLOADED and kept at PATH, in the map registered under that name or else in
 * the file's own contents, and the file is written. It answers SAVED, CANCELLED or ERROR with the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT…). It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Any other action is ignored and gets no reply.
        if (!"com.mivorio.dev696732.app730771.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.mivorio.dev696732.app730771.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev696732.app730771.extra.KEY");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                try {
                    // A map read fresh from the file has no listeners, so these edits are written
                    // but not reported.
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing index file starts an empty map, which the write below then
                    // creates.
                    map = new AudioCacheMap(null);
                }
            }
            // setPath comes first so that a different file the item pointed at before is deleted,
            // and setStatus last, so listeners hear DOWNLOADED with the path and kept flag already
            // set.
            map.setPath(key, intent.getStringExtra("com.mivorio.dev696732.app730771.extra.PATH"));
            map.setAvailable(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // After cancellation the in-memory edits stay, but the file is not written.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                map.write(this, filename);
                result = "SAVED";
            }
        } catch (IOException e) {
            // A failed read or write is logged, and the reply goes out with ERROR.
            e.printStackTrace();
        }
        Intent reply = new Intent("com.mivorio.dev696732.app730771.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // All extras go back, so the receiver can act on the KEY, PATH and autoplay extras of its
        // own request.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
