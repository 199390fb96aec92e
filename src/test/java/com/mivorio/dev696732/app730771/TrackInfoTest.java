/*
 * Robolectric tests for the page's "Track info" dialog and for ShoutcastInfo.parse. The page tests
 * share one path: open() builds Audio250600 and calls Host.await with the condition that the list
 * has its adapter, and trackInfo() selects the context item for a row and waits for the
 * AlertDialog. Tag values come from ShadowMediaMetadataRetriever, keyed through a DataSource
 * transform. Stream status comes from a local HttpServer whose page the test can hold back or
 * remove. The last test feeds status pages to ShoutcastInfo.parse directly.
 */
package com.mivorio.dev696732.app730771;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Made anew in each test, by open() or directly, always before the activity is built.
     */
    private Host host;
    private Audio250600 page;

    /**
     * Waiting for the adapter means the playlist rows exist before any context item refers to a
     * row index.
     */
    private void open() throws Exception {
        host = new Host();
        page = Robolectric.buildActivity(Audio250600.class).setup().get();
        host.await(() -> ((RecyclerView)page.findViewById(R.id.recycler)).getAdapter() != null);
    }

    /** "Track info" from the row's context menu: the progress dialog, then the info dialog. */
    private Dialog trackInfo(final int row) throws Exception {
        // The item id carries the row index, and group 6 selects the track info action in
        // onContextItemSelected.
        RoboMenuItem menuItem = new RoboMenuItem(row);
        menuItem.setGroupId(6);
        page.onContextItemSelected(menuItem);
        // The progress dialog shows first, so this waits until the latest dialog is the finished
        // info AlertDialog.
        host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Robolectric prepares a managed dialog only when it creates it; Android does at each show
        page.removeDialog(2);
        return dialog;
    }

    /**
     * Gives null for INVISIBLE or GONE views, so an assertNull here means the field is hidden, not
     * merely empty.
     */
    private static String text(final Dialog dialog, final int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * A section counts as shown only when both its heading and its separator line are VISIBLE.
     */
    private static boolean shown(final Dialog dialog, final int headingId, final int lineId) {
        return dialog.findViewById(headingId).getVisibility() == View.VISIBLE
                && dialog.findViewById(lineId).getVisibility() == View.VISIBLE;
    }

    @Test
    public void packagedTrackShowsItsTagsAndEmptySectionsHide() throws Exception {
        // Every file descriptor source maps to the key "packaged", so the metadata added below
        // answers for the packaged track in row 0.
        DataSource.setFileDescriptorTransform((fd, offset) -> "packaged");
        ShadowMediaMetadataRetriever.addMetadata("packaged", METADATA_KEY_TITLE, "Sine in A");
        ShadowMediaMetadataRetriever.addMetadata("packaged", METADATA_KEY_ARTIST, "The Oscillators");
        ShadowMediaMetadataRetriever.addMetadata("packaged", METADATA_KEY_YEAR, "2024");
        open();
        Dialog dialog = trackInfo(0);
        assertEquals("Sine in A", text(dialog, R.id.title_text));
        assertEquals("The Oscillators", text(dialog, R.id.artist_text));
        assertTrue(shown(dialog, R.id.artist_heading, R.id.artist_line));
        assertEquals("2024", text(dialog, R.id.year_text));
        // No album tag was added, so the album field and its whole section stay hidden.
        assertNull(text(dialog, R.id.album_text));
        assertFalse(shown(dialog, R.id.album_heading, R.id.album_line));
        assertNull(text(dialog, R.id.shoutcast_text));
        // The description comes from the playlist item, not from the tags.
        assertEquals("A plain 440 Hz tone", text(dialog, R.id.description_text));

        // A file without tags: the item's own title and description, the tag sections hidden again
        DataSource.reset();
        // DataSource.reset dropped the transform, so row 1's descriptor no longer maps to
        // "packaged" and no tags are found.
        dialog = trackInfo(1);
        assertEquals("Tone C", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.artist_text));
        assertFalse(shown(dialog, R.id.artist_heading, R.id.artist_line));
        assertNull(text(dialog, R.id.year_text));
        assertEquals("A plain 523 Hz tone", text(dialog, R.id.description_text));
    }

    @Test
    public void pageRecreatedDuringAFetchShowsTheFetchedInfo() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "packaged");
        ShadowMediaMetadataRetriever.addMetadata("packaged", METADATA_KEY_TITLE, "Sine in A");
        host = new Host();
        // The controller is kept so that the same page can be recreated while the fetch runs.
        ActivityController<Audio250600> controller = Robolectric.buildActivity(Audio250600.class).setup();
        host.await(() -> ((RecyclerView)controller.get().findViewById(R.id.recycler)).getAdapter() != null);
        RoboMenuItem menuItem = new RoboMenuItem(0);
        menuItem.setGroupId(6);
        // The fetch starts on the first instance, before the recreate below.
        controller.get().onContextItemSelected(menuItem);
        // Android recreates and prepares the progress dialog that the page had; Robolectric's
        // activities keep no managed dialogs, so the test shows it as Android would
        controller.recreate().get().showDialog(3);
        host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // The result of the fetch begun on the old instance reaches the dialog of the recreated
        // page.
        assertEquals("Sine in A", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void streamShowsItsStatusAndIsNotAskedAfterAFailure() throws Exception {
        // A one-element array lets the handler see later changes; null makes it answer 404 with no
        // body. The status line gives 3 listeners, status 1 (Online), peak 7, maximum 50, 2 unique
        // and 128 kbps, then a title that keeps its own commas.
        final String[] statusPage = {"<html><body>3,1,7,50,2,128,Band - Song, Part 2</body></html>"};
        // Counts the requests, which shows whether a failed stream is asked again.
        final AtomicInteger asked = new AtomicInteger();
        // Every request waits on this latch, so the test can cancel while a fetch is still
        // running; after countDown, no request waits.
        final CountDownLatch hold = new CountDownLatch(1);
        // Port 0 lets the system pick a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // The item's URI ends in "/live", yet the status is read from "/7.html" on the same host
        // and port.
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            byte[] body = statusPage[0] == null ? new byte[0] : statusPage[0].getBytes("UTF-8");
            // A length of -1 means no body; 0 would mean a chunked body of unknown length.
            exchange.sendResponseHeaders(statusPage[0] == null ? 404 : 200, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String uri = "http://localhost:" + server.getAddress().getPort() + "/live";
            // The single stream track is saved under the name the page loads, before open(), so it
            // becomes row 0.
            Playlist list = new Playlist.PlaylistBuilder("Audio250600/playlist_730771_696732_250600", null)
                    .addTracks(new String[]{uri}, new String[]{"Radio"}, new String[]{"A stream"}, new String[]{"stream"}).build();
            new Playlist.PlaylistLoader(list).save(RuntimeEnvironment.getApplication(), "Audio250600_playlist.json");
            open();

            // Cancel on the progress dialog: the answer that comes later opens nothing
            RoboMenuItem menuItem = new RoboMenuItem(0);
            menuItem.setGroupId(6);
            page.onContextItemSelected(menuItem);
            // The task is taken before the cancel so that the test can wait for it to finish.
            MetadataTask task = page.metadataTask;
            ShadowDialog.getLatestDialog().cancel();
            hold.countDown();
            host.await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
            shadowOf(Looper.getMainLooper()).idle();
            // After the task has finished and the main looper has run, any dialog its result had
            // opened would be the latest; none is, and asked is now 1.
            assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);

            // The second request, asked is 2.
            Dialog dialog = trackInfo(0);
            String n = System.getProperty("line.separator");
            assertEquals("Radio" + n + n + "Band - Song, Part 2", text(dialog, R.id.title_text));
            assertEquals("Online" + n + "Listeners: 3 (2 unique)" + n + "Peak listeners: 7" + n
                    + "Maximum listeners: 50" + n + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));

            // The status page is gone: the item's own text, and the stream is not asked again
            statusPage[0] = null;
            // First pass: the third request gets 404, so asked is 3. Second pass: asked is still
            // 3, so the failure is remembered, yet the dialog still opens with the item's own
            // text.
            for (int i = 0; i < 2; i++) {
                dialog = trackInfo(0);
                assertEquals("Radio", text(dialog, R.id.title_text));
                assertNull(text(dialog, R.id.shoutcast_text));
                assertEquals("A stream", text(dialog, R.id.description_text));
                assertEquals(3, asked.get());
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void statusLineIsReadOnlyWhenWhole() {
        // The status line is read from the body, with the head markup before it ignored.
        ShoutcastInfo info = ShoutcastInfo.parse("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,100,9,64,Artist - Title, Live</body></html>");
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(64, info.bitrate);
        assertEquals("Artist - Title, Live", info.getSongTitle());
        // A bare line without markup parses too; after the trailing comma the title is empty.
        info = ShoutcastInfo.parse("0,0,5,100,0,128,");
        assertEquals(0, info.status);
        assertEquals("", info.getSongTitle());
        // With only six fields the seventh, the title, is missing, so the line is rejected as a
        // whole.
        assertNull(ShoutcastInfo.parse("<body>12,1,40,100,9,64</body>"));
        // One field that is not a number rejects the whole line.
        assertNull(ShoutcastInfo.parse("<body>12,1,forty,100,9,64,Title</body>"));
        assertNull(ShoutcastInfo.parse("<html><body>Not found</body></html>"));
    }
}
