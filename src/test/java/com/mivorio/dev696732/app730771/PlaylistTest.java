/*
 * Checks Playlist and AudioItem on their own: whether resource arrays contain expandable entries,
 * how packaged and HTTP-served m3u playlists expand into tracks, how next and previous behave
 * under each repeat mode, how a shuffled order is copied, the JSON round trip through
 * PlaylistLoader, and parceling an AudioItem. list builds a playlist from plain file entries, and
 * walk records the index reached by each manual next, or "-" when next refuses.
 */
package com.mivorio.dev696732.app730771;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static Playlist list(final String... uris) {
        String[] types = new String[uris.length];
        java.util.Arrays.fill(types, "file");
        // Each URI also serves as its own title and description, and every entry is typed "file",
        // so nothing is expanded.
        return new Playlist.PlaylistBuilder("id", "t").addTracks(uris, uris, uris, types).build();
    }

    private static String walk(final Playlist playlist, final int steps) {
        StringBuilder visited = new StringBuilder();
        for (int i = 0; i < steps; i++) {
            // The index is appended only when next returns true; a refused step leaves the index
            // unchanged and appends "-".
            visited.append(playlist.next(Playlist.AdvanceReason.MANUAL) ? playlist.getCurrentIndex() : "-");
        }
        return visited.toString();
    }

    @Test
    public void theArraysOfAPageWithAPlaylistEntryAreExpandable() {
        assertTrue(Playlist.isExpandable(app, R.array.Audio250600_track_types, R.array.Audio250600_track_files));
        // The same array is passed as both types and files; it has no playlist-typed entry, so
        // nothing is expandable.
        assertFalse(Playlist.isExpandable(app, R.array.activity_000_classes, R.array.activity_000_classes));
    }

    @Test
    public void playlistEntriesExpandIntoTheirTracks() throws Exception {
        Playlist.isExpandable(app, R.array.Audio250600_track_types, R.array.Audio250600_track_files);
        Playlist packaged = new Playlist.PlaylistBuilder("id", "t").addTracks(new String[]{"tone_a.wav", "chords.m3u"},
                new String[]{"A", "Chords"}, new String[]{"", "Some chords"}, new String[]{"file", "playlist"}).build();
        // Two entries become three tracks: the wav stays one track, and chords.m3u, typed
        // playlist, expands into two tracks, the second of which is checked below.
        assertEquals(3, packaged.size());
        AudioItem chord = packaged.getItem(1);
        // An expanded track takes its URI, title and type from the m3u, while its album and
        // description come from the entry that listed it ("Chords" and "Some chords").
        assertEquals("chord_c.wav|C major chord|Chords|Some chords|FILE",
                chord.uri + "|" + chord.title + "|" + chord.album + "|" + chord.description + "|" + chord.type);

        // Port 0 lets the system choose a free port, which is read back below to build the base
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/lists/radio.m3u", exchange -> {
            // The served list has a relative entry with duration -1 and an absolute entry with
            // duration 5. The checks below show the first resolved against the list's URL as a
            // STREAM titled Live, and the second kept as a FILE.
            byte[] body = "#EXTM3U\n#EXTINF:-1,Live\nlive\n#EXTINF:5,Song\nhttp://localhost/song.mp3\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://localhost:" + server.getAddress().getPort() + "/lists/";
            Playlist remote = new Playlist.PlaylistBuilder("id", "t").addTracks(new String[]{base + "radio.m3u"},
                    new String[]{"Radio"}, new String[]{""}, new String[]{"playlist"}).build();
            assertEquals(base + "live STREAM Live", remote.getItem(0).uri + " " + remote.getItem(0).type + " " + remote.getItem(0).title);
            assertEquals("http://localhost/song.mp3 FILE", remote.getItem(1).uri + " " + remote.getItem(1).type);
            // A playlist that can't be read fails the build
            assertNull(new Playlist.PlaylistBuilder("id", "t").addTracks(new String[]{base + "missing.m3u"},
                    new String[]{"X"}, new String[]{""}, new String[]{"playlist"}).build());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = list("a", "b", "c");
        // From a new playlist, the first manual next lands on index 0, so the three steps visit 0,
        // 1 and 2, and with repeat off the last two steps are refused.
        assertEquals("012--", walk(playlist, 5));
        // A completed track at the end is refused as well, and the index stays at 2.
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED) == false && playlist.getCurrentIndex() == 2);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, next wraps from 2 to 0, then moves to 1 and 2.
        assertEquals("012", walk(playlist, 3));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With ONE_TRACK, a completed track repeats and keeps index 2, but a manual next from the
        // last track is refused.
        assertTrue(playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));

        playlist.setCurrentIndex(0);
        // At index 0, previous is refused without repeat, and under ALL_TRACKS it wraps to the
        // last track, index 2.
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void aShuffledOrderStartsWithTheCurrentTrackVisitsEachOnceAndCanBeCopied() {
        Playlist playlist = list("a", "b", "c", "d", "e");
        playlist.setCurrentIndex(3);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The shuffle runs with index 3 as the current track; the walk below shows the order
        // starts there, visits the other four tracks once each, and then refuses.
        playlist.shuffle();
        Playlist copy = list("a", "b", "c", "d", "e");
        copy.setCurrentIndex(3);
        copy.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        assertTrue(copy.copyOrder(playlist));
        // A list whose last URI differs is refused by copyOrder, while the identical list accepts
        // the order.
        assertFalse(copy.copyOrder(list("a", "b", "c", "d", "x")));

        String order = walk(playlist, 5);
        assertEquals(order, walk(copy, 5));
        Set<Character> tracks = new HashSet<>();
        for (char track : order.substring(0, 4).toCharArray()) {
            tracks.add(track);
        }
        assertEquals(4, tracks.size());
        assertFalse(tracks.contains('3'));
        assertEquals('-', order.charAt(4));
    }

    @Test
    public void aSavedListLoadsBackWithItsHeaderAndTracks() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("list", "Title");
        builder.description = "d";
        builder.copyright = "c";
        builder.author = "a";
        builder.category = "g";
        Playlist saved = builder.addTracks(new String[]{"x.wav", "http://localhost/s"}, new String[]{"X", "S"},
                new String[]{"dx", "ds"}, new String[]{"file", "stream"}).build();
        // The artist is set on the built item itself, so the round trip also covers item fields
        // that the builder does not set.
        saved.getItem(0).artist = "Artist";
        saved.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        saved.setCurrentIndex(1);
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(saved);
        saver.save(app, "list.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "list.json");
        Playlist loaded = loader.createPlaylist(app);
        assertEquals(saver.timestamp, loader.timestamp);
        assertEquals("list Title d c a g ONE_TRACK 1", loaded.id + " " + loaded.title + " " + loaded.description + " "
                + loaded.copyright + " " + loaded.author + " " + loaded.category + " " + loaded.repeatMode + " " + loaded.getCurrentIndex());
        assertTrue(saved.matches(loaded));
        assertEquals("Artist", loaded.getItem(0).artist);
        assertEquals(AudioItem.Type.STREAM, loaded.getItem(1).type);

        // An unclosed brace makes the load fail, and this is reported through isFailed instead of
        // reaching the caller as an exception.
        app.openFileOutput("bad.json", 0).write("{".getBytes());
        loader.load(app, "bad.json");
        assertTrue(loader.isFailed());
    }

    @Test
    public void anAudioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://localhost/a.mp3", "A", "About", AudioItem.Type.FILE);
        item.album = "Al";
        item.artist = "Ar";
        item.year = "2001";
        Parcel parcel = Parcel.obtain();
        // writeParcelable stores the class before the fields; setDataPosition(0) rewinds so
        // readParcelable can rebuild the item with AudioItem's class loader.
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertEquals("http://localhost/a.mp3 A About Al Ar 2001 FILE", copy.uri + " " + copy.title + " " + copy.description
                + " " + copy.album + " " + copy.artist + " " + copy.year + " " + copy.type);
    }
}
