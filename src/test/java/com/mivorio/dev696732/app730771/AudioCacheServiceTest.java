/*
 * Robolectric test of AudioCacheService against a local HTTP server. It checks that a shared index
 * is merged into the current cache file. It checks that a download finishing after the current
 * file changes is recorded in the file it began under. It also checks that a change made during a
 * save is caught by a later save that runs only if something changed.
 */
package com.mivorio.dev696732.app730771;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    @Test
    public void mergesTheSharedIndexAndRecordsDownloadsOfAnotherFile() throws Exception {
        HttpServer server = FileDownloaderTest.server();
        String kept = "http://localhost:" + server.getAddress().getPort() + "/kept.wav";
        String late = "http://localhost:" + server.getAddress().getPort() + "/late.wav";
        Application app = RuntimeEnvironment.getApplication();
        // Each index name the test uses is handed null through putMap before any index is written.
        for (String name : new String[]{"audio_cache.dat", "one.dat", "two.dat"}) AudioCacheService.putMap(name, null);
        AudioCacheMap shared = new AudioCacheMap(null);
        // The kept entry is a finished download at its temporary path, so the merge has a cached
        // entry to carry over.
        shared.setPath(kept, shared.getTempPath(kept));
        shared.setAvailable(kept, true);
        shared.setStatus(kept, CacheItem.CacheState.DOWNLOADED);
        shared.write(app, "audio_cache.dat");
        Host host = new Host();
        AudioCacheService cache = host.service(AudioCacheService.class);
        List<String> seen = FileDownloaderTest.listen("com.mivorio.dev696732.app730771.AudioCache.broadcast.DOWNLOADED");

        cache.setCurrentFile("one.dat");
        cache.mergeAndDelete("audio_cache.dat");
        // The merge counts as done only when the entry is cached and the shared index file has
        // been removed.
        host.await(() -> cache.isCached(kept) && !app.getFileStreamPath("audio_cache.dat").exists());
        assertEquals(shared.getPath(kept), cache.getPath(kept));

        // A download that ends after the page moved on to another file goes into its own file
        cache.queueDownload(late);
        // This switches files while the download of late is still in flight.
        cache.setCurrentFile("two.dat");
        host.await(() -> seen.contains("DOWNLOADED"));
        assertFalse(cache.contains(late));
        AudioCacheMap one = AudioCacheMap.read(app, "one.dat");
        assertTrue(one.isCached(late) && one.isCached(kept));
        assertEquals(CacheItem.CacheState.DOWNLOADED, one.getStatus(late));
        assertTrue(new File(one.getPath(late)).exists());

        // A change made while a save runs is saved by the next save of changes
        List<String> saved = FileDownloaderTest.listen("com.mivorio.dev696732.app730771.AudioCache.broadcast.SAVED");
        Intent save = new Intent("com.mivorio.dev696732.app730771.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
        app.startService(save);
        host.deliverStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
        // The saver has written and its reply waits on the main thread
        for (int i = 0; (i < 1000) && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);
        Thread.sleep(5);
        // This change comes between the saver's write and its reply on the main thread, so it is
        // not in the file just saved.
        cache.setStatus(kept, CacheItem.CacheState.READY);
        host.await(() -> saved.contains("SAVED"));
        app.startService(save.putExtra("com.mivorio.dev696732.app730771.extra.ONLY_IF_CHANGED", true));
        host.await(() -> saved.size() == 2);
        // READY reaching two.dat shows the change stayed marked as unsaved after the first save.
        assertEquals(CacheItem.CacheState.READY, AudioCacheMap.read(app, "two.dat").getStatus(kept));
        server.stop(0);
    }
}
