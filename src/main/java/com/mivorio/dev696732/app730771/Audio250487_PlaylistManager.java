/*
 * Runs playlist work off the main thread: LOAD, EXPAND and SAVE intents reach onHandleIntent one
 * at a time on the IntentService worker, while a CANCEL intent is acted on at once in
 * onStartCommand on the main thread. Each step records a PlaylistStatus in the status field and,
 * through setStatus, in private shared preferences under STATUS, which the static isLoading,
 * isExpanding and isSaving helpers read from any component. Results go out as local broadcasts,
 * and EXPAND and SAVE work on the static currentPlaylist, so a LOAD normally comes first.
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

public class Audio250487_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives each service instance; getCurrentPlaylist and setCurrentPlaylist reach
   * it without a running service, and LOAD and EXPAND replace it.
   */
  private static Playlist currentPlaylist;
  /**
   * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
   * hence volatile; savePlaylist also replaces it, so a cancel then targets the saving loader.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Set only by a CANCEL intent and never cleared in this class, so it stays true for the rest of
   * this service instance.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Mirror of the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
   * broadcast read this field, not the shared preferences.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio250487_PlaylistManager()
  {
    super("Audio250487_PlaylistManager");
  }

  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.mivorio.dev696732.app730771.Audio250487.PlaylistManager.action.LOAD", null, context, Audio250487_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.FILENAME", fileName);
    // A maximum age of 0 turns off the staleness check in loadPlaylist.
    intent.putExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // The time is taken before loading, so age is measured from the moment the load began.
        long now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        if ((!this.loader.isCancelled()) && (!this.loader.isFailed()))
        {
          // Example with one day (86,400,000 ms): a playlist saved two days ago gives age
          // 172,800,000, above the limit, so the result is STALE and null; a timestamp later than
          // now gives a negative age and is also STALE.
          long age = now - this.loader.timestamp;
          // a positive maximum age rejects playlists saved too long ago or in the future
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = this.loader.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        // A cancelled load returns null without setting a status, so the caller's LOADING
        // remains; a failed one is ERROR_LOADING.
        if (this.loader.isFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        // FileNotFoundException is a subclass of IOException, so its catch must come first to give
        // NOT_FOUND rather than ERROR_LOADING.
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return playlist;
  }

  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev696732.app730771.Audio250487.PlaylistManager", MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        // commit blocks until the write finishes, so the stored status is in place before the
        // caller's next step runs.
        editor.commit();
      }
    }
  }

  /**
   * Sends the current status field, so callers set the status before calling this; a null file
   * name or playlist ID is left out of the intent.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev696732.app730771.Audio250487.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.STATUS", status.name());
    if (fileName != null)
      intent.putExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Returns UNKNOWN when no status was ever stored; a stored name must match a PlaylistStatus
   * constant, since valueOf throws IllegalArgumentException otherwise.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev696732.app730771.Audio250487.PlaylistManager", MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS")))
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  /**
   * Must stay equal to the name used by setStatus and readStatus, so other code opens the same
   * preferences.
   */
  public static String getPrefsName()
  {
    return "com.mivorio.dev696732.app730771.Audio250487.PlaylistManager";
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Created here because onCreate runs before any onHandleIntent call, and every broadcast in
    // this class goes through it.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader that is loading or saving is marked cancelled when the service is destroyed, except
    // while the status is SAVING, when it is not touched here.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isLoading()) || (this.loader.isSaving())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isAdding()) || (this.expander.isBuilding())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev696732.app730771.Audio250487.PlaylistManager.action.LOAD".equals(action))
      {
        // Set before loading so isLoading reports true to other components while the load runs.
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.FILENAME");
        // Without this extra the playlist may be at most one day old.
        long maxAgeMillis = intent.getLongExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        // A null or empty file name gives ERROR_LOADING and an error broadcast without creating a
        // loader.
        if ((fileName != null) && (!"".equals(fileName)))
        {
          Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
          // Cancellation is checked before the result, so a cancel arriving after the playlist was
          // built still yields CANCELLED_LOADING and no PLAYLIST_LOADED broadcast, though
          // loadPlaylist may already have set FRESH and called AudioService.onPlaylistLoaded.
          if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
            return;
          }
          if (playlist != null)
          {
            if (playlist != null)
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.mivorio.dev696732.app730771.Audio250487.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The static playlist is replaced before the broadcast, so a receiver that calls
              // getCurrentPlaylist gets the new one.
              currentPlaylist = playlist;
              broadcastIntent.putExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.FILENAME", fileName);
              broadcastIntent.putExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.broadcastManager.sendBroadcast(broadcastIntent);
            }
          }
          else
          {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev696732.app730771.Audio250487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
            // ERROR_LOADING, so receivers can tell why nothing loaded.
            broadcastIntent.putExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }
      }
      else if ("com.mivorio.dev696732.app730771.Audio250487.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion needs a playlist from an earlier LOAD or setCurrentPlaylist; if none is set,
        // the branch ends below with ERROR_EXPANDING and an error broadcast carrying no IDs.
        Playlist original = currentPlaylist;
        if (original != null)
        {
          String originalId = original.id;
          // Each of these four IDs must name a string-array resource, since getStringArray throws
          // Resources.NotFoundException for an ID with no resource, including the default 0.
          int filesResId = intent.getIntExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.FILENAME");
          // Saving happens only when the flag is true and the name is not empty; for example the
          // flag with a null name does not skip, and savePlaylist then reports ERROR_SAVING.
          boolean skipSave = ("".equals(fileName)) || (!intent.getBooleanExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
          Playlist expanded;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, original.id);
            expanded = null;
          }
          else if (original != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              this.expander = new Playlist.PlaylistBuilder(original.id, original.title);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistBuilder builder = this.expander;
                builder.description = original.description;
                builder.copyright = original.copyright;
                builder.author = original.author;
                builder.category = original.category;
                expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expanded = null;
              }
            }
            else
            {
              expanded = null;
            }
          }
          else
          {
            expanded = null;
          }
          // A cancel that reached the builder while it ran wins over its result, so even a built
          // playlist is dropped with CANCELLED_EXPANDING.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, originalId);
            return;
          }
          if (expanded != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // This receives the expanded playlist; currentPlaylist is replaced just below.
            AudioService.onPlaylistExpanded(expanded);
            if (expanded != null)
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.mivorio.dev696732.app730771.Audio250487.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expanded;
              broadcastIntent.putExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
              this.broadcastManager.sendBroadcast(broadcastIntent);
            }
            // Saving runs after the EXPANDED broadcast; savePlaylist then moves the status through
            // SAVING to SAVED or ERROR_SAVING.
            if (!skipSave)
            {
              savePlaylist(expanded, fileName);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, originalId);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      else if ("com.mivorio.dev696732.app730771.Audio250487.PlaylistManager.action.SAVE".equals(action))
      {
        // savePlaylist sets SAVING again for valid input; a null current playlist or a null or
        // empty file name goes straight to ERROR_SAVING with an error broadcast.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.FILENAME"));
        return;
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread before the intent is queued, so a cancel reaches a LOAD or EXPAND
    // already running on the worker instead of waiting behind it.
    if ((intent != null) && ("com.mivorio.dev696732.app730771.Audio250487.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    // The CANCEL intent is still queued; onHandleIntent matches none of its actions, so it does
    // nothing there.
    return super.onStartCommand(intent, flags, startId);
  }

  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev696732.app730771.Audio250487.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    // Reached for invalid arguments and after an IOException alike, since the successful path
    // returns early.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
}
