/*
 * Drives the Audio250600 page and its AudioCacheService end to end under Robolectric, with the
 * local HTTP server from FileDownloaderTest as the source and a Host standing in for the system so
 * that started services really run. Each test saves a playlist, may seed the cache index through
 * AudioCacheService.putMap or a written AudioCacheMap, opens the page, and then acts only through
 * the page's item context menu. The groups a row offers are read by recording add calls on a proxy
 * menu. An action is chosen by passing a RoboMenuItem that carries the row and the group. Results
 * are checked through the service's items, files on disk and the local broadcasts that
 * FileDownloaderTest.listen collects.
 */
package com.mivorio.dev696732.app730771;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CachePageTest {
    /**
     * Prefix of the app's broadcast actions; listen keeps only the word after the last dot, so
     * these show up in the lists as SAVED, DOWNLOADED or CANCELLED.
     */
    private static final String P = "com.mivorio.dev696732.app730771.";

    private static ActivityController<Audio250600> start(final Host host) throws Exception {
        ActivityController<Audio250600> page = Robolectric.buildActivity(Audio250600.class).setup();
        // The adapter is not yet set right after setup, so the page is only handed back once
        // host.await has run the main looper and delivered started services enough times to see
        // it.
        host.await(() -> ((RecyclerView) page.get().findViewById(R.id.recycler)).getAdapter() != null);
        return page;
    }

    /** The groups from 11 up that the row's context menu offers. */
    private static List<Integer> offered(final Audio250600 page, final int row) {
        List<Integer> groups = new ArrayList<>();
        // Every call on the proxy returns null; a call with four arguments is taken as
        // add(groupId, itemId, order, title), so the list keeps the groups in the order the page
        // adds them, e.g. [14, 11, 12] for a row not yet cached.
        page.onCreateItemContextMenu((ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(),
                new Class<?>[]{ContextMenu.class}, (proxy, method, args) -> {
                    // Groups below 11 are dropped, so no item the page adds with a lower group
                    // ever appears in the lists these tests compare.
                    if ((args != null) && (args.length == 4) && ((Integer) args[0] >= 11)) groups.add((Integer) args[0]);
                    return null;
                }), row);
        return groups;
    }

    private static void select(final Audio250600 page, final int group, final int row) {
        // The row travels as the item id and the action as the group id, the two values
        // onContextItemSelected reads from the item.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        page.onContextItemSelected(item);
    }

    @Test
    public void downloadsPlaysCancelsDeletesAndLoadsTheIndexBack() throws Exception {
        // A null map for this index name is what the later new-process step also sets, so the
        // service reads the index from storage rather than keeping one held by an earlier test.
        AudioCacheService.putMap("Audio250600_cache.dat", null);
        HttpServer server = FileDownloaderTest.server();
        String a = "http://localhost:" + server.getAddress().getPort() + "/a.wav";
        String slow = "http://localhost:" + server.getAddress().getPort() + "/slow.wav";
        Application app = RuntimeEnvironment.getApplication();
        // Two tracks: a on row 0, which finishes at once, and slow on row 1, which streams for
        // longer than an await may wait.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio250600/playlist_730771_696732_250600", null);
        new Playlist.PlaylistLoader(builder.addTracks(new String[]{a, slow}, new String[]{"A", "Slow"},
                new String[]{"", ""}, new String[]{"file", "file"}).build()).save(app, "Audio250600_playlist.json");
        Host host = new Host();
        ActivityController<Audio250600> controller = start(host);
        Audio250600 page = controller.get();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Registered after new Host(), because the Host constructor replaces the broadcast manager
        // that receivers would otherwise be registered with.
        List<String> seen = FileDownloaderTest.listen(P + "AudioCache.broadcast.SAVED", P + "AudioCache.broadcast.DOWNLOADED",
                P + "FileDownloader.broadcast.CANCELLED");

        assertEquals("[14, 11, 12]", offered(page, 0).toString());
        // Group 12 on an uncached row downloads without playing; SAVED marks the index written
        // after the download.
        select(page, 12, 0);
        host.await(() -> seen.contains("SAVED"));
        File file = new File(cache.getPath(a));
        // The path the service reports for the URI and the path built from the item's file name
        // must be the same file.
        assertEquals(new File(cache.getFilePath(cache.getItem(a).fileName)), file);
        assertArrayEquals(FileDownloaderTest.BODY, Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(a).state);
        // The index is read back from storage, not from the service, to show that the entry was
        // written there.
        assertTrue(AudioCacheMap.read(app, "Audio250600_cache.dat").isCached(a));
        // Asked again, a file on disk is kept and the service leaves the foreground; asked to
        // overwrite, it is downloaded again
        Files.write(file.toPath(), new byte[]{1});
        assertTrue(cache.queueDownload(a));
        assertTrue(shadowOf(cache).isForegroundStopped());
        seen.clear();
        // The wait needs both broadcasts: DOWNLOADED for the new body replacing the one-byte file,
        // and SAVED for the index written again.
        cache.download(a, true, false, null);
        host.await(() -> seen.contains("DOWNLOADED") && seen.contains("SAVED"));
        assertArrayEquals(FileDownloaderTest.BODY, Files.readAllBytes(file.toPath()));
        cache.setProgress(a, 5000);
        // With progress set, the cached row offers 18 and 19 in place of 11 and 12; the next steps
        // show that 18 resets the progress to 0 and 19 deletes the file and the entry.
        assertEquals("[14, 18, 19]", offered(page, 0).toString());
        select(page, 18, 0);
        assertEquals(0, cache.getItem(a).progress);

        select(page, 19, 0);
        host.await(() -> !file.exists() && !cache.isCached(a));
        // Once deleted, the row offers the download groups again, with 18 kept.
        assertEquals("[14, 11, 12, 18]", offered(page, 0).toString());

        assertFalse(seen.contains("PLAY"));
        seen.clear();
        // Group 11 downloads and also starts the player, which listen records as PLAY.
        select(page, 11, 0);
        host.await(() -> seen.contains("DOWNLOADED") && seen.contains("SAVED"));
        assertTrue(file.exists());
        assertTrue(seen.contains("PLAY"));

        select(page, 12, 1);
        // The slow stream keeps the item in DOWNLOADING while the menu is read, and the row then
        // offers 13 in place of 11 and 12.
        host.await(() -> cache.getItem(slow).state == CacheItem.CacheState.DOWNLOADING);
        assertEquals("[14, 13, 18]", offered(page, 1).toString());
        select(page, 13, 1);
        // SAVED is counted from the clear before group 11, so at least two means the index was
        // written again after the cancel.
        host.await(() -> Collections.frequency(seen, "CANCELLED") == 1 && Collections.frequency(seen, "SAVED") >= 2);
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(slow).state);
        assertFalse(new File(cache.getFilePath(cache.getItem(slow).fileName)).exists());

        // The next run of the app: a new process, whose page loads the index back
        controller.pause().stop().destroy();
        // onDestroy is called by hand because this Host keeps the bound service alive.
        cache.onDestroy();
        AudioCacheService.putMap("Audio250600_cache.dat", null);
        Host next = new Host();
        page = start(next).get();
        AudioCacheService loaded = next.service(AudioCacheService.class);
        next.await(() -> loaded.isCached(a));
        // The CANCELLED state of slow survives in the index read back, and row 0 offers the same
        // groups as a cached row.
        assertEquals(CacheItem.CacheState.CANCELLED, loaded.getItem(slow).state);
        assertEquals("[14, 18, 19]", offered(page, 0).toString());
        server.stop(0);
    }

    private static void saveList(final String... uris) throws Exception {
        // Every track gets the type "file"; the titles are the URIs themselves and the third array
        // is empty.
        String[] types = new String[uris.length];
        java.util.Arrays.fill(types, "file");
        new Playlist.PlaylistLoader(new Playlist.PlaylistBuilder("Audio250600/playlist_730771_696732_250600", null)
                .addTracks(uris, uris, new String[0], types).build()).save(RuntimeEnvironment.getApplication(), "Audio250600_playlist.json");
    }

    @Test
    public void reopenedPageSyncsItsListWithTheCache() throws Exception {
        HttpServer server = FileDownloaderTest.server();
        String gone = "http://localhost:" + server.getAddress().getPort() + "/gone.wav";
        String queued = "http://localhost:" + server.getAddress().getPort() + "/queued.wav";
        saveList(gone, queued);
        // The index the cache service still holds: a saved file that was deleted since, and a
        // download an earlier run left queued
        AudioCacheMap held = new AudioCacheMap(null);
        // The path is only where a temp file would go and nothing is written there, so the entry
        // claims a download whose file is missing.
        held.setPath(gone, held.getTempPath(gone));
        held.setAvailable(gone, true);
        held.setStatus(gone, CacheItem.CacheState.DOWNLOADED);
        held.setStatus(queued, CacheItem.CacheState.QUEUED);
        AudioCacheService.putMap("Audio250600_cache.dat", held);
        Host host = new Host();
        Audio250600 page = start(host).get();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The entry left QUEUED is downloaded on opening, which the DOWNLOADED state shows.
        host.await(() -> cache.getItem(queued).state == CacheItem.CacheState.DOWNLOADED);
        assertFalse(cache.isCached(gone));
        // The missing file's row is offered the download groups again.
        assertEquals("[14, 11, 12, 18]", offered(page, 0).toString());
        server.stop(0);
    }

    @Test
    public void openedPageKeepsItsOwnIndexWhenTheSharedOneIsMerged() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String shared = "http://localhost/shared.wav";
        String own = "http://localhost/own.wav";
        saveList(own);
        // Each index file gets its own entry with progress 5000: audio_cache.dat holds shared and
        // Audio250600_cache.dat holds own, and any held map for that name is cleared first so the
        // files are what the service reads.
        for (String name : new String[]{"audio_cache.dat", "Audio250600_cache.dat"}) {
            AudioCacheService.putMap(name, null);
            AudioCacheMap map = new AudioCacheMap(null);
            String uri = name.startsWith("audio") ? shared : own;
            map.setPath(uri, map.getTempPath(uri));
            map.setProgress(uri, 5000);
            map.write(app, name);
        }
        Host host = new Host();
        List<String> seen = FileDownloaderTest.listen(P + "AudioCache.broadcast.LOADED");
        start(host);
        AudioCacheService cache = host.service(AudioCacheService.class);
        // One LOADED broadcast for each of the two index files.
        host.await(() -> Collections.frequency(seen, "LOADED") == 2);
        assertTrue(cache.contains(shared));
        assertEquals(5000, cache.getItem(own).progress);
        // The shared file no longer exists after its entries are merged, while own keeps the
        // progress from the page's own index.
        assertFalse(app.getFileStreamPath("audio_cache.dat").exists());
    }
}
