/*
 * Runs playlist requests one at a time on an IntentService worker thread: LOAD reads a playlist
 * file, EXPAND builds a new playlist from the current one plus tracks from string-array resources,
 * and SAVE writes the current playlist to a file. The static currentPlaylist is what EXPAND and
 * SAVE act on, so a successful LOAD or a call to setCurrentPlaylist must come first. Progress is
 * reported two ways: a status value persisted in private SharedPreferences, which the static
 * getters read, and local broadcasts after each outcome. CANCEL is handled in onStartCommand on
 * the main thread, which flags the loader and builder held in volatile fields so the running
 * request can stop.
 */
package com.mivorio.dev696732.app730771;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio250533_PlaylistManager extends IntentService {
	/**
	 * Set by CANCEL on the main thread and read by the worker thread, hence volatile; it is only
	 * ever set, never cleared, within one service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Assigned on the worker thread but read and flagged from onDestroy and onStartCommand on the
	 * main thread, so it is volatile; it holds the last load or save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and the
	 * PLAYLIST_NOT_LOADED broadcast read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives a single service instance and can be read or replaced
	 * through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	
	/**
	 * The max age of 0 makes loadPlaylist accept a file of any age; an intent without this extra
	 * gets a default of one day in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent result = new Intent("com.mivorio.dev696732.app730771.Audio250533.PlaylistManager.action.LOAD", null, context, Audio250533_PlaylistManager.class);
		result.putExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.FILENAME", fileName);
		result.putExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return result;
	}
	
	/**
	 * Reads the status persisted by setStatus, so callers can query it without binding to the
	 * service; it is UNKNOWN until a status has been written.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev696732.app730771.Audio250533.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	/**
	 * Every action and broadcast string used here begins with this prefix, followed by "action."
	 * or "broadcast.".
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev696732.app730771.Audio250533.PlaylistManager.";
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Returns null when the file is missing, unreadable, cancelled, failed or too old. On a quiet
	 * cancel the status stays at whatever the caller set, LOADING here; a failure is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading starts, so the age is measured from when the
				// request began, not from when reading finished.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					// A max age of 0 or less accepts any file; otherwise the age must lie between
					// 0 and the limit. For example, with a one-day limit of 86,400,000 ms, a file
					// stamped two hours earlier is FRESH. A timestamp later than now gives a
					// negative age and is STALE.
					if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the loaded playlist before the result returns
						// to onHandleIntent and before currentPlaylist is replaced.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Requires a non-null playlist and a non-empty file name; otherwise it sets ERROR_SAVING and
	 * sends an error broadcast. On success it sends PLAYLIST_SAVED carrying the file name.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
			// SAVING is set before the loader is replaced, so onDestroy, which checks this status,
			// leaves a save in progress running.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev696732.app730771.Audio250533.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * commit writes the preference synchronously, so the static status getters see the new value
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev696732.app730771.Audio250533.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra comes from the status field, so callers set the error status first. The id
	 * extra is used for expand errors, and the file name for load and save errors.
	 */
	private void broadcastError(String fileName, String id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev696732.app730771.Audio250533.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			broadcastIntent.putExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.FILENAME", fileName);
		}
		if (id != null) {
			broadcastIntent.putExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	public Audio250533_PlaylistManager() {
		super("Audio250533_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here, before any intent is handled, because every outcome branch sends through
		// it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running save is left alone; a load, or the builder of an expand, is flagged as
		// cancelled so it can stop when the service shuts down.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isLoading() || loader.isSaving()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isAdding() || expander.isBuilding()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev696732.app730771.Audio250533.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is persisted first, so isLoadingOrExpanding is true for the whole
				// request, including the file name check.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.FILENAME");
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if ((fileName == null) || ("".equals(fileName))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist newPlaylist = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation is checked after loading returns, so a cancelled request
					// reports CANCELLED_LOADING and discards any result.
					if (cancelled 
							|| ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (newPlaylist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev696732.app730771.Audio250533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.FILENAME", fileName);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev696732.app730771.Audio250533.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on a successful load, and before
							// the broadcast is sent, so receivers calling getCurrentPlaylist see
							// the new playlist.
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.FILENAME", fileName);
							broadcastIntent.putExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if ("com.mivorio.dev696732.app730771.Audio250533.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist oldPlaylist = currentPlaylist;
				// There is nothing to expand until a playlist has been loaded or set.
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String oldId = oldPlaylist.id;
					// Each of the four ids is passed to getStringArray below, so the intent must
					// name a string-array resource in each of these extras.
					final int filesId = intent.getIntExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesId = intent.getIntExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsId = intent.getIntExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesId = intent.getIntExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.FILENAME");
					// Saving happens only when the SAVE_AFTER_EXPANDING flag is true and the file
					// name is not empty. A missing (null) name passes this check, and savePlaylist
					// then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (("".equals(fileName)) == false
							&& intent.getBooleanExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist newPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldId);
					} else if (oldPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The new playlist keeps the old id and title and copies its description,
							// copyright, author and category.
							expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(descriptionsId);
								String[] trackTypes = resources.getStringArray(trackTypesId);
								expander.description = oldPlaylist.description;
								expander.copyright = oldPlaylist.copyright;
								expander.author = oldPlaylist.author;
								expander.category = oldPlaylist.category;
								newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The builder's cancel flag is checked before the result, so a cancelled build
					// is reported as CANCELLED_EXPANDING even if build returned a playlist.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldId);
					} else if (newPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service is told with the new playlist before currentPlaylist
						// is replaced.
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev696732.app730771.Audio250533.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, moving the status on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, fileName);
						}
					}
				}
			} else if ("com.mivorio.dev696732.app730771.Audio250533.PlaylistManager.action.SAVE".equals(action)) {
				// This saves currentPlaylist; if none is set, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, fileName);
			} else if ("com.mivorio.dev696732.app730771.Audio250533.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * This lets a caller supply the playlist that EXPAND and SAVE act on without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

	/**
	 * This runs on the main thread before the intent is queued, so CANCEL can flag a request that
	 * is already running on the worker thread. The CANCEL intent is still queued by super, and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev696732.app730771.Audio250533.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
