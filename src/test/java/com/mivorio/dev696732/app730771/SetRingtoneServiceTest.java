/*
 * Exercises SetRingtoneService, which copies an audio item into the external-storage folder for a
 * sound type, records it in the media store with that type's flag, and makes it the type's
 * default. The first check drives it from a page's context menu, including the refusal for a live
 * stream and the path where storage permission is denied. The others call onHandleIntent directly
 * through run, which captures the RINGTONE_SET or ERROR local broadcast. A local HTTP server
 * supplies the remote file, and assertSetTo checks the result by querying the default's media
 * store row.
 */
package com.mivorio.dev696732.app730771;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PREFIX = "com.mivorio.dev696732.app730771.SetRingtoneService.";
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void setsSoundsFromTheContextMenu() throws Exception {
        Playlist list = new Playlist.PlaylistBuilder("Audio250600/playlist_730771_696732_250600", null)
                .addTracks(new String[]{"tone_a.wav", "http://localhost/live"}, new String[]{"A", "Radio"},
                        new String[]{"", ""}, new String[]{"file", "stream"}).build();
        // Saving a file-and-stream list under the page's file name makes the page load these two
        // rows instead of expanding its own arrays.
        new Playlist.PlaylistLoader(list).save(app, "Audio250600_playlist.json");
        shadowOf(app).grantPermissions(STORAGE);
        Host host = new Host();
        Audio250600 page = Robolectric.buildActivity(Audio250600.class).setup().get();
        RecyclerView rows = page.findViewById(R.id.recycler);
        host.await(() -> (rows.getAdapter() != null) && (rows.getAdapter().getItemCount() == 2));

        // The group picks the sound type and the item id picks the row: group 2 on row 0 sets
        // tone_a.wav as the notification sound. Below, group 1 is tried on the stream row and
        // group 3 on row 0.
        page.onContextItemSelected(menuItem(2, 0));
        host.await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, TYPE_NOTIFICATION) != null);
        assertSetTo(TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                new File("src/main/assets/audio/tone_a.wav").length());

        page.onContextItemSelected(menuItem(1, 1));
        // For the stream row the page starts nothing and shows a toast naming the sound type.
        assertEquals(page.getString(R.string.unable_to_set_live_stream, page.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());

        // Storage denied: nothing is set, and a later write-settings result finds no request left
        shadowOf(app).denyPermissions(STORAGE);
        page.onContextItemSelected(menuItem(3, 0));
        // The denial is fed back with the request code the page itself used.
        page.onRequestPermissionsResult(shadowOf(page).getLastRequestedPermission().requestCode,
                new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(app).grantPermissions(STORAGE);
        page.onActivityResult(50, Activity.RESULT_OK, null);
        // Idling runs any work posted to the main looper, so the checks below would see a service
        // started by the late result.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, TYPE_ALARM));
    }

    @Test
    public void putsEachTypeInItsFolder() throws Exception {
        HttpServer server = server();
        int[] types = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        // The ringtone comes over HTTP, the others from the packaged tracks
        String[] uris = {"http://localhost:" + server.getAddress().getPort() + "/x/song.wav", "tone_c.wav", "chord_g.wav"};
        for (int i = 0; i < 3; i++) {
            // Every type must broadcast RINGTONE_SET. The HTTP file is the 4-byte body the server
            // sends, and each asset copy must match its size in src/main/assets/audio.
            assertEquals(PREFIX + "RINGTONE_SET", run(uris[i], types[i]).getAction());
            assertSetTo(types[i], folders[i], flags[i], i == 0 ? 4 : new File("src/main/assets/audio/" + uris[i]).length());
        }
        server.stop(0);
    }

    @Test
    public void failedStepsBroadcastAnError() throws Exception {
        HttpServer server = server();
        // Three failures: TYPE_ALL is not a single sound type, the asset is missing, and the
        // server answers 404 for this path. Each one must broadcast ERROR with a message.
        String[] uris = {"tone_a.wav", "missing.wav", "http://localhost:" + server.getAddress().getPort() + "/gone.wav"};
        int[] types = {RingtoneManager.TYPE_ALL, TYPE_ALARM, TYPE_ALARM};
        for (int i = 0; i < 3; i++) {
            Intent result = run(uris[i], types[i]);
            assertEquals(PREFIX + "ERROR", result.getAction());
            assertNotNull(result.getStringExtra("com.mivorio.dev696732.app730771.extra.ERROR_MESSAGE"));
        }
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, TYPE_ALARM));
        // After the failures the media store holds no rows, so no failed run leaves a partial
        // entry behind.
        try (Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
        server.stop(0);
    }

    /** The default sound of the type is a media store row, with the type's flag, of a file of that length in the folder. */
    private void assertSetTo(final int type, final String folder, final String flag, final long length) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // The projection order puts the file path in column 0 and the type flag in column 1.
        try (Cursor row = app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA, flag}, null, null, null)) {
            assertTrue(row.moveToFirst());
            File file = new File(row.getString(0));
            // Only the parent folder is compared, so the service may choose any file name.
            assertEquals(new File(Environment.getExternalStorageDirectory(), folder), file.getParentFile());
            assertEquals(length, file.length());
            assertEquals(1, row.getInt(1));
        }
    }

    private static RoboMenuItem menuItem(final int group, final int position) {
        // RoboMenuItem's constructor takes the item id, which the page reads as the row position.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    /** Serves a short file at /x/song.wav; anything else is not found. */
    private static HttpServer server() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/x/song.wav");
            // A length of -1 means the 404 response has no body; the found response declares
            // exactly the four bytes written.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? 4 : -1);
            exchange.getResponseBody().write(found ? new byte[]{1, 2, 3, 4} : new byte[0]);
            exchange.close();
        });
        server.start();
        return server;
    }

    private Intent run(final String uri, final int type) {
        // A one-element array lets the anonymous receiver store the last broadcast; it stays null
        // if none arrives.
        final Intent[] result = new Intent[1];
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                result[0] = intent;
            }
        }, filter);
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(uri, "T", "", AudioItem.Type.FILE))
                .putExtra(PREFIX + "AUDIO_FOLDER", "audio")
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        // onHandleIntent runs on the calling thread, so the work is done when it returns; idling
        // the main looper then delivers the local broadcast to the receiver.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }
}
