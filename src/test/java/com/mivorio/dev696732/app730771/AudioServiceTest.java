/*
 * Robolectric tests that drive AudioService, alone or through the Audio250600 page, with a shadow
 * MediaPlayer whose timing follows the main looper's clock. The helpers read the page's views,
 * move the clock and build playlists from packaged file names. They also send the service its
 * actions with a track index and record the extras of its local broadcasts. The tests cover the
 * play bar following taps, shuffle and repeat surviving a restart, sharing, advancing by repeat
 * mode, seeking, playback errors, and playing a list the service does not hold yet.
 */
package com.mivorio.dev696732.app730771;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of the service's action, extra and broadcast names.
     */
    private static final String P = "com.mivorio.dev696732.app730771.";
    /**
     * Playlist id shared by the page and by the lists the tests save for it.
     */
    private static final String PAGE_LIST = "Audio250600/playlist_730771_696732_250600";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void decoder() {
        // Every track decodes as 2.5 s of sound, ready at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2500, 0));
    }

    private static String text(final Audio250600 page, final int id) {
        return ((TextView)page.findViewById(id)).getText().toString();
    }

    private static boolean shown(final Audio250600 page, final int id) {
        return page.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void advance(final long millis) {
        // Runs the main looper's tasks that fall due within the given time, so player progress,
        // completions and scheduled errors fire as the clock passes them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void tappedRowPlaysAndTheBarFollowsIt() throws Exception {
        Host host = new Host();
        Audio250600 page = Robolectric.buildActivity(Audio250600.class).setup().get();
        AudioService service = host.service(AudioService.class);
        RecyclerView rows = page.findViewById(R.id.recycler);
        host.await(() -> service.getPlaylist() != null);
        advance(100);  // a frame, so the rows are laid out
        // Row 0 is tone_a.wav, shown as Tone A.
        rows.getChildAt(0).performClick();
        host.await(service::isPlaying);
        assertEquals("tone_a.wav", service.getCurrentItem().uri);
        assertEquals("Tone A", text(page, R.id.track_title));
        // 2500 ms of sound shows as 0:02 because partial seconds are dropped; after 1.1 s of play
        // the elapsed time reads 0:01.
        assertEquals("0:02", text(page, R.id.time_total));
        advance(1100);
        assertEquals("0:01", text(page, R.id.time_current));
        page.findViewById(R.id.pause).performClick();
        host.await(service::isPaused);
        assertTrue(shown(page, R.id.play) && !shown(page, R.id.pause));
        page.findViewById(R.id.play).performClick();
        host.await(service::isPlaying);
        assertTrue(shown(page, R.id.pause) && !shown(page, R.id.play));
        // Next from the first track reaches Tone C, the second row; previous then returns to Tone
        // A.
        page.findViewById(R.id.next).performClick();
        host.await(() -> service.isPlaying() && text(page, R.id.track_title).equals("Tone C"));
        page.findViewById(R.id.prev).performClick();
        host.await(() -> service.isPlaying() && text(page, R.id.track_title).equals("Tone A"));
        shadowOf(page).clickMenuItem(R.id.stop);
        host.await(service::isStopped);
        assertEquals("0:00", text(page, R.id.time_current));
        assertTrue(shown(page, R.id.play));
    }

    @Test
    public void shuffleAndRepeatTapsSetTheModesAndARestartedPageKeepsThem() throws Exception {
        Host host = new Host();
        ActivityController<Audio250600> first = Robolectric.buildActivity(Audio250600.class).setup();
        AudioService service = host.service(AudioService.class);
        host.await(() -> service.getPlaylist() != null);
        first.get().findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        first.get().findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // The first page is taken down fully, and a fresh host, service and page are started, so
        // the modes checked afterwards come from a new service instance.
        first.pause().stop().destroy();
        Host again = new Host();
        AudioService restarted = again.service(AudioService.class);
        Robolectric.buildActivity(Audio250600.class).setup();
        again.await(() -> restarted.getPlaylist() != null);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, restarted.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, restarted.getRepeatMode());
    }

    @Test
    public void shareNamesThePlayingTrackOrTheChosenRow() throws Exception {
        Host host = new Host();
        Audio250600 page = Robolectric.buildActivity(Audio250600.class).setup().get();
        AudioService service = host.service(AudioService.class);
        RecyclerView rows = page.findViewById(R.id.recycler);
        host.await(() -> service.getPlaylist() != null);
        advance(100);
        // Row 1 is the second track, Tone C; the menu's share then names the playing track.
        rows.getChildAt(1).performClick();
        host.await(service::isPlaying);
        shadowOf(page).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone C", shared(page));
        // The context menu is built for row 2 without a long press, and its items in group 4 are
        // handed to the page as if chosen. The share text then names that row's track, not the
        // playing one.
        ContextMenuBuilder menu = new ContextMenuBuilder(page);
        rows.getChildAt(2).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 4) {
                page.onContextItemSelected(menu.getItem(i));
            }
        }
        assertEquals("Listening to C major chord (Chords)", shared(page));
    }

    private static String shared(final Audio250600 page) {
        // Takes the next activity the page started and checks that it is a send intent before
        // reading its text.
        Intent sent = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static Playlist list(final String... uris) {
        // The uris are passed as both the first and the second array, and every track's type is
        // file.
        String[] types = new String[uris.length];
        Arrays.fill(types, "file");
        return new Playlist.PlaylistBuilder("test", null).addTracks(uris, uris, new String[0], types).build();
    }

    private void start(final Host host, final String action, final int index) throws Exception {
        // Every action carries a TRACK_INDEX extra. The tests pass -1 with NEXT and PREVIOUS,
        // whose target follows from the repeat mode.
        app.startService(new Intent(P + "audio.action." + action, null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", index));
        host.deliverStartedServices();
    }

    /** The given extra of each broadcast of the service's with that name. */
    private List<Object> record(final String broadcast, final String extra) {
        final List<Object> values = new ArrayList<>();
        IntentFilter filter = new IntentFilter(P + "broadcast." + broadcast);
        // With the default category in the filter, broadcasts that carry that category match, as
        // well as those without categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // Values are appended in the order the broadcasts arrive, so a test can compare
                // the whole sequence.
                values.add(intent.getExtras().get(P + "extra." + extra));
            }
        }, filter);
        return values;
    }

    @Test
    public void advancesByTheRepeatModeAtTheEndsAndOnCompletion() throws Exception {
        Host host = new Host();
        AudioService service = host.service(AudioService.class);
        Playlist tracks = list("tone_a.wav", "tone_c.wav");
        service.setPlaylist(tracks);
        start(host, "PLAY", 0);
        host.await(service::isPlaying);
        // Off: nothing before the first track or after the last; a finished track is followed by
        // the next one, and the last by a stop
        start(host, "PREVIOUS", -1);
        host.await(() -> service.isPlaying() && (tracks.getCurrentIndex() == 0));
        // 2600 ms passes the 2500 ms end of the track, so the player completes.
        advance(2600);
        host.await(() -> service.isPlaying() && (tracks.getCurrentIndex() == 1));
        start(host, "NEXT", -1);
        host.await(() -> service.isPlaying() && (tracks.getCurrentIndex() == 1));
        advance(2600);
        host.await(service::isStopped);
        // All tracks: both ends wrap around, and the last track is followed by the first
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Playing index 1, the last track, sets up the wrap forward: next from it reaches index 0.
        start(host, "PLAY", 1);
        start(host, "NEXT", -1);
        host.await(() -> service.isPlaying() && (tracks.getCurrentIndex() == 0));
        start(host, "PREVIOUS", -1);
        host.await(() -> service.isPlaying() && (tracks.getCurrentIndex() == 1));
        advance(2600);
        host.await(() -> service.isPlaying() && (tracks.getCurrentIndex() == 0));
        // One track: a finished track plays again from its start
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        advance(2600);
        // A position under 2500 ms after another 2600 ms shows the track started over instead of
        // staying finished.
        host.await(() -> service.isPlaying() && (tracks.getCurrentIndex() == 0) && (service.getCurrentPosition() < 2500));
    }

    @Test
    public void seeksInAPreparedTrackAndStartsAtTheStartPosition() throws Exception {
        Host host = new Host();
        List<Object> positions = record("POSITION_CHANGED", "SEEK_POSITION");
        AudioService service = host.service(AudioService.class);
        service.setPlaylist(list("tone_a.wav"));
        service.seekTo(1000);
        // Before any track is prepared the position reads -1 and the seek changes nothing.
        assertEquals(-1, service.getCurrentPosition());
        // startPosition is applied when the track starts and is then cleared to 0.
        service.startPosition = 1500;
        start(host, "PLAY", 0);
        host.await(service::isPlaying);
        assertTrue(service.getCurrentPosition() >= 1500);
        assertEquals(0, service.startPosition);
        service.seekTo(500);
        // The recorded list must be exactly [500], so neither the early seek nor the start
        // position sent a POSITION_CHANGED broadcast.
        host.await(() -> positions.equals(Arrays.asList(500)));
        // Seeking back from at least 1500 ms to 500 ms shows as a position below 1000.
        assertTrue(service.getCurrentPosition() < 1000);
    }

    @Test
    public void unplayableTrackStopsAndTheBarKeepsItsError() throws Exception {
        // The broken stream decodes as 2.5 s but raises an unknown error 500 ms into play.
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(2500, 0);
        broken.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost/broken.mp3"), broken);
        Playlist saved = new Playlist.PlaylistBuilder(PAGE_LIST, null).addTracks(new String[]{"missing.wav", "http://localhost/broken.mp3"},
                new String[]{"Missing", "Broken"}, new String[0], new String[]{"file", "file"}).build();
        // Saved under the page's playlist file name, so the page loads these two tracks.
        new Playlist.PlaylistLoader(saved).save(app, "Audio250600_playlist.json");
        Host host = new Host();
        Audio250600 page = Robolectric.buildActivity(Audio250600.class).setup().get();
        AudioService service = host.service(AudioService.class);
        RecyclerView rows = page.findViewById(R.id.recycler);
        host.await(() -> (rows.getAdapter() != null) && (rows.getAdapter().getItemCount() == 2));
        advance(100);
        // A packaged file that is not there
        rows.getChildAt(0).performClick();
        host.await(() -> service.isStopped() && text(page, R.id.track_title).startsWith("Unable"));
        // One more frame: the title must still show the error after it and not be replaced.
        advance(100);
        assertEquals("Unable to play Missing", text(page, R.id.track_title));
        // A stream that fails while it plays
        rows.getChildAt(1).performClick();
        host.await(service::isPlaying);
        assertTrue(service.isStreaming());
        // 600 ms passes the error scheduled at 500 ms.
        advance(600);
        host.await(service::isStopped);
        advance(100);
        assertEquals("Unable to play Broken", text(page, R.id.track_title));
    }

    @Test
    public void playOfAListNotHeldLoadsItAndItsExpansionKeepsThePlayingTrack() throws Exception {
        Playlist saved = new Playlist.PlaylistBuilder(PAGE_LIST, null).addTracks(new String[]{"tone_a.wav", "tone_c.wav"},
                new String[]{"A", "C"}, new String[0], new String[]{"file", "file"}).build();
        new Playlist.PlaylistLoader(saved).save(app, "Audio250600_playlist.json");
        Host host = new Host();
        AudioService service = host.service(AudioService.class);
        Intent load = Audio250600_PlaylistManager.createLoadIntent(app, "Audio250600_playlist.json");
        // The PLAY intent names the list and carries a pending intent that loads it, for when the
        // service does not hold that list.
        app.startService(new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1).putExtra(P + "extra.PLAYLIST_ID", PAGE_LIST)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)));
        host.await(service::isPlaying);
        assertEquals(PAGE_LIST, service.getPlaylist().id);
        assertEquals("tone_c.wav", service.getCurrentItem().uri);
        // The page's refresh expands the list that plays: the track keeps its place in the new list
        Audio250600 page = Robolectric.buildActivity(Audio250600.class).setup().get();
        host.await(() -> ((RecyclerView)page.findViewById(R.id.recycler)).getAdapter() != null);
        shadowOf(page).clickMenuItem(R.id.refresh);
        // The refresh grows the list from two tracks to four, while the playing track stays at
        // index 1 and keeps playing.
        host.await(() -> service.getPlaylist().size() == 4);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }
}
