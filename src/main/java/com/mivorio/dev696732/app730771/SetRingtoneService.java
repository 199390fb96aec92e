/*
 * Runs on the IntentService worker thread, one request at a time. onHandleIntent pulls the track,
 * its audio folder and the RingtoneManager type from extras named under PREFIX, and hands them to
 * setDefaultSound. setDefaultSound checks its input, streams the track through copy into storage
 * chosen by SDK level, registers it with the media store and makes it the default. Any IOException
 * or RuntimeException ends the work and is reported in the broadcast instead of being rethrown.
 */
package com.mivorio.dev696732.app730771;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the phone's default sound of one RingtoneManager type: the track (a packaged file
 * under the playlist's audio folder, or a remote file) is copied into the public folder of that
 * type, added to the media store with the type's flag and set as the default. RINGTONE_SET or
 * ERROR (with ERROR_MESSAGE) is broadcast locally when done.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix for this service's extra, action and broadcast names; the error message extra uses a
     * separate name.
     */
    private static final String PREFIX = "com.mivorio.dev696732.app730771.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        Intent result;
        try {
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            // A missing type extra becomes -1, which matches no RingtoneManager type and is
            // rejected.
            setDefaultSound(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"), intent.getIntExtra(PREFIX + "RINGTONE_TYPE", -1));
            result = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = new Intent(PREFIX + "ERROR");
            result.putExtra("com.mivorio.dev696732.app730771.extra.ERROR_MESSAGE", e.getMessage());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setDefaultSound(final AudioItem item, final String audioFolder, final int type) throws IOException {
        String folder;
        String flag;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                folder = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                folder = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                folder = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                // An IllegalArgumentException is a RuntimeException, so onHandleIntent turns it
                // into an ERROR broadcast like any IOException.
                throw new IllegalArgumentException(getString(R.string.error_invalid_parameters));
        }
        if (item == null) {
            throw new IllegalArgumentException(getString(R.string.error_invalid_parameters));
        }
        // For a remote track the name is the URL's last path segment, so a path ending in
        // music/song.mp3 gives song.mp3. For a packaged track it is the last segment of its
        // relative path.
        String fileName = Uri.parse(item.uri).getLastPathSegment();
        if ((fileName == null) || fileName.isEmpty()) {
            throw new IOException(getString(R.string.unable_to_determine_filename));
        }
        ContentValues values = new ContentValues();
        // An empty or missing title falls back to the file name, so the media store entry always
        // has a title.
        values.put(MediaStore.MediaColumns.TITLE, ((item.title != null) && !item.title.isEmpty()) ? item.title : fileName);
        // The type is guessed from the extension only; an unknown extension puts null for the MIME
        // type.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(fileName));
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        values.put(flag, true);
        Uri soundUri;
        // Packaged tracks are assets relative to the audio folder, as the player opens them. The
        // track is opened first, so a missing one leaves nothing behind.
        String assetPath = ((audioFolder != null) && !audioFolder.isEmpty()) ? audioFolder + "/" + item.uri : item.uri;
        try (InputStream in = item.hasUrl() ? new URL(item.uri).openStream() : getAssets().open(assetPath)) {
            if (Build.VERSION.SDK_INT >= 29) {
                // Scoped storage: the media store makes the file in the public folder
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder + "/");
                // On SDK 29 and later the media store row must exist before the file, because the
                // file is written through the URI this returns. A null URI skips the copy and is
                // reported below.
                soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (soundUri != null) {
                    try (OutputStream out = getContentResolver().openOutputStream(soundUri)) {
                        copy(in, out);
                    }
                }
            } else {
                File directory = Environment.getExternalStoragePublicDirectory(folder);
                directory.mkdirs();
                File file = new File(directory, fileName);
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(in, out);
                }
                // Below SDK 29 the row points at the file already written, through its absolute
                // path.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
        }
        if (soundUri == null) {
            throw new IOException(getString(R.string.unable_to_add_to_media_store, fileName));
        }
        // Runs last, so the default changes only once the sound is stored and listed.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
    }

    private static void copy(final InputStream in, final OutputStream out) throws IOException {
        // Streams in 8 KiB chunks until read reports end of stream. Neither stream is closed here;
        // the caller's try blocks close them.
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
