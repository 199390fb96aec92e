/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome through local broadcasts. Each step moves a status through setStatus, which
 * keeps it in a field and persists its name to private shared preferences, so the static
 * isLoading, isExpanding and isSavingOrExpanding helpers can read it from any context without a
 * running instance. The last loaded or expanded playlist is held in a static field shared across
 * instances, and expansion and saving act on it, so a load or setCurrentPlaylist must come first.
 * Cancel requests are caught in onStartCommand, which flags the active loader and builder before
 * the queued intent reaches the worker.
 */
package com.mivorio.dev696732.app730771;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio250600_PlaylistManager extends IntentService {
    private static final String PACKAGE_RES_PREFIX = "com.mivorio.dev696732.app730771.Audio250600.";
    private static final String PACKAGE_PREFIX = Audio250600_PlaylistManager.PACKAGE_RES_PREFIX + "PlaylistManager.";
    private static final String PREFS_NAME = PACKAGE_RES_PREFIX + "PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";
    private static final String PREFS_DEFAULT_STATUS = "UNKNOWN"; // must match string representation of PlaylistStatus enum's UNKNOWN constant

    private static final String ACTION_LOAD = PACKAGE_RES_PREFIX + "PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE_RES_PREFIX + "PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE_RES_PREFIX + "PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE_RES_PREFIX + "PlaylistManager.action.CANCEL";

    private static final String BROADCAST_ERROR = PACKAGE_RES_PREFIX + "PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_RES_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_RES_PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_RES_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_RES_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Extra keys serve both directions: incoming intents carry the filename, age limit, resource
     * ids and save flag, while outgoing broadcasts reuse the filename, playlist id and status
     * keys.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev696732.app730771.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev696732.app730771.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev696732.app730771.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev696732.app730771.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev696732.app730771.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev696732.app730771.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev696732.app730771.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev696732.app730771.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev696732.app730771.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile; it
     * mirrors the value persisted under PREFS_KEY_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds whichever loader ran last, for a load or a save, so that onStartCommand and onDestroy
     * can mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistBuilder expander;

    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by onStartCommand on a cancel request; the load and expand branches read it after
     * their work returns or before they start building.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives a single service instance and is seen by the static getter
     * and setter.
     */
    private static Playlist currentPlaylist;

    public Audio250600_PlaylistManager() {
        super("Audio250600_PlaylistManager");
    }

    /**
     * Create an intent that loads the given playlist file.
     * @param context the context used to address this service
     * @param filename the name of the playlist file to load
     * @return the load intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio250600_PlaylistManager.ACTION_LOAD, null, context, Audio250600_PlaylistManager.class);
        // The explicit 0 matters because onHandleIntent falls back to one day when this extra is
        // missing, and loadPlaylist applies no limit only for values of 0 or less.
        intent.putExtra(Audio250600_PlaylistManager.EXTRA_FILENAME, filename);
        // no age limit
        intent.putExtra(Audio250600_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }
    /**
     * read the playlist file and build a Playlist from it
     * @param filename the name of the playlist file to load
     * @param maxAge the maximum accepted age of the file in milliseconds, or 0 for no limit
     * @return a Playlist object, or null if the playlist could not be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist loaded = null;

        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // The clock is read before the file is loaded, so the time spent reading does not
                // count toward the file's age.
                long now = System.currentTimeMillis();

                // Load state is reported through the loader itself; the following checks consult
                // isFailed and isCancelled rather than the return path.
                storage.load(this, filename);

                // A file that could not be read is ERROR_LOADING. A cancelled load returns null
                // without changing the status; the caller tells it apart by checking the loader.
                if (storage.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (storage.isCancelled() || storage.isFailed()) {
                    return loaded;
                }
                // Data age in milliseconds
                long ageInMillis = now - storage.timestamp;
                // Example: with maxAge 86,400,000 and a file stamped 90,000,000 ms before now, the
                // age exceeds the limit and the result is STALE; a stamp in the future gives a
                // negative age and is also STALE.
                if (maxAge > 0) {
                    if ((ageInMillis < 0) || (ageInMillis > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return loaded;
                    }
                }

                // Load it
                loaded = storage.createPlaylist(this);
                // FRESH is persisted before AudioService is told, so anything that reads the
                // status during that call already sees a usable playlist.
                setStatus(PlaylistStatus.FRESH);
                // Let the AudioService know about the loaded playlist
                AudioService.onPlaylistLoaded(loaded);
            }
            catch (FileNotFoundException fnfHandled) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioeHandled) {
                ioeHandled.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Every failure path returns null, so onHandleIntent tells the causes apart by the status
        // set here and by the loader's cancelled state.
        return loaded;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise the stored text comes from
     * setStatus via name(), so valueOf maps it back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus current = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, ContextWrapper.MODE_PRIVATE);

        if ((prefs != null)
                && prefs.contains(PREFS_KEY_STATUS)) {
            current = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PREFS_DEFAULT_STATUS));
        }
        return current;
    }

    /**
     * Evaluates to the resource prefix followed by "PlaylistManager.".
     */
    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    /**
     * Lets other code seed the playlist that a later EXPAND or SAVE will act on, without going
     * through a load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio250600_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * save the playlist to the given file
     * @param playlist the playlist to save
     * @param filename the name of the file to write
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // A null or empty filename fails at once; broadcastError then omits the filename extra
        // when it is null.
        if ((playlist == null)
                || (filename == null)
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            // Set again here because the expand path arrives from EXPANDED, and onDestroy skips
            // cancelling the loader while the status is SAVING.
            setStatus(PlaylistStatus.SAVING);
            // Replacing storage with a loader wrapping this playlist makes a cancel request target
            // the save rather than an earlier load.
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage != null) {
                try {
                    storage.save(this, filename);
                    // SAVED is persisted before the broadcast, so receivers that query the status
                    // see the final value.
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                }
                catch (IOException ioeHandled) {
                    ioeHandled.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field is updated first because broadcastError and the not-loaded broadcast read it right
     * after this call; commit writes synchronously, so the stored status is on disk before any
     * broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, ContextWrapper.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String statusText = status.name();
                editor.putString(PREFS_KEY_STATUS, statusText);
                editor.commit();
            }
        }
    }

    /**
     * The status extra is taken from the field, so callers set the failure status before calling;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so it works from any context even when the service is not
     * running.
     */
    static boolean isExpanding(ContextWrapper cw) {
        boolean expanding = false;

        PlaylistStatus status = Audio250600_PlaylistManager.readStatus(cw);
        if (status == PlaylistStatus.EXPANDING) {
            expanding = true;
        }

        return expanding;
    }

    /**
     * EXPANDING counts as loading as well, so callers treat an expansion like a load in progress.
     */
    static boolean isLoading(ContextWrapper cw) {
        boolean loading = false;

        PlaylistStatus status = Audio250600_PlaylistManager.readStatus(cw);
        if ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING)) {
            loading = true;
        }

        return loading;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        boolean busy = false;

        PlaylistStatus status = Audio250600_PlaylistManager.readStatus(cw);
        if ((status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING)) {
            busy = true;
        }

        return busy;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this manager, so it must be set here before
        // any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any loading or expansion still in progress, unless a save is running
        if ((status != PlaylistStatus.SAVING)
                && (storage != null)
                && (storage.isLoading() || storage.isSaving())) {
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Unlike the loader, the builder is cancelled whatever the current status is.
        if ((expander != null)
                && (expander.isAdding() || expander.isBuilding())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, handling queued intents one at a time in
        // arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing age extra means one day, 86,400,000 ms; createLoadIntent sends 0 to
                // turn the limit off.
                final long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if ((filename == null)
                        || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist loaded = null;

                    loaded = loadPlaylist(filename, maxAgeMillisec);
                    // A cancelled load comes back as null with the status unchanged, so the
                    // cancelled state is checked first and turned into CANCELLED_LOADING; a
                    // builder cancelled earlier also counts.
                    if (cancelled
                            || ((storage != null) && storage.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (loaded != null) {
                            if (loaded != null) {
                                Intent statusIntent = new Intent();
                                statusIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast goes out,
                                // so receivers calling getCurrentPlaylist get the new one.
                                currentPlaylist = loaded;
                                statusIntent.putExtra(EXTRA_FILENAME, filename);
                                statusIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);

                                broadcastManager.sendBroadcast(statusIntent);
                            }
                        }
                        else {
                            // Reached when loading returned null without cancellation; the status
                            // extra then holds the cause set in loadPlaylist, such as NOT_FOUND,
                            // STALE or ERROR_LOADING.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                String originalId = null;
                // Takes a local snapshot of the static playlist so the whole expansion works on
                // one instance.
                final Playlist original = currentPlaylist;
                Playlist expanded = null;

                if (original != null) {
                    originalId = original.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;

                    // The save flag is read only when the filename is not the empty string; a null
                    // filename passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                    } else {
                        if (original != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistBuilder(original.id, original.title);

                                if (expander != null) {
                                    String[] audioFiles = resources.getStringArray(filesResId);
                                    String[] audioTitles = resources.getStringArray(titlesResId);
                                    String[] audioDescriptions = resources.getStringArray(descriptionsResId);
                                    String[] audioTypes = resources.getStringArray(trackTypesResId);

                                    expander.description = original.description;
                                    expander.copyright = original.copyright;
                                    expander.author = original.author;
                                    expander.category = original.category;

                                    expanded = expander.addTracks(audioFiles, audioTitles, audioDescriptions, audioTypes).build();
                                }
                            }
                        }
                    }
                    // Cancellation is checked after the build, so a cancel that arrives during
                    // building reports CANCELLED_EXPANDING even when a playlist came back.
                    if ((expander != null)
                            && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalId);
                    } else {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService learns of the expanded playlist before the static
                            // playlist is replaced and the expanded broadcast is sent.
                            AudioService.onPlaylistExpanded(expanded);

                            if (expanded != null) {
                                Intent statusIntent = new Intent();
                                statusIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expanded;
                                statusIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                                broadcastManager.sendBroadcast(statusIntent);
                            }

                            // Saving writes to the filename from the intent and moves the status
                            // from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expanded, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, originalId);
                        }
                    }
                }
                else {
                    // Without a current playlist there is nothing to expand, so the error
                    // broadcast carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again on success or replaces it with ERROR_SAVING if
                // the playlist or filename is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here. See service's onStartCommand
            }

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches
        // work already running on the worker; the cancel intent is still passed on and later
        // reaches the empty ACTION_CANCEL branch.
        if ((intent != null)
                && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (storage != null) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
