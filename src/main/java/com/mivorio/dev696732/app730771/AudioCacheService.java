/*
 * Keeps the in-memory audio cache map for the file named in currentFile and lets bound clients
 * query it, start and cancel downloads, delete cached files, and switch, save, load or merge cache
 * files. The heavy work runs in other started services: FileDownloader, AudioCacheLoader,
 * AudioCacheSaver, AudioCacheUpdater and FileDeleteTask. Their results come back as local
 * broadcasts to four inner receivers, which update the shared fields and re-broadcast AudioCache
 * events to the app. Maps reach the loader and saver through the static registry keyed by file
 * name, while the intents carry only that name. Foreground state follows the downloads: download()
 * raises activeDownloads and calls startForeground. Each end event for a pending URI lowers the
 * count, and at zero the service saves if dirty and leaves the foreground. onCreate must run
 * before any broadcast, because it sets broadcastManager and registers the receivers.
 */
package com.mivorio.dev696732.app730771;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The receivers are inner classes that read and change this instance's cache, currentFile and
 * counters directly. LocalBroadcastManager delivers their broadcasts on the main thread, so the
 * instance fields are changed from the main thread.
 */
public class AudioCacheService extends Service implements CacheCallback
{
    /**
     * Static, so it outlives any one service instance. It stays null until the first putMap call
     * creates it as a ConcurrentHashMap, so every reader must accept null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Set in onCreate. Every broadcast method and every receiver registration goes through it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Null means not registered. onCreate creates and registers each of these four receivers only
     * while its field is null, and onDestroy unregisters it and sets the field back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Taken from the system in onCreate and used to refresh the download progress notification.
     */
    private NotificationManager notificationManager;

    /**
     * Given to every map this service creates or adopts. It turns a map's delete result into a
     * DELETED broadcast, or into an ERROR broadcast that carries the localized message with the
     * path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(String filename, String path, boolean success) {
            if(success) {
                broadcastDeleted(filename, path);
            } else {
                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in declaration order, so deleteListener above is already set here.
     * statusListener is declared further down and is still null at this point, which is why
     * onCreate attaches it afterwards.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);
    /**
     * Empty means no file has been chosen yet. setCurrentFile then merges the items gathered so
     * far into the first file it switches to.
     */
    private String currentFile = "";
    /**
     * changedAt and savedAt are wall-clock milliseconds, and the cache counts as dirty while
     * changedAt > savedAt. For example, a change at 5000 after a save at 4000 is dirty; a save
     * started at 6000 makes it clean again once it is reported, but not of a change made at 6500
     * while it ran.
     */
    private long changedAt;
    /**
     * Copied from saveStartedAt when the saver reports SAVED for savingFile. A cancelled or failed
     * save leaves it unchanged, so the cache stays dirty.
     */
    private long savedAt;
    /**
     * Taken just before the saver starts, so any change made while the save runs is later than it
     * and keeps isDirty true.
     */
    private long saveStartedAt;
    /**
     * A load waiting for the current save to finish. Each saver outcome (SAVED, CANCELLED or
     * ERROR) for savingFile starts it and then clears it.
     */
    private String queuedFile = "";
    /**
     * The file whose load is in flight. loadFile ignores a second request for the same name, and
     * the LOADED, CANCELLED, FILE_NOT_FOUND and ERROR results clear it. It is null until onCreate
     * sets it to "", and String.equals(null) is simply false.
     */
    private String loadingFile;
    /**
     * The file whose save is in flight. startSaver refuses the same name again until a saver
     * result for it clears the field.
     */
    private String savingFile;
    /**
     * Number of downloads started by download() that have not yet ended. Every decrement is
     * clamped at 0, and reaching 0 triggers a save if dirty and stopForeground(true).
     */
    private int activeDownloads;
    /**
     * Optional extra observer. statusListener forwards each status change to it after the
     * broadcast has gone out.
     */
    private CacheCallback.StatusListener listener;
    /**
     * Built once on first use and reused. Only the content text and progress change between
     * notifications.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * URIs with a download in flight. It is null rather than empty when nothing is pending: every
     * removal path sets it back to null after the last removal, and addPending recreates it.
     */
    private Set<String> pendingDownloads;

    /**
     * Returns the text after the last '/', or, only when there is no '/', after the last '\\'. For
     * example "a/b/c.mp3" gives "c.mp3", "C:\\x\\y.ogg" gives "y.ogg", "song" comes back
     * unchanged, "dir/" gives "" and null gives "".
     */
    static String fileNameOf(String path)
    {
        if (path == null) return "";
        int pos = path.lastIndexOf('/');
        if (pos < 0) {
            pos = path.lastIndexOf('\\');
        }

        if (pos >= 0) {
            return path.substring(pos + 1);
        } else {
            return path;
        }
    }


    /**
     * Registers a map under a file name, or removes the entry when the map is null, because
     * ConcurrentHashMap does not accept null values. A null or empty key is ignored.
     */
    public static void putMap(String key, AudioCacheMap map)
    {
        if (key == null || key.length() <= 0) return;
        if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps == null) return;
        if (map != null) {
            cacheMaps.put(key, map);
        } else {
            cacheMaps.remove(key);
        }
    }

    /**
     * Returns null for a null or empty key, for a name never registered, and before the first
     * putMap call.
     */
    public static AudioCacheMap getMap(String key)
    {
        if (key == null || key.length() <= 0 || cacheMaps == null) return null;
        return cacheMaps.get(key);
    }

    /**
     * Saves the current cache under currentFile only when it changed after the last confirmed
     * save. startSaver drops the request when currentFile is empty or a save of that file is
     * already running.
     */
    private void saveIfChanged()
    {
        if (isDirty()) {
            startSaver(currentFile, cache);
        }
    }

    /**
     * Stores "notfound_"+filename=true in the private preferences file "AudioCacheService".
     * mergeAndDelete reads that flag so it never asks the loader for this file again. apply()
     * writes the flag in the background.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_"+filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Does nothing for an empty name, a null map, or a name that is already being saved.
     */
    private void startSaver(String filename, AudioCacheMap map)
    {
        if (filename == null || filename.length() <= 0
                || map == null
                || filename.equals(savingFile)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);

        // The map is put in the registry before the saver starts, so it is registered under this
        // name by the time the saver runs.
        putMap(filename, map);

        intent.putExtra("com.mivorio.dev696732.app730771.extra.FILENAME", filename);

        // savingFile and saveStartedAt are set before the service starts, so the saver receiver
        // can match the result by name and give savedAt this start time.
        savingFile = filename;
        saveStartedAt = System.currentTimeMillis();
        // On Android O and later the platform requires a service started this way to call
        // startForeground within a short time.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * When no map is registered for the file, installs a new empty map with both listeners,
     * registers it and starts loading the file. That empty map is the cache until LOADED arrives.
     * When a map is registered, attaches the listeners to it, merges the old cache into it when
     * merge is true, and adopts it. setCurrentFile passes merge=false when leaving a previous
     * file, so that file's items are not copied into the new one.
     */
    private void switchTo(String filename, boolean merge)
    {
        AudioCacheMap map = getMap(filename);
        if (map == null) {
            cache = new AudioCacheMap(deleteListener);
            cache.statusListener = statusListener;
            putMap(filename, cache);
            loadFile(filename);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            if (merge && cache != null && map != cache) {
                map.merge(cache);
            }
            cache = map;
        }
        // Set after loadFile has been requested, and the loader receiver only accepts a plain
        // LOADED result whose name equals currentFile.
        currentFile = filename;
    }

    /**
     * True when a status change or a load happened after the time recorded by the last confirmed
     * save; see changedAt.
     */
    private boolean isDirty()
    {
        return changedAt > savedAt;
    }

    /**
     * Builds the notification on the "audio_cache" channel that onCreate creates on O and later.
     * With setOnlyAlertOnce and ongoing set, repeated progress updates replace the notification
     * quietly.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each downloader event is acted on when it is tagged with currentFile, or when the current
     * map already holds the URI. A DOWNLOADED event tagged with another file is also forwarded to
     * AudioCacheUpdater so that file's record is updated.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.mivorio.dev696732.app730771.extra.AUDIO_CACHE_FILENAME");
            // Worked out once from the cache-file name that download() put into the request. A
            // download started under file A and finished after a switch to B gives false here.
            final boolean isCurrent = filename != null && filename.equals(AudioCacheService.this.currentFile);

            if ("com.mivorio.dev696732.app730771.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev696732.app730771.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || cache.contains(uri))) {
                    String path = intent.getStringExtra("com.mivorio.dev696732.app730771.extra.TO_PATH");

                    cache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                    // ArraySet keeps one copy per key, so a URI already added by download() is not
                    // counted twice.
                    addPending(uri);

                    broadcastDownloading(uri, path);
                }
            }

            if ("com.mivorio.dev696732.app730771.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev696732.app730771.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cache.contains(uri)) {
                        String path = intent.getStringExtra("com.mivorio.dev696732.app730771.extra.TO_PATH");

                        // Availability is set before the status, so a listener that reacts to
                        // DOWNLOADED already sees the item as available.
                        cache.setAvailable(uri, true);
                        cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);

                        // Fires the caller's PendingIntent for autoplay. One that was cancelled in
                        // the meantime is skipped without error.
                        if (intent.getBooleanExtra("com.mivorio.dev696732.app730771.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev696732.app730771.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {

                                }
                            }
                        }

                        // Read before the removal below, because after it isPending would already
                        // be false.
                        boolean pending = isCurrent || isPending(uri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(uri, path);

                        // Only downloads this service counted lower the counter. For example, with
                        // two downloads the count is 2. The first DOWNLOADED brings it to 1 and
                        // the service stays in the foreground; the second brings it to 0, which
                        // saves if dirty and removes the notification with stopForeground(true).
                        if (pending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // The download belongs to another cache file, so record it there
                    if (!isCurrent) {
                        // This runs even when the current map also holds the URI, so both maps
                        // record the download.
                        String loadPath = intent.getStringExtra("com.mivorio.dev696732.app730771.extra.TO_PATH");
                        String cacheFilename = filename;
                        if (cacheFilename != null && !cacheFilename.isEmpty()
                                && uri != null && !uri.isEmpty()
                                && loadPath != null && !loadPath.isEmpty()) {
                            final Intent innerIntent = new Intent("com.mivorio.dev696732.app730771.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every original extra, so AUTOPLAY and its PendingIntent
                                // travel on to the updater. The explicit extras below then replace
                                // any keys with the same name.
                                innerIntent.putExtras(intent.getExtras());
                            }
                            innerIntent.putExtra("com.mivorio.dev696732.app730771.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            innerIntent.putExtra("com.mivorio.dev696732.app730771.extra.KEY", uri);
                            innerIntent.putExtra("com.mivorio.dev696732.app730771.extra.PATH", loadPath);

                            ContextCompat.startForegroundService(AudioCacheService.this, innerIntent);
                        }
                    }
                }
                return;
            }

            // Updates the progress notification with the target file name and the byte counts,
            // which are narrowed to int for setProgress.
            if ("com.mivorio.dev696732.app730771.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev696732.app730771.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || cache.contains(uri))) {
                    long finished = intent.getLongExtra("com.mivorio.dev696732.app730771.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev696732.app730771.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.mivorio.dev696732.app730771.extra.TO_PATH");
                    String text = toPath != null ? fileNameOf(toPath) : "";
                    Notification notification = getNotificationBuilder()
                            .setContentText(text)
                            .setProgress((int)total, (int)finished, false)
                            .build();
                    // Uses the same id as the startForeground notification in download(), so the
                    // foreground notification is updated in place instead of a second one being
                    // added.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }

            // Sets the status to CANCELLED and, for a counted download, releases its slot exactly
            // as DOWNLOADED does, but sends no DOWNLOADED broadcast.
            if ("com.mivorio.dev696732.app730771.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev696732.app730771.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || cache.contains(uri))) {
                    cache.setStatus(uri, CacheItem.CacheState.CANCELLED);
                    if (isCurrent || isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            // Sets the status to ERROR and broadcasts the downloader's message, or an empty error
            // when none came. A counted download then releases its slot.
            if ("com.mivorio.dev696732.app730771.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev696732.app730771.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrent || cache.contains(uri))) {
                    cache.setStatus(uri, CacheItem.CacheState.ERROR);

                    String msg = intent.getStringExtra("com.mivorio.dev696732.app730771.extra.ERROR_MESSAGE");
                    if (msg != null && msg.length() > 0) {
                        broadcastErrorMessage(msg);
                    } else {
                        sendEmptyError();
                    }

                    if (isCurrent || isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Saves whatever map is current under the given name. The SAVE_CACHE command may pass a name
     * other than currentFile.
     */
    private void saveFile(String filename)
    {
        startSaver(filename, cache);
    }

    /**
     * Creates the set on demand, since it is null whenever nothing is pending.
     */
    private void addPending(String key)
    {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Receives the results of AudioCacheUpdater jobs, which the downloader receiver starts for
     * downloads that belong to a file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev696732.app730771.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev696732.app730771.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev696732.app730771.extra.PATH");
                    // The autoplay extras are the ones copied from the original downloader
                    // broadcast when the updater job was started.
                    if(intent.getBooleanExtra("com.mivorio.dev696732.app730771.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev696732.app730771.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {

                            }
                        }
                    }

                    // DOWNLOADED is broadcast in both branches. Only a URI this service still
                    // counts as pending also lowers activeDownloads and may end the foreground
                    // state.
                    if (isPending(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads != null && pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            }

            // Cancel and error results from the updater only release the slot of a URI that is
            // still pending. They do not change any item status.
            if ("com.mivorio.dev696732.app730771.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev696732.app730771.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }

            if ("com.mivorio.dev696732.app730771.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev696732.app730771.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }

    }

    /**
     * Only a result for savingFile is accepted, so a late result for an earlier save is ignored.
     * Every accepted outcome frees savingFile and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev696732.app730771.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev696732.app730771.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // The save holds what changed before it started, so isDirty turns false
                    // unless something changed while it ran.
                    savedAt = saveStartedAt;
                    // The AudioCache SAVED event is broadcast after savedAt has been updated.
                    broadcastSaved(filename);
                    savingFile = "";
                    // The queued load starts only after the save has ended in any outcome.
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("com.mivorio.dev696732.app730771.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev696732.app730771.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // savedAt is not moved, so the cache stays dirty and the next saveIfChanged
                    // tries again.
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("com.mivorio.dev696732.app730771.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev696732.app730771.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // As with a cancel, savedAt is not moved, so the changes stay unsaved.
                    sendEmptyError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Asks AudioCacheLoader to read the named file. A request for the file that is already loading
     * is ignored, and starting a load of queuedFile clears the queue.
     */
    final void loadFile(String filename)
    {
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFile)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev696732.app730771.extra.FILENAME", filename);
        loadingFile = filename;
        startService(intent);
        if (filename.equals(queuedFile)) {
            queuedFile = "";
        }
    }

    /**
     * The broadcast helpers below all send local AudioCache.* broadcasts with CATEGORY_DEFAULT
     * added, so receivers need filters that also carry that category.
     */
    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev696732.app730771.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev696732.app730771.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev696732.app730771.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev696732.app730771.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev696732.app730771.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev696732.app730771.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * FROM_URI carries whatever the caller passes: the URI from delete(), or the name that the
     * map's delete listener reports.
     */
    final void broadcastDeleted(String filename, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev696732.app730771.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev696732.app730771.extra.FROM_URI", filename);
        intent.putExtra("com.mivorio.dev696732.app730771.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String filename, String msg) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev696732.app730771.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev696732.app730771.extra.ERROR_MESSAGE", msg);
        intent.putExtra("com.mivorio.dev696732.app730771.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Same action as above, but without a FILE extra.
     */
    final void broadcastErrorMessage(String msg) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev696732.app730771.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev696732.app730771.extra.ERROR_MESSAGE", msg);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Same action again, with FILE set to "" and no message.
     */
    final void sendEmptyError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev696732.app730771.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev696732.app730771.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev696732.app730771.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev696732.app730771.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev696732.app730771.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev696732.app730771.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev696732.app730771.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev696732.app730771.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Receives loader results. A result marked MERGE_AND_DELETE belongs to a mergeAndDelete
     * request, while the others are ordinary loads of a file the service switched to.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev696732.app730771.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev696732.app730771.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev696732.app730771.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded map into the current one, then drop its file
                        boolean merged = false;
                        // Nothing is merged for the current file, and nothing is merged when the
                        // loader has registered no map under that name.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap map = getMap(filename);
                            if (map != null) {
                                map.deleteListener = deleteListener;
                                map.statusListener = statusListener;
                                // The current items are merged into the loaded map, and that map
                                // becomes the cache and is registered under currentFile. The
                                // current file then holds both sets.
                                if (map != cache && cache != null) {
                                    map.merge(cache);
                                }
                                cache = map;
                                putMap(currentFile, cache);
                                // getFileStreamPath resolves the name in the app's private files
                                // directory. The merged source file is deleted in the background,
                                // and the delete result is not used.
                                File path = getFileStreamPath(filename);
                                String absolutePath = path.getAbsolutePath();
                                if (path.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean deleted) {
                                            // Result is ignored.
                                        }
                                    });
                                    task.execute(absolutePath);
                                }
                                // Flagged so that a later mergeAndDelete for this name does not
                                // start the loader again.
                                markNotFound(AudioCacheService.this, filename);
                                // Drops the registry entry under the old name. The map itself
                                // stays registered under currentFile.
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                merged = true;
                            }
                        }

                        // Marks the cache dirty so the next saveIfChanged writes the merged items
                        // to the current file.
                        if (merged) {
                            changedAt = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load result is dropped unless it is still the current file,
                        // because the user may have switched files while it was loading. switchTo
                        // finds the loaded map registered, merges the placeholder entries into it
                        // and adopts it. Either way that file's load is over.
                        if (filename.equals(currentFile)) {
                            switchTo(filename, true);
                            // The load of this file has just finished, so a queued load of the
                            // same name is no longer needed.
                            if (filename.equals(queuedFile)) {
                                queuedFile = "";
                            }
                            // Marks the cache dirty, so the placeholder items merged into the
                            // loaded map get saved.
                            changedAt = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        } else if (filename.equals(loadingFile)) {
                            loadingFile = "";
                        }
                    }
                }
                return;
            }

            // Only a cancel for the file that is loading is reported and frees loadingFile.
            if ("com.mivorio.dev696732.app730771.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev696732.app730771.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
                return;
            }

            // For a merge request the missing file is flagged so it is not tried again. For a
            // plain load of the file being loaded, an empty error is sent and loadingFile is
            // freed.
            if ("com.mivorio.dev696732.app730771.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev696732.app730771.extra.FILENAME");
                if (intent.getBooleanExtra("com.mivorio.dev696732.app730771.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        sendEmptyError();
                        loadingFile = "";
                    }
                }
            }

            // Errors from merge loads are dropped. An error for the file being loaded sends an
            // empty error and frees loadingFile.
            if ("com.mivorio.dev696732.app730771.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev696732.app730771.extra.FILENAME");
                if (!intent.getBooleanExtra("com.mivorio.dev696732.app730771.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        sendEmptyError();
                        loadingFile = "";
                    }
                }
                return;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder holding this service, which clients use to call the
        // public methods directly.
        return new LocalBinder<>(this);
    }

    /**
     * Returning true makes the platform call onRebind when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Both managers are fetched first, because the channel setup and every receiver
        // registration below use them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // On Android O and later a notification needs its channel to exist before it is posted.
        // This one has low importance, is hidden on the lock screen, and has no badge, lights or
        // vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing cache or the shared EMPTY_MAP with a map of this instance's own.
        // statusListener is attached here because it was still null when the cache field was
        // initialized.
        if (cache == null || cache == AudioCacheMap.EMPTY_MAP) {
            cache = new AudioCacheMap(deleteListener);
        }
        cache.statusListener = statusListener;

        // The filter must add CATEGORY_DEFAULT, because the downloader's broadcasts are matched
        // against it by category as well as by action.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev696732.app730771.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev696732.app730771.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev696732.app730771.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev696732.app730771.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev696732.app730771.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev696732.app730771.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev696732.app730771.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev696732.app730771.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // A new instance has no save in flight, so the guard in startSaver starts out
                // open.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev696732.app730771.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev696732.app730771.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev696732.app730771.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev696732.app730771.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise, no load is in flight yet, so loadFile accepts the first request.
                loadingFile = "";
            }
        }

        if(updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev696732.app730771.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev696732.app730771.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev696732.app730771.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // The receivers are unregistered first, so no result can reach the service after it starts
        // tearing down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // A last save of a dirty cache is started while cache still points at the map. startSaver
        // registers the map by name, so the saver can still reach it after cache is cleared below.
        saveIfChanged();

        // Detaching the listeners means a registry map that outlives this instance no longer calls
        // back into it.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Every status change on a map carrying this listener marks the cache dirty. It then
     * broadcasts STATUS_CHANGE with the enum name in STATUS and the URI in FILE, and finally tells
     * the optional listener.
     */
    private final StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.CacheState state) {
            changedAt = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev696732.app730771.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev696732.app730771.extra.STATUS", state.name());
            intent.putExtra("com.mivorio.dev696732.app730771.extra.FILE", uri);
            broadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(uri, state);
            }
        }
    };

    /**
     * The setters below act on the current map and do nothing once onDestroy has cleared cache.
     */
    public final void setProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void setStatus(String uri, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    public final void setAvailable(String uri, boolean available) {
        if (cache != null) {
            cache.setAvailable(uri, available);
        }
    }

    /**
     * After onDestroy has cleared cache, the queries below return empty results:
     * CacheItem.empty(), false, false and "".
     */
    public final CacheItem getItem(String uri) {
        CacheItem result;
        if (cache != null) {
            result = cache.getItem(uri);
        } else {
            result = CacheItem.empty();
        }
        return result;
    }

    public final boolean contains(String uri) {
        boolean result;
        if (cache != null) {
            result = cache.contains(uri);
        } else {
            result = false;
        }
        return result;
    }

    public final boolean isCached(String uri) {
        boolean result;
        if (cache != null) {
            result = cache.isCached(uri);
        } else {
            result = false;
        }
        return result;
    }

    public final String getPath(String uri) {
        String result;
        if (cache != null) {
            result = cache.getPath(uri);
        } else {
            result = "";
        }
        return result;
    }

    /**
     * The path of a file of the cache directory.
     */
    public final String getFilePath(String fileName) {
        return new File(AudioCacheMap.EMPTY_MAP.getDirectory(), fileName).getPath();
    }

    /**
     * False for a null URI and whenever no download is pending.
     */
    final boolean isPending(String uri)
    {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Returns true when the URI is already pending, so a second call does not start a second
     * download. The counter is raised and the service promoted to the foreground only when the
     * downloader is about to start, so it stays in the foreground while that work runs.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        // The pending check comes before any validation, so a repeat call for a running download
        // returns true even after onDestroy.
        if (isPending(uri)) return true;

        if (cache == null || uri == null || uri.length() <= 0) return false;

        // Without overwrite, an item whose recorded file still exists is set to READY and
        // ALREADY_IN_CACHE is broadcast, and no download starts. When the file is gone, the code
        // falls through and downloads it again.
        if (!overwrite && cache.isCached(uri)) {
            String filename = cache.getPath(uri);
            File file = new File(filename);
            if (file.exists()) {
                cache.setStatus(uri, CacheItem.CacheState.READY);
                Intent cachedIntent = new Intent();
                cachedIntent.setAction("com.mivorio.dev696732.app730771.AudioCache.broadcast.ALREADY_IN_CACHE");
                cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                cachedIntent.putExtra("com.mivorio.dev696732.app730771.extra.FROM_URI", uri);
                cachedIntent.putExtra("com.mivorio.dev696732.app730771.extra.TO_PATH", filename);
                broadcastManager.sendBroadcast(cachedIntent);
                return true;
            }
        }

        // When the policy refuses, nothing is counted and the service is not promoted to the
        // foreground.
        if (!CachePolicy.isAllowed()) return false;

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // The counter rises together with startForeground, so the end of this download, counted in
        // the receivers, can bring the service back out of the foreground.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);

        cache.setStatus(uri, CacheItem.CacheState.QUEUED);

        // mkdirs returns false when the directory already exists, and its result is not used.
        File dir = new File(cache.getDirectory());
        dir.mkdirs();

        // The temporary path is recorded as the item's path first, and the TO_PATH extra is read
        // back from the map.
        String fullPath = cache.getTempPath(uri);
        cache.setPath(uri, fullPath);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.mivorio.dev696732.app730771.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev696732.app730771.extra.TO_PATH", cache.getPath(uri));
        intent.putExtra("com.mivorio.dev696732.app730771.extra.ACCEPT_HEADER","audio/*");
        intent.putExtra("com.mivorio.dev696732.app730771.extra.AUTOPLAY", autoplay);
        // The downloader's broadcasts carry this name back, and the receiver compares it with
        // currentFile to decide whether the result belongs to the current file or goes to the
        // updater.
        intent.putExtra("com.mivorio.dev696732.app730771.extra.AUDIO_CACHE_FILENAME", currentFile);
        intent.putExtra("com.mivorio.dev696732.app730771.extra.TIMESTAMP", System.currentTimeMillis());

        if (pendingIntent != null) {
            intent.putExtra("com.mivorio.dev696732.app730771.extra.AUTOPLAY_INTENT", pendingIntent);
        }

        intent.putExtra("com.mivorio.dev696732.app730771.extra.OVERWRITE", overwrite);
        ArrayList<String> types = new ArrayList<>();
        types.add("text/html");
        intent.putStringArrayListExtra("com.mivorio.dev696732.app730771.extra.UNACCEPTABLE_MIME_TYPES", types);
        startService(intent);
        // The URI becomes pending only after the downloader has been started. From then on the
        // first check returns early for repeat calls.
        addPending(uri);
        return true;
    }

    /**
     * A plain download: it does not overwrite, does not autoplay and carries no PendingIntent.
     */
    public final boolean queueDownload(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Returns false when there is no cache, the URI is empty, the policy refuses or the item is
     * not cached. Otherwise it returns true. An existing file is deleted in the background, and
     * the result is then applied and broadcast. A missing file is marked unavailable and READY at
     * once, with no broadcast. An empty recorded path changes nothing.
     */
    public final boolean delete(final String uri) {
        if (cache == null || uri == null || uri.length() <= 0 || !CachePolicy.isAllowed()) return false;
        if (!cache.isCached(uri)) return false;
        final String filename = cache.getPath(uri);

        if (filename != null && filename.length() > 0) {
            File file = new File(filename);
            if (file.exists()) {
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleteResult(boolean success) {
                        if (success) {
                            cache.setAvailable(uri, false);
                            cache.setStatus(uri, CacheItem.CacheState.READY);
                            broadcastDeleted(uri, filename);
                        } else {
                            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filename));
                        }
                    }
                });

                task.execute(filename);
                return true;
            } else {
                cache.setAvailable(uri, false);
                cache.setStatus(uri, CacheItem.CacheState.READY);
            }
        }
        return true;
    }

    public final void mergeAndDelete(String filename) {
        // An empty name is ignored.
        if (filename.length() <= 0) return;
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_"+filename, false);
            }
        }

        // The loader is asked for a merge load only when the file was not flagged as missing
        // before and is not the current file. The loader receiver's MERGE_AND_DELETE branch does
        // the merge and the delete.
        if (!notFound && !filename.equals(currentFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev696732.app730771.extra.FILENAME", filename);
            intent.putExtra("com.mivorio.dev696732.app730771.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Only QUEUED or DOWNLOADING items can be cancelled. This only asks FileDownloader to stop:
     * the status and the counter change when its CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String uri) {
        if (cache == null || uri == null || uri.length() <= 0) return;
        final CacheItem.CacheState status = cache.getStatus(uri);
        boolean canCancel = status == CacheItem.CacheState.QUEUED
                || status == CacheItem.CacheState.DOWNLOADING;
        if (!canCancel) return;

        Intent intent = new Intent("com.mivorio.dev696732.app730771.FileDownloader.action.CANCEL", null,
                getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.mivorio.dev696732.app730771.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev696732.app730771.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.mivorio.dev696732.app730771.extra.AUDIO_CACHE_FILENAME", currentFile);
        startService(intent);
    }

    /**
     * Nothing happens when the name equals currentFile, and an empty name is ignored. With no
     * current file yet, the service switches and merges, so items gathered before any file was
     * chosen join the new one. Otherwise the old map is registered under its own name and saved,
     * and the service switches without merging.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() <= 0) return;
        if (cache != null) {
            if (filename.equals(currentFile)) {
                return;
            }
            if (currentFile == null || currentFile.length() <= 0) {
                switchTo(filename, true);
                return;
            }
            putMap(currentFile, cache);
            // The save is started before switchTo replaces cache, because saveFile reads cache at
            // the time of the call.
            saveFile(currentFile);
        }

        // Also reached when cache is null, as after onDestroy. switchTo then adopts the registered
        // map or starts a new load.
        switchTo(filename, false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every command returns START_NOT_STICKY, so the system does not restart the service for
        // these commands after killing it. START and SET_ITEM only keep the service started.
        String action = intent.getAction();

        if (action.equals("com.mivorio.dev696732.app730771.AudioCache.action.START")) {
            return START_NOT_STICKY;
        } else if (action.equals("com.mivorio.dev696732.app730771.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev696732.app730771.extra.FILENAME");
            if (filename == null || filename.length() <= 0) {
                // SAVE_CACHE and LOAD_CACHE fall back to currentFile when no name comes with the
                // intent.
                filename = currentFile;
            }
            if (filename != null && filename.length() > 0) {
                // With ONLY_IF_CHANGED the save is skipped when isDirty is false. Without it the
                // service always saves.
                boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev696732.app730771.extra.ONLY_IF_CHANGED", false);
                if (!onlyIfChanged || isDirty()) {
                    saveFile(filename);
                }
            }
            return START_NOT_STICKY;
        } else if (action.equals("com.mivorio.dev696732.app730771.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev696732.app730771.extra.FILENAME");
            if (filename == null || filename.length() <= 0) {
                filename = currentFile;
            }
            if (filename != null && filename.length() > 0) {
                loadFile(filename);
            }
            return START_NOT_STICKY;
        } else if (action.equals("com.mivorio.dev696732.app730771.AudioCache.action.SET_ITEM")) {
            return START_NOT_STICKY;

        } else if (action.equals("com.mivorio.dev696732.app730771.AudioCache.action.DOWNLOAD")) {
            // Passes the intent's URI, flags and optional PendingIntent straight to download(),
            // which validates them.
            download(intent.getStringExtra("com.mivorio.dev696732.app730771.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev696732.app730771.extra.OVERWRITE", false), intent.getBooleanExtra("com.mivorio.dev696732.app730771.extra.AUTOPLAY", false), (PendingIntent) intent.getParcelableExtra("com.mivorio.dev696732.app730771.extra.AUTOPLAY_INTENT"));
            return START_NOT_STICKY;

        } else if (action.equals("com.mivorio.dev696732.app730771.AudioCache.action.DELETE")) {
            delete(intent.getStringExtra("com.mivorio.dev696732.app730771.extra.FROM_URI"));
            return START_NOT_STICKY;
        }

        return START_NOT_STICKY;
    }
}
