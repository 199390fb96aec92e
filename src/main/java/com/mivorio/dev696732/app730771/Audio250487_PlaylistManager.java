package com.mivorio.dev696732.app730771;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is handled
 * in onStartCommand on the main thread, so it can stop the running job. Status is kept in
 * SharedPreferences so other components can read it with readStatus.
 */
public class Audio250487_PlaylistManager extends IntentService
{
  private static Playlist currentPlaylist;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio250487_PlaylistManager()
  {
    super("Audio250487_PlaylistManager");
  }

  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.mivorio.dev696732.app730771.Audio250487.PlaylistManager.action.LOAD", null, paramContext, Audio250487_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.FILENAME", paramString);
    // A maximum age of 0 turns off the staleness check. An intent without this extra falls back to
    // 86400000 ms, which is one day.
    localIntent.putExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    // The loader is stored in the field before loading, so onStartCommand and onDestroy can cancel
    // it while it runs.
    this.loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader localLoader = this.loader;
    Playlist localPlaylist1 = null;
    if (localLoader != null)
    {
      PlaylistStatus localPlaylistStatus;
      try
      {
        // The time is taken before load, so the load's own duration does not count toward the age.
        // For example, with a maximum age of 86400000 and a playlist saved 90000000 ms earlier,
        // the result is STALE and null.
        long l1 = System.currentTimeMillis();
        this.loader.load(this, paramString);
        if ((!this.loader.isCancelled()) && (!this.loader.isFailed()))
        {
          long l2 = l1 - this.loader.timestamp;
          // a positive maximum age rejects playlists saved too long ago or in the future
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          localPlaylist1 = this.loader.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(localPlaylist1);
          return localPlaylist1;
        }
        // A cancelled load returns null without setting a status, so the caller's LOADING
        // remains; a failed one is ERROR_LOADING.
        if (this.loader.isFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        return localPlaylist1;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localPlaylistStatus);
    }
    return localPlaylist1;
  }

  /**
   * commit writes synchronously, so readStatus in another component sees the new value at once.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.mivorio.dev696732.app730771.Audio250487.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }

  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev696732.app730771.Audio250487.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    // Every error broadcast carries the current status name. Null filename or id extras are left
    // out.
    localIntent.putExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.STATUS", status.name());
    if (paramString1 != null)
      localIntent.putExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.FILENAME", paramString1);
    if (paramString2 != null)
      localIntent.putExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }

  static boolean isLoading(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    // EXPANDING counts as both loading and saving, because an expand may be followed by a save.
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.mivorio.dev696732.app730771.Audio250487.PlaylistManager", 0);
    // valueOf throws if the stored name is no longer an enum constant, so renaming a constant
    // breaks values already stored.
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return localPlaylistStatus;
  }

  public static String getPrefsName()
  {
    return "com.mivorio.dev696732.app730771.Audio250487.PlaylistManager";
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader that is saving is not cancelled, so destroying the service does not cut off a
    // write.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isLoading()) || (this.loader.isSaving())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isAdding()) || (this.expander.isBuilding())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str1 = paramIntent.getAction();
      if ("com.mivorio.dev696732.app730771.Audio250487.PlaylistManager.action.LOAD".equals(str1))
      {
        // LOADING is set first, so a null or empty filename moves straight from LOADING to
        // ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);
        String str9 = paramIntent.getStringExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.FILENAME");
        long l = paramIntent.getLongExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((str9 != null) && (!"".equals(str9)))
        {
          Playlist localPlaylist = loadPlaylist(str9, l);
          // Cancellation is checked before the result, so a cancelled load reports
          // CANCELLED_LOADING even if a playlist came back.
          if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(str9, null);
            return;
          }
          if (localPlaylist != null)
          {
            if (localPlaylist != null)
            {
              Intent localIntent5 = new Intent();
              localIntent5.setAction("com.mivorio.dev696732.app730771.Audio250487.PlaylistManager.broadcast.PLAYLIST_LOADED");
              localIntent5.addCategory("android.intent.category.DEFAULT");
              // currentPlaylist is replaced only when the load succeeds.
              currentPlaylist = localPlaylist;
              localIntent5.putExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.FILENAME", str9);
              localIntent5.putExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
              this.broadcastManager.sendBroadcast(localIntent5);
            }
          }
          else
          {
            Intent localIntent4 = new Intent();
            localIntent4.setAction("com.mivorio.dev696732.app730771.Audio250487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localIntent4.addCategory("android.intent.category.DEFAULT");
            localIntent4.putExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.STATUS", status.name());
            localIntent4.putExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.FILENAME", str9);
            this.broadcastManager.sendBroadcast(localIntent4);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(str9, null);
          return;
        }
      }
      else if ("com.mivorio.dev696732.app730771.Audio250487.PlaylistManager.action.EXPAND".equals(str1))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist localPlaylist1 = currentPlaylist;
        if (localPlaylist1 != null)
        {
          String str2 = localPlaylist1.id;
          // A missing resource id defaults to 0, and getStringArray then throws
          // Resources.NotFoundException.
          int i = paramIntent.getIntExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.FILES_RES_ID", 0);
          int j = paramIntent.getIntExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.TITLES_RES_ID", 0);
          int k = paramIntent.getIntExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int m = paramIntent.getIntExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String str3 = paramIntent.getStringExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.FILENAME");
          // True means no save: the filename is empty or the save flag is not set. A null filename
          // with the flag set still attempts a save, which ends in ERROR_SAVING.
          boolean bool = ("".equals(str3)) || (!paramIntent.getBooleanExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
          Playlist localPlaylist2;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localPlaylist1.id);
            localPlaylist2 = null;
          }
          else if (localPlaylist1 != null)
          {
            Resources localResources = getResources();
            if (localResources != null)
            {
              this.expander = new Playlist.PlaylistBuilder(localPlaylist1.id, localPlaylist1.title);
              if (this.expander != null)
              {
                String[] arrayOfString3 = localResources.getStringArray(i);
                String[] arrayOfString2 = localResources.getStringArray(j);
                String[] arrayOfString1 = localResources.getStringArray(k);
                String[] arrayOfString = localResources.getStringArray(m);
                Playlist.PlaylistBuilder localPlaylistBuilder = this.expander;
                // Playlist metadata is copied from the current playlist. The tracks come from four
                // parallel string arrays.
                localPlaylistBuilder.description = localPlaylist1.description;
                localPlaylistBuilder.copyright = localPlaylist1.copyright;
                localPlaylistBuilder.author = localPlaylist1.author;
                localPlaylistBuilder.category = localPlaylist1.category;
                localPlaylist2 = localPlaylistBuilder.addTracks(arrayOfString3, arrayOfString2, arrayOfString1, arrayOfString).build();
              }
              else
              {
                localPlaylist2 = null;
              }
            }
            else
            {
              localPlaylist2 = null;
            }
          }
          else
          {
            localPlaylist2 = null;
          }
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, str2);
            return;
          }
          if (localPlaylist2 != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // This receives the expanded playlist; currentPlaylist is replaced just below.
            AudioService.onPlaylistExpanded(localPlaylist2);
            if (localPlaylist2 != null)
            {
              Intent localIntent2 = new Intent();
              localIntent2.setAction("com.mivorio.dev696732.app730771.Audio250487.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              localIntent2.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = localPlaylist2;
              localIntent2.putExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
              this.broadcastManager.sendBroadcast(localIntent2);
            }
            if (!bool)
            {
              // savePlaylist changes the status from EXPANDED to SAVING and then to SAVED or
              // ERROR_SAVING.
              savePlaylist(localPlaylist2, str3);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, str2);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      else if ("com.mivorio.dev696732.app730771.Audio250487.PlaylistManager.action.SAVE".equals(str1))
      {
        setStatus(PlaylistStatus.SAVING);
        // A null currentPlaylist or a null or empty filename ends in ERROR_SAVING.
        savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.FILENAME"));
        return;
      }
    }
  }

  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // This runs before the intent is queued, so it can reach a job already running on the worker.
    // The CANCEL intent is still queued, and onHandleIntent has no branch for it.
    if ((paramIntent != null) && ("com.mivorio.dev696732.app730771.Audio250487.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }

  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      // The new loader replaces the field. Because the status is already SAVING, onDestroy leaves
      // this save running.
      this.loader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.loader == null)
        return;
      try
      {
        if (false)
          throw (IOException) null;
        this.loader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev696732.app730771.Audio250487.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.mivorio.dev696732.app730771.PlaylistManager.extra.FILENAME", paramString);
        this.broadcastManager.sendBroadcast(localIntent);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }
}
