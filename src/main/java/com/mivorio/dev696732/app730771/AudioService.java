/*
 * Plays audio as a started and bound service. Start intents carry PLAY, PAUSE, STOP, PREVIOUS and
 * NEXT, and bound pages call the public methods. Every change goes out as a local broadcast:
 * STATE_CHANGED, TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED or ERROR. play builds a
 * fresh MediaPlayer for each track and prepares it asynchronously; onPrepared starts it unless a
 * pause came first, and onCompletion asks the Playlist for the next track. A PLAY for a list the
 * service doesn't hold waits until onPlaylistLoaded, posted to the main thread, hands the list
 * over.
 */
package com.mivorio.dev696732.app730771;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player: plays the tracks of the playlist it is given with a MediaPlayer, advances through
 * the list by its repeat and shuffle modes, and tells the page of each change by local broadcasts.
 * Pages bind it through a LocalBinder and start it with the actions below.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState {
        Preparing,
        Stopped,
        Playing,
        Paused
    }

    private static final String PREFIX = "com.mivorio.dev696732.app730771.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    /** The running service, which the playlist managers' hooks reach; null when there is none. */
    private static volatile AudioService instance;

    /** Where the next track that is prepared starts, in milliseconds; it applies once. */
    public int startPosition;
    /**
     * The static hooks post to this main-thread handler, so their changes run on the thread where
     * the player's callbacks run.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;
    private MediaPlayer player;
    /**
     * True only from onPrepared until the next release; every call that needs a prepared player
     * checks it first.
     */
    private boolean prepared;
    /**
     * setState copies this into the current list's playerState.
     */
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * Kept from the last PLAY that carried a player type and sent with every state broadcast.
     */
    private int playerType;
    /** Playback paused for a short loss of audio focus goes on when the focus comes back. */
    private boolean autoResume;
    /** A PLAY that waits for its list to be loaded: the list's id and the track. */
    private String pendingPlaylistId;
    /**
     * -1 means the list's first or current track, as in play.
     */
    private int pendingTrackIndex = -1;
    /** The id of a list that was expanded; the next list of that id keeps the playing track. */
    private volatile String expandedPlaylistId;

    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(final int focusChange) {
            // When focus comes back, playback resumes only if a temporary loss paused it; the flag
            // is cleared either way.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                if (autoResume && (state == PlaybackState.Paused)) {
                    resume();
                }
                autoResume = false;
            } else if (state == PlaybackState.Playing) {
                pause();
                autoResume = focusChange != AudioManager.AUDIOFOCUS_LOSS;
            }
        }
    };

    /**
     * Called by a playlist manager's worker with each list it loads: a PLAY waiting for that list
     * plays now.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // Read once into a local, so the check and the post use the same instance.
        final AudioService service = instance;
        if ((service != null) && (playlist != null)) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Lists other than the awaited one are ignored, and clearing pendingPlaylistId
                    // makes a second delivery of the same list do nothing.
                    if ((playlist.id != null) && playlist.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(playlist);
                        service.play(service.pendingTrackIndex);
                    }
                }
            });
        }
    }

    /**
     * Called by a playlist manager's worker with an expanded list, before it is handed out: it
     * replaces the list of the same id that this service plays, with that list's modes, and the
     * playing track keeps its place in it.
     */
    public static void onPlaylistExpanded(final Playlist playlist) {
        final AudioService service = instance;
        if ((service != null) && (playlist != null)) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only the list that is playing, by Playlist.isSame, is replaced, and its
                    // repeat and shuffle choices carry over to the new list.
                    if (playlist.isSame(service.playlist)) {
                        playlist.repeatMode = service.playlist.repeatMode;
                        playlist.shuffleMode = service.playlist.shuffleMode;
                        // Recorded before setPlaylist, so that setPlaylist recognises this list as
                        // the expansion and carries the playing track's index over.
                        service.expandedPlaylistId = playlist.id;
                        service.setPlaylist(playlist);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        // From here on, the static hooks reach this service.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared only while it still points here, so a newer instance set in the meantime is
        // kept.
        if (instance == this) {
            instance = null;
        }
        releasePlayer();
        audioManager.abandonAudioFocus(focusListener);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind gets a new binder that wraps this service, so the page can call its methods
        // directly.
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent matches no action and only reaches the return.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // A PLAY without this extra keeps the previous player type.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // No list id, or the id of the list already held, plays at once; any other list needs
            // its load intent, and a request without one is dropped.
            if ((playlistId == null) || ((playlist != null) && playlistId.equals(playlist.id))) {
                play(index);
            } else if (loadIntent != null) {
                // Another list: have it loaded and play once onPlaylistLoaded hands it over
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                // The title shows at once while the list is still loading.
                String title = intent.getStringExtra(EXTRA_TITLE);
                if (title != null) {
                    setNowPlayingText(title);
                }
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A load intent that was cancelled ends the wait, so a later delivery of that
                    // list doesn't start playback.
                    pendingPlaylistId = null;
                }
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // The track changes only when the list reports that its index moved.
            if ((playlist != null) && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if ((playlist != null) && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // The system does not restart the service after killing it, so playback continues only on
        // a new command.
        return START_NOT_STICKY;
    }

    /**
     * Plays a track of the list; -1 is the list's first track in its order, or its current one.
     * The track that is paused resumes, and the one that plays goes on.
     */
    private void play(final int index) {
        if (playlist == null) {
            return;
        }
        // For example, play(3) jumps to index 3; play(-1) lets next pick the first track in the
        // list's order when none is current, and otherwise keeps the current track.
        if (index != -1) {
            playlist.setCurrentIndex(index);
        } else if (playlist.getCurrentIndex() == -1) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
        }
        AudioItem item = playlist.getCurrentItem();
        // With no item, nothing plays and the player is left as it was.
        if (item == null) {
            return;
        }
        // Asking again for the track that plays or prepares does nothing, and asking for the
        // paused one resumes it, so a repeated PLAY doesn't restart the track.
        if (item.isSame(currentItem) && (state != PlaybackState.Stopped)) {
            if (state == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        // The old player is released before the new one is made, so the service holds only one
        // MediaPlayer at a time.
        releasePlayer();
        currentItem = item;
        // A track with no title shows its URI.
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        // Sent before preparation, so the page learns of the new track even if it then fails.
        Intent trackIntent = new Intent(PREFIX + "broadcast.TRACK_CHANGED");
        trackIntent.putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        send(trackIntent);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // Asset URIs are relative to the list's audio folder: folder "audio" and uri "a.mp3"
            // open "audio/a.mp3", and an empty folder opens the URI as it is.
            if (item.isAsset()) {
                String folder = playlist.audioFolder;
                AssetFileDescriptor afd = getAssets().openFd((folder != null) && (folder.length() > 0) ? folder + "/" + item.uri : item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor may be closed as soon as setDataSource has returned.
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // prepareAsync returns at once, and onPrepared or onError follows later on the main
            // looper.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any setup failure, from a missing asset to a URI the player rejects, ends like a
            // playback error and never reaches Preparing.
            fail();
            return;
        }
        // Reached only when setup worked; fail has already set Stopped in the other case.
        setState(PlaybackState.Preparing);
    }

    private void resume() {
        // Before onPrepared there is nothing to start, so Preparing is set and onPrepared starts
        // the track when it arrives.
        if (prepared) {
            audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            player.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Preparing);
        }
    }

    private void pause() {
        // The player is paused only while it plays; a pause during preparation just records
        // Paused, which onPrepared then honours.
        if (state == PlaybackState.Playing) {
            player.pause();
        }
        // A stopped player stays Stopped, and Paused is not broadcast a second time.
        if ((state == PlaybackState.Playing) || (state == PlaybackState.Preparing)) {
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        autoResume = false;
        audioManager.abandonAudioFocus(focusListener);
        setState(PlaybackState.Stopped);
        // stopSelf ends the service only once no page is bound to it; while a page stays bound,
        // the service lives on in the Stopped state.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even when there was no player, so the getters that need a prepared player return
        // -1 after any release.
        prepared = false;
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        prepared = true;
        // For example, a startPosition of 30000 starts the track at 30 seconds; it is then
        // cleared, so the next track starts at 0.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        // A pause while preparing keeps the track paused
        if (state == PlaybackState.Preparing) {
            resume();
        }
    }

    /** The next track of the list by its modes, or a stop past its end. */
    @Override
    public void onCompletion(final MediaPlayer mp) {
        if ((playlist != null) && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            // Cleared so that if the list picks the same track again, it restarts instead of being
            // taken as already playing.
            currentItem = null;
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // after it.
        return true;
    }

    /** The current track can't be played: the player stops, and then the page is told, so its error stays shown. */
    private void fail() {
        stop();
        Intent intent = new Intent(PREFIX + "broadcast.ERROR");
        // The message names the track by the now-playing text, which is its title or URI, or the
        // title of a list still loading.
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.error_playing_track, nowPlayingText));
        send(intent);
    }

    private void setState(final PlaybackState newState) {
        state = newState;
        // Copied into the current list whenever there is one.
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        send(intent);
    }

    private void setNowPlayingText(final String text) {
        nowPlayingText = text;
        Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text);
        send(intent);
    }

    private void send(final Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's intent filter must list that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Holds the list to play. The expansion of the list that plays takes the playing track's
     * place and the player's state.
     */
    public void setPlaylist(final Playlist newPlaylist) {
        // Applies only when another list object with the same identity arrives whose id
        // onPlaylistExpanded recorded; any other list simply replaces the old one.
        if ((newPlaylist != playlist) && (newPlaylist != null) && newPlaylist.isSame(playlist)
                && newPlaylist.id.equals(expandedPlaylistId)) {
            // Cleared so that only the first list of that id after an expansion is treated this
            // way.
            expandedPlaylistId = null;
            if (state != PlaybackState.Stopped) {
                // The playing track is found in the new list by indexOf, so its place and the
                // player's state carry over; a stopped player leaves the new list's index and
                // state as they were.
                newPlaylist.setCurrentIndex(newPlaylist.indexOf(currentItem));
                newPlaylist.playerState = state;
            }
        }
        playlist = newPlaylist;
    }

    public void setAutoResume(final boolean autoResume) {
        this.autoResume = autoResume;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Moves the playing or paused track to a position, in milliseconds. */
    public void seekTo(final int position) {
        // Ignored before preparation, and POSITION_CHANGED is broadcast only when the player
        // actually moved.
        if (prepared) {
            player.seekTo(position);
            Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
            send(intent);
        }
    }

    /** @return the position in milliseconds, or -1 when no track is prepared */
    public int getCurrentPosition() {
        // Also -1 while a track is still preparing.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** @return the length in milliseconds, or -1 when no track is prepared */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True when the track is played from its URL, a remote file or a live stream. */
    public boolean isStreaming() {
        return (currentItem != null) && currentItem.hasUrl();
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(final Playlist.RepeatMode mode) {
        // The modes are stored on the list, so with no list this does nothing and getRepeatMode
        // reports OFF.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // With no list, SEQUENTIAL is reported.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
