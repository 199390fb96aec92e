package com.mivorio.dev696732.app730771;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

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
        for (String name : new String[]{"audio_cache.dat", "one.dat", "two.dat"}) AudioCacheService.putMap(name, null);
        AudioCacheMap shared = new AudioCacheMap(null);
        shared.setPath(kept, shared.getTempPath(kept));
        shared.setAvailable(kept, true);
        shared.setStatus(kept, CacheItem.CacheState.DOWNLOADED);
        shared.write(app, "audio_cache.dat");
        Host host = new Host();
        AudioCacheService cache = host.service(AudioCacheService.class);
        List<String> seen = FileDownloaderTest.listen("com.mivorio.dev696732.app730771.AudioCache.broadcast.DOWNLOADED");

        cache.setCurrentFile("one.dat");
        cache.mergeAndDelete("audio_cache.dat");
        host.await(() -> cache.isCached(kept) && !app.getFileStreamPath("audio_cache.dat").exists());
        assertEquals(shared.getPath(kept), cache.getPath(kept));

        // A download that ends after the page moved on to another file goes into its own file
        cache.queueDownload(late);
        cache.setCurrentFile("two.dat");
        host.await(() -> seen.contains("DOWNLOADED"));
        assertFalse(cache.contains(late));
        AudioCacheMap one = AudioCacheMap.read(app, "one.dat");
        assertTrue(one.isCached(late) && one.isCached(kept));
        assertEquals(CacheItem.CacheState.DOWNLOADED, one.getStatus(late));
        assertTrue(new File(one.getPath(late)).exists());
        server.stop(0);
    }
}
