/*
 * Drives the playlist manager services of four pages through their intents and checks the status
 * each one answers with, sent as local broadcasts and recorded into one shared list. listen
 * registers a receiver for a manager's prefix, and heardAfter waits for a number of broadcasts and
 * then empties the list, so each assertion sees only what arrived since the previous one. The
 * first check follows one page through expand, save, load and refresh across two activity
 * instances. The second sends EXPAND, SAVE, LOAD and CANCEL directly to each manager class, which
 * is found by reflection.
 */
package com.mivorio.dev696732.app730771;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Extras are named by this prefix plus a key such as STATUS or FILENAME; the last check
     * obtains the same prefix from getExtraPrefix.
     */
    private static final String EXTRA = "com.mivorio.dev696732.app730771.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every receiver registered in a check adds to this one list, so broadcasts from all managers
     * listened to so far appear in arrival order.
     */
    private final List<String> heard = new ArrayList<>();

    /** Records each broadcast of a manager as "ACTION STATUS". */
    private void listen(final String prefix) {
        IntentFilter filter = new IntentFilter();
        // With DEFAULT in the filter, broadcasts match whether or not they carry that category; an
        // intent carrying a category the filter lacks would not be delivered.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[]{"ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
            filter.addAction(prefix + "broadcast." + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // Keeps only the text after the last dot of the action, so a
                // "…broadcast.PLAYLIST_SAVED" intent without a STATUS extra is recorded as
                // "PLAYLIST_SAVED null".
                heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + " " + intent.getStringExtra(EXTRA + "STATUS"));
            }
        }, filter);
    }

    private List<String> heardAfter(final Host host, final int count) throws Exception {
        // A timeout is rethrown with everything heard so far as its message, which shows what
        // arrived instead. Because the wait is for at least count, any extra broadcasts are
        // returned too and make the equality check fail.
        try { host.await(() -> heard.size() >= count); } catch (AssertionError e) { throw new AssertionError(heard.toString()); }
        List<String> copy = new ArrayList<>(heard);
        // Clearing the list makes the next call count from zero.
        heard.clear();
        return copy;
    }

    private static List<String> list(final String... items) {
        List<String> list = new ArrayList<>();
        java.util.Collections.addAll(list, items);
        return list;
    }

    @Test
    public void thePageExpandsAndSavesItsListThenServesItForADayAndRefreshExpandsItAgain() throws Exception {
        Host host = new Host();
        listen("com.mivorio.dev696732.app730771.Audio250600.PlaylistManager.");
        ActivityController<Audio250600> first = Robolectric.buildActivity(Audio250600.class).setup();
        // A fresh page finds no saved file (NOT_FOUND), then expands its resource arrays and
        // saves, and the three broadcasts arrive in that order.
        assertEquals(list("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), heardAfter(host, 3));
        RecyclerView rows = (RecyclerView)first.get().findViewById(R.id.recycler);
        assertEquals(4, rows.getAdapter().getItemCount());
        assertTrue(app.getFileStreamPath("Audio250600_playlist.json").exists());
        // Pausing and stopping the page causes one more save.
        first.pause().stop();
        assertEquals(list("PLAYLIST_SAVED null"), heardAfter(host, 1));

        // The second instance finds the file saved moments earlier, still within the age limit, so
        // it loads instead of expanding, and it saves once after loading.
        Audio250600 second = Robolectric.buildActivity(Audio250600.class).setup().get();
        assertEquals(list("PLAYLIST_LOADED null", "PLAYLIST_SAVED null"), heardAfter(host, 2));
        assertEquals("G major chord", ((PlaylistAdapter)((RecyclerView)second.findViewById(R.id.recycler)).getAdapter()).getItem(3).title);

        // The item is looked up before the click so that its action-view state can be read both
        // while the expansion runs and after it.
        MenuItem refresh = shadowOf(second).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(second).clickMenuItem(R.id.refresh);
        // Refresh expands the action view at once and collapses it only after the expansion and
        // save broadcasts have arrived.
        assertTrue(refresh.isActionViewExpanded());
        assertEquals(list("PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), heardAfter(host, 2));
        assertFalse(refresh.isActionViewExpanded());
    }

    private Intent intent(final Class<?> manager, final String prefix, final String action, final String fileName, final long maxAge) {
        // Actions are the prefix plus "action." plus the name, sent explicitly to the manager
        // class. A null fileName leaves the FILENAME extra out entirely, which differs from
        // passing an empty name.
        Intent intent = new Intent(prefix + "action." + action, null, app, manager);
        if (fileName != null) {
            intent.putExtra(EXTRA + "FILENAME", fileName);
        }
        return intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private void setSavedTime(final String fileName, final long time) throws Exception {
        // The "\\A" delimiter makes next() return the whole file as one token. Only the timestamp
        // is rewritten, so the manager's age check can be exercised without waiting.
        JSONObject json = new JSONObject(new Scanner(new FileInputStream(app.getFileStreamPath(fileName))).useDelimiter("\\A").next());
        try (FileOutputStream out = new FileOutputStream(app.getFileStreamPath(fileName))) {
            out.write(json.put("timestamp", time).toString().getBytes("UTF-8"));
        }
    }

    @Test
    public void eachManagerAnswersItsIntentsWithItsStatus() throws Exception {
        Host host = new Host();
        AudioService player = host.service(AudioService.class);
        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000.
        long day = 86400000L;
        // Text that is not valid JSON, used for the load that must end in ERROR_LOADING.
        try (FileOutputStream out = app.openFileOutput("bad.json", 0)) {
            out.write("not a list".getBytes("UTF-8"));
        }
        for (String page : new String[]{"Audio250600", "Audio250307", "Audio250487", "Audio250533"}) {
            Class<?> manager = Class.forName("com.mivorio.dev696732.app730771." + page + "_PlaylistManager");
            String prefix = "com.mivorio.dev696732.app730771." + page + ".PlaylistManager.";
            String file = page + ".json";
            listen(prefix);
            // An empty playlist is given to both the manager and the player, so the four-track
            // size checked after EXPAND shows that the expansion reached the player.
            Playlist unexpanded = new Playlist.PlaylistBuilder("list", "t").build();
            manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, unexpanded);
            player.setPlaylist(unexpanded);
            // All four managers expand the same Audio250600 arrays; only the class, prefix and
            // file name differ from page to page.
            app.startService(intent(manager, prefix, "EXPAND", file, 0)
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio250600_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio250600_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio250600_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio250600_track_types)
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
            assertEquals(page, list("PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), heardAfter(host, 2));
            assertEquals(page, 4, player.getPlaylist().size());
            app.startService(intent(manager, prefix, "SAVE", file, 0));
            assertEquals(page, list("PLAYLIST_SAVED null"), heardAfter(host, 1));

            // Five loads are queued back to back and answer in request order. The fresh file
            // loads; a null or empty name gives ERROR with ERROR_LOADING; a missing file gives
            // NOT_FOUND; unparseable content gives NOT_LOADED with ERROR_LOADING.
            app.startService(intent(manager, prefix, "LOAD", file, day));
            app.startService(intent(manager, prefix, "LOAD", null, day));
            app.startService(intent(manager, prefix, "LOAD", "", day));
            app.startService(intent(manager, prefix, "LOAD", "missing.json", day));
            app.startService(intent(manager, prefix, "LOAD", "bad.json", day));
            assertEquals(page, list("PLAYLIST_LOADED null", "ERROR ERROR_LOADING", "ERROR ERROR_LOADING",
                    "PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_NOT_LOADED ERROR_LOADING"), heardAfter(host, 5));

            // The age check: older than the limit or saved in the future is stale; 0 turns it off
            setSavedTime(file, System.currentTimeMillis() - day - 60000L);
            // Saved one day and one minute ago, against a one-day limit, so this load reports
            // STALE; the next load, with limit 0, accepts the same file.
            app.startService(intent(manager, prefix, "LOAD", file, day));
            app.startService(intent(manager, prefix, "LOAD", file, 0));
            // A timestamp one minute in the future is also rejected as STALE under the one-day
            // limit.
            setSavedTime(file, System.currentTimeMillis() + 60000L);
            host.await(() -> heard.size() == 2);  // the first two loads are done before the file changes
            app.startService(intent(manager, prefix, "LOAD", file, day));
            assertEquals(page, list("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED null", "PLAYLIST_NOT_LOADED STALE"), heardAfter(host, 3));

            // A cancelled manager stops itself; a load that reaches it before it ends is refused
            ServiceController<? extends Service> cancelled = Robolectric.buildService(manager.asSubclass(Service.class)).create();
            // The service is built directly rather than through startService, so both commands
            // reach the same instance in order, with start IDs 1 and 2.
            cancelled.withIntent(intent(manager, prefix, "CANCEL", null, 0)).startCommand(0, 1);
            cancelled.withIntent(intent(manager, prefix, "LOAD", file, 0)).startCommand(0, 2);
            // After CANCEL the instance has stopped itself, and the LOAD that reached it produces
            // a single ERROR with CANCELLED_LOADING.
            assertTrue(shadowOf(cancelled.get()).isStoppedBySelf());
            assertEquals(page, list("ERROR CANCELLED_LOADING"), heardAfter(host, 1));
        }

        // Another component reads a manager's status and sends it extras under the names it gives
        assertEquals("CANCELLED_LOADING", app.getSharedPreferences(Audio250487_PlaylistManager.getPrefsName(), 0).getString("STATUS", null));
        String extra = Audio250307_PlaylistManager.getExtraPrefix();
        // A max age of 0 turns the age check off, so the file saved in the loop loads even though
        // its timestamp was last set a minute into the future.
        app.startService(new Intent("com.mivorio.dev696732.app730771.Audio250307.PlaylistManager.action.LOAD", null, app,
                Audio250307_PlaylistManager.class).putExtra(extra + "FILENAME", "Audio250307.json").putExtra(extra + "MAX_AGE_MILLISECS", 0L));
        assertEquals(list("PLAYLIST_LOADED null"), heardAfter(host, 1));
    }
}
