package com.mivorio.dev696732.app730771;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SKELETON: to be written for real
public class AudioService extends Service {
    public enum PlaybackState {
        Preparing,
        Stopped,
        Playing,
        Paused
    }

    public int startPosition;

    public static void onPlaylistLoaded(final Playlist playlist) {
    }

    public static void onPlaylistExpanded(final Playlist playlist) {
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    public PlaybackState getState() { return PlaybackState.Stopped; }
    public Playlist getPlaylist() { return null; }
    public void setPlaylist(final Playlist playlist) { }
    public void setAutoResume(final boolean autoResume) { }
    public String getPlayAction() { return "com.mivorio.dev696732.app730771.audio.action.PLAY"; }
    public String getPauseAction() { return "com.mivorio.dev696732.app730771.audio.action.PAUSE"; }
    public String getStopAction() { return "com.mivorio.dev696732.app730771.audio.action.STOP"; }
    public String getPreviousAction() { return "com.mivorio.dev696732.app730771.audio.action.PREVIOUS"; }
    public String getNextAction() { return "com.mivorio.dev696732.app730771.audio.action.NEXT"; }
    public boolean isPrepared() { return false; }
    public String getNowPlayingText() { return ""; }
    public AudioItem getCurrentItem() { return null; }
    public void seekTo(final int position) { }
    public int getCurrentPosition() { return -1; }
    public int getDuration() { return -1; }
    public boolean isPlaying() { return false; }
    public boolean isPaused() { return false; }
    public boolean isStopped() { return true; }
    public boolean isStreaming() { return false; }
    public Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
    public void setRepeatMode(final Playlist.RepeatMode mode) { }
    public Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
}
