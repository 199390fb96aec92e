/*
 * Tests FileDownloader as a started service against a local HttpServer, and supplies the server,
 * BODY and broadcast listener that CachePageTest shares. request builds both kinds of intent: a
 * download carries source, target, timestamp, Accept header and refused MIME types, while a cancel
 * carries only action, source and timestamp. Host delivers the intents and runs the main looper,
 * and listen turns each local broadcast into a short string so the test can assert on order and
 * counts. The test walks through a plain download, a refused HTML reply, a folder target with an
 * empty request, and the cancel rules for waiting and running downloads.
 */
package com.mivorio.dev696732.app730771;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    static final String X = "com.mivorio.dev696732.app730771.extra.";
    static final String FD = "com.mivorio.dev696732.app730771.FileDownloader.";
    /**
     * Filled in server() with (byte) (i * 7), a pattern in which misplaced or missing bytes fail
     * assertArrayEquals.
     */
    static final byte[] BODY = new byte[200000];
    /**
     * Volatile because the server thread writes it and the test thread reads it.
     */
    static volatile String accept;

    /**
     * Serves BODY as audio/wav, a page as text/html at *.html, and at /slow* 1000 bytes every
     * 50 ms (400 times) until the client goes.
     */
    static HttpServer server() throws IOException {
        for (int i = 0; i < BODY.length; i++) BODY[i] = (byte) (i * 7);
        // Port 0 lets the system pick a free port; tests read it back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            accept = exchange.getRequestHeaders().getFirst("Accept");
            String path = exchange.getRequestURI().getPath();
            boolean slow = path.startsWith("/slow");
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/wav");
            // A length of 0 makes HttpServer send chunked with no length, so a slow download has
            // no known total; other paths send the exact 200000.
            exchange.sendResponseHeaders(200, slow ? 0 : BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The slow path writes 400 × 1000 = 400000 bytes over at least 400 × 50 ms = 20 s,
                // more than the 10 s an await allows, so within a test a slow download only ends
                // by being cancelled.
                for (int i = 0; i < (slow ? 400 : 1); i++) {
                    out.write(BODY, 0, slow ? 1000 : BODY.length);
                    out.flush();
                    if (slow) Thread.sleep(50);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        // A thread per exchange, so one slow stream never holds back the other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    static List<String> listen(final String... actions) {
        final List<String> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Goes to the manager instance current at the call, so this must follow new Host(), which
        // clears that instance.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The action's last word, plus " progress/total" when PROGRESS_BYTES is present,
                // e.g. "PROGRESS 200000/200000" for the final progress of BODY.
                seen.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)
                        + (intent.hasExtra(X + "PROGRESS_BYTES") ? " " + intent.getLongExtra(X + "PROGRESS_BYTES", 0) + "/" + intent.getLongExtra(X + "TOTAL_BYTES", 0) : ""));
                // What the broadcast's sender started just before it, such as the player by autoplay
                for (Intent started : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
                    if (String.valueOf(started.getAction()).endsWith(".audio.action.PLAY")) seen.add("PLAY");
                }
            }
        }, filter);
        return seen;
    }

    private static Intent request(final String action, final String uri, final File file, final long timestamp) {
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(X + "FROM_URI", uri);
        intent.putExtra(X + "TIMESTAMP", timestamp);
        // A cancel has a non-null action and stops here; only a download, with a null action, gets
        // a target and content rules.
        if (action != null) return intent;
        intent.putExtra(X + "TO_PATH", file.getPath());
        intent.putExtra(X + "ACCEPT_HEADER", "audio/*");
        intent.putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Collections.singletonList("text/html")));
        return intent;
    }

    @Test
    public void downloadsRefusesHtmlAndStopsOnCancel() throws Exception {
        HttpServer server = server();
        String base = "http://localhost:" + server.getAddress().getPort();
        Application app = RuntimeEnvironment.getApplication();
        Host host = new Host();
        List<String> seen = listen(FD + "broadcast.DOWNLOADING", FD + "broadcast.PROGRESS", FD + "broadcast.DOWNLOADED",
                FD + "broadcast.CANCELLED", FD + "broadcast.ERROR");
        File file = new File(app.getCacheDir(), "a.wav");
        app.startService(request(null, base + "/a.wav", file, 1000));
        host.await(() -> seen.contains("DOWNLOADED"));
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertEquals("audio/*", accept);
        assertEquals("DOWNLOADING", seen.get(0));
        // The second-to-last entry is the final PROGRESS for the whole body, and the last is
        // DOWNLOADED.
        assertEquals("PROGRESS " + BODY.length + "/" + BODY.length, seen.get(seen.size() - 2));

        seen.clear();
        File page = new File(app.getCacheDir(), "page.wav");
        app.startService(request(null, base + "/page.html", page, 1000));
        host.await(() -> seen.contains("ERROR"));
        // The HTML reply fails before any PROGRESS, and no partial file is left at the target.
        assertEquals("[DOWNLOADING, ERROR]", seen.toString());
        assertFalse(page.exists());

        // Into a folder, under the source's name; a request with nothing in it is an error
        seen.clear();
        app.startService(request(null, base + "/c.wav", app.getCacheDir(), 1000));
        // An intent with no extras at all, which the downloader reports as ERROR.
        app.startService(new Intent(app, FileDownloader.class));
        host.await(() -> seen.contains("ERROR"));
        // DOWNLOADED comes just before that ERROR, so the two requests are handled in the order
        // they were sent.
        assertEquals("DOWNLOADED", seen.get(seen.size() - 2));
        assertArrayEquals(BODY, Files.readAllBytes(new File(app.getCacheDir(), "c.wav").toPath()));

        seen.clear();
        File slow = new File(app.getCacheDir(), "slow.wav");
        File waiting = new File(app.getCacheDir(), "slow2.wav");
        File after = new File(app.getCacheDir(), "b.wav");
        app.startService(request(null, base + "/slow.wav", slow, 1000));
        app.startService(request(null, base + "/slow2.wav", waiting, 1000));
        app.startService(request(null, base + "/b.wav", after, 1000));
        // More than one entry means the first slow download has gone past DOWNLOADING, so it is
        // running while the others wait.
        host.await(() -> seen.size() > 1);
        // A cancel of another URI or older than the download is not for it
        app.startService(request(FD + "action.CANCEL", base + "/other.wav", null, 2000));
        app.startService(request(FD + "action.CANCEL", base + "/slow.wav", null, 999));
        // A condition that already holds runs one round of the looper and delivery, enough for
        // both cancels to be handled.
        host.await(() -> true);
        assertFalse(seen.contains("CANCELLED"));
        // A waiting download and the running one are each told cancelled once; the one behind
        // them still runs
        app.startService(request(FD + "action.CANCEL", base + "/slow2.wav", null, 1000));
        host.await(() -> seen.contains("CANCELLED"));
        app.startService(request(FD + "action.CANCEL", base + "/slow.wav", null, 1000));
        host.await(() -> seen.contains("DOWNLOADED"));
        assertEquals(2, Collections.frequency(seen, "CANCELLED"));
        // Only slow and b report DOWNLOADING; slow2 was cancelled while waiting and never started.
        assertEquals(2, Collections.frequency(seen, "DOWNLOADING"));
        assertFalse(slow.exists() || waiting.exists());
        assertArrayEquals(BODY, Files.readAllBytes(after.toPath()));
        assertFalse(seen.toString(), seen.contains("ERROR"));
        server.stop(0);
    }
}
