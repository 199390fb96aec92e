/*
 * Loads one index file into memory on the IntentService worker thread, one request at a time. It
 * reads the map with AudioCacheMap.read and registers it with AudioCacheService unless the service
 * is being destroyed. It then reports the outcome by a local broadcast whose action ends in the
 * result name.
 */
package com.mivorio.dev696732.app730771;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the index file named by FILENAME from the app's files and registers its map with
 * AudioCacheService.putMap under that name, then answers LOADED, FILE_NOT_FOUND, CANCELLED or
 * ERROR with the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set on the main thread in onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev696732.app730771.extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.read(this, filename);
            // A map read while the service shuts down is dropped rather than registered.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putMap(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent reply = new Intent("com.mivorio.dev696732.app730771.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied back, so the receiver can match the reply to its request
        // and act on its MERGE_AND_DELETE flag.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
