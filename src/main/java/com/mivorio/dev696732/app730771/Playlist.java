/*
 * Keeps tracks in a fixed item order plus a current index, and derives a separate play order for
 * shuffling. next() and previous() step through places in that order and map each place to an item
 * index through trackAt(). PlaylistBuilder collects AudioItems from resource arrays or expands M3U
 * files into tracks, and build() copies them into a new Playlist. PlaylistLoader writes a list as
 * JSON to private app storage and reads it back. A static application context, stored by attach()
 * from any entry point that receives a context, lets the builder open packaged playlist files
 * later, and static fields cache the last matches() comparison.
 */
package com.mivorio.dev696732.app730771;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current track, a shuffle order and a repeat mode. Lists are
 * made by a PlaylistBuilder from a page's track arrays, and kept as JSON by a PlaylistLoader.
 */
public class Playlist {
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum PlaylistOrigin {
        AUTOMATIC
    }

    /**
     * COMPLETED is the only reason that makes next() stay on the same track under ONE_TRACK.
     * MANUAL always moves on.
     */
    public enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    /** The assets folder that packaged tracks and playlist files are read from. */
    static final String AUDIO_FOLDER = "audio";

    /**
     * The application, for reading packaged playlist files while tracks are added. Every entry
     * point that is given a context keeps it here.
     */
    private static Context appContext;
    /**
     * Caches the last matches() call: the receiver, the argument and the result, all guarded by
     * the Playlist class lock. Both objects are compared by identity, so an equal but different
     * argument is compared afresh.
     */
    private static Playlist comparedPlaylist;
    private static Object comparedWith;
    private static boolean compareResult;

    /**
     * Identity of the list, used by isSame(), matches() and the saved JSON. A null id makes this
     * list the same as no other.
     */
    public final String id;
    public String title;
    public String description;
    public String copyright;
    public String author;
    public String category;
    public String audioFolder = AUDIO_FOLDER;
    /**
     * These volatile modes and state can be set from any thread without the lock, and the next
     * read on another thread sees the change.
     */
    public volatile RepeatMode repeatMode = RepeatMode.OFF;
    public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public volatile AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * The list passed to the constructor is stored as it is. build() and load() each pass a new
     * list of their own.
     */
    private final List<AudioItem> items;
    /** The shuffled order, as indices of items; followed only in SHUFFLE mode. */
    private int[] order;
    /**
     * -1 means no track has been chosen. setCurrentIndex() only ever stores a valid index, so once
     * set the index cannot return to -1.
     */
    private int currentIndex = -1;

    Playlist(final String id, final String title, final List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
    }

    private static void attach(final Context context) {
        if (context != null) {
            // Prefers the application context and falls back to the given one when that is null. A
            // null argument keeps whatever was stored before.
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    /** True when the page's track arrays hold a playlist file, which expands into tracks. */
    public static boolean isExpandable(final Context context, final int typesResId, final int filesResId) {
        // Also stores the context for later packaged playlist reads. The loop runs over files, so
        // the type test is skipped for positions beyond the types array.
        attach(context);
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < files.length; i++) {
            // Lower-casing with Locale.US keeps the .m3u test the same in every device locale.
            // Example: files {"a.mp3", "Mix.M3U"} with a single type: at i = 1 no type is checked,
            // "mix.m3u" ends in .m3u, and the result is true.
            if (((i < types.length) && (AudioItem.Type.fromName(types[i]) == AudioItem.Type.PLAYLIST))
                    || files[i].toLowerCase(java.util.Locale.US).endsWith(".m3u")) {
                return true;
            }
        }
        return false;
    }

    /** Forgets the last matches() result, so the next comparison is made afresh. */
    public static void resetCompareState() {
        // Takes the same class lock as matches(), so a reset cannot interleave with a comparison.
        synchronized (Playlist.class) {
            comparedPlaylist = null;
            comparedWith = null;
        }
    }

    /**
     * True when the other object is a playlist with this id and the same tracks in the same
     * order. The last result is kept until resetCompareState().
     */
    public boolean matches(final Object other) {
        synchronized (Playlist.class) {
            // Example: calling a.matches(b) twice returns the stored answer the second time, while
            // a.matches(c) or b.matches(a) recomputes the result and replaces the cached one.
            if ((comparedPlaylist == this) && (comparedWith == other)) {
                return compareResult;
            }
            boolean result = false;
            if (other instanceof Playlist) {
                Playlist playlist = (Playlist)other;
                // Requires the same id and size, then compares the tracks position by position and
                // stops at the first pair AudioItem.areSame() rejects. Example: equal ids, three
                // tracks each, and tracks 0 and 1 the same but 2 different gives false after three
                // checks.
                result = isSame(playlist) && (playlist.size() == size());
                for (int i = 0; result && (i < size()); i++) {
                    result = AudioItem.areSame(getItem(i), playlist.getItem(i));
                }
            }
            // Even a false result, or one for an argument that is not a playlist, is stored, so
            // the next identical call is answered from the cache.
            comparedPlaylist = this;
            comparedWith = other;
            compareResult = result;
            return result;
        }
    }

    /** The same list, perhaps in another state: both have the same id. */
    public boolean isSame(final Playlist other) {
        // A null id of its own never matches, not even another list whose id is also null.
        return (other != null) && (id != null) && id.equals(other.id);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(final int index) {
        return (index >= 0) && (index < items.size());
    }

    public AudioItem getItem(final int index) {
        // Any index out of range, including -1, gives null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(final int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(final AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Uses the track's own isSame(), and returns the first match when a list holds the
            // same track twice.
            if (items.get(i).isSame(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(final String uri) {
        for (int i = 0; i < items.size(); i++) {
            // An exact string match on the uri. The first duplicate wins, and a null argument
            // matches nothing because String.equals(null) is false.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The current track's index, or -1 before a track was chosen. */
    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    public synchronized void setCurrentIndex(final int index) {
        // An invalid index is ignored, and the current track stays as it was.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public synchronized AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public synchronized boolean isCurrent(final int index) {
        // The -1 test stops "no track chosen" from matching index -1.
        return (index != -1) && (index == currentIndex);
    }

    /** The index of the track at a place of the play order. */
    private int trackAt(final int place) {
        // In SHUFFLE mode, an order of the wrong length, either never made or made for a different
        // track count, is rebuilt first and starts with the current track. In SEQUENTIAL mode the
        // place is the index itself. Example: order {2, 0, 1} maps place 0 to track 2.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if ((order == null) || (order.length != items.size())) {
                shuffle();
            }
            return order[place];
        }
        return place;
    }

    private int placeOfCurrent() {
        // Searches the whole play order for the current index, taking at most size() steps.
        // Returns -1 when the current index is not found.
        for (int place = 0; place < items.size(); place++) {
            if (trackAt(place) == currentIndex) {
                return place;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track of the play order. A finished track is played again in ONE_TRACK
     * mode; past the last track the order starts again only in ALL_TRACKS mode.
     * @return false when there is no next track; the current one is then kept
     */
    public synchronized boolean next(final AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // With no current track, the first call starts at place 0 of the play order, whatever the
        // reason or the repeat mode.
        if (currentIndex == -1) {
            currentIndex = trackAt(0);
            return true;
        }
        if ((reason == AdvanceReason.COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK)) {
            return true;
        }
        // Example: SEQUENTIAL with three tracks and current track 2. Place 3 is past the end, so
        // ALL_TRACKS wraps to track 0, and OFF or ONE_TRACK with a MANUAL reason returns false.
        int place = placeOfCurrent() + 1;
        if (place >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            place = 0;
        }
        currentIndex = trackAt(place);
        return true;
    }

    /**
     * Moves to the previous track of the play order; before the first track the order wraps
     * around only in ALL_TRACKS mode.
     * @return false when there is no previous track; the current one is then kept
     */
    public synchronized boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        if (currentIndex == -1) {
            currentIndex = trackAt(0);
            return true;
        }
        // Example: SHUFFLE with order {1, 2, 0} and current track 1 at place 0. Place -1 wraps to
        // place 2, which is track 0, but only under ALL_TRACKS.
        int place = placeOfCurrent() - 1;
        if (place < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            place = items.size() - 1;
        }
        currentIndex = trackAt(place);
        return true;
    }

    /** Makes a new random play order, which starts with the current track. */
    public synchronized void shuffle() {
        // Collects every index except the current one, shuffles them, and puts the current index
        // in front, so playing on from it reaches every track once. Example: four tracks with
        // current 2: {0, 1, 3} shuffles to {3, 0, 1}, and the order becomes {2, 3, 0, 1}.
        List<Integer> indices = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                indices.add(i);
            }
        }
        // Uses a fresh Random on each call. With no current track, every index is shuffled and
        // none is pinned to the front.
        Collections.shuffle(indices, new Random());
        if (isValidIndex(currentIndex)) {
            indices.add(0, currentIndex);
        }
        int[] newOrder = new int[indices.size()];
        for (int i = 0; i < newOrder.length; i++) {
            newOrder[i] = indices.get(i);
        }
        // The order is replaced in one assignment, and only after it is fully built.
        order = newOrder;
    }

    /**
     * Takes the play order of another list with the same tracks.
     * @return false when the other list holds other tracks or has no shuffled order
     */
    public synchronized boolean copyOrder(final Playlist other) {
        // Refuses when the other list never made a shuffled order or holds a different number of
        // tracks. The order is copied only if every position holds the same track.
        if ((other == null) || (other.order == null) || (other.size() != size())) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!AudioItem.areSame(getItem(i), other.getItem(i))) {
                return false;
            }
        }
        // Keeps its own copy of the array, so the two lists share no order state.
        order = other.order.clone();
        return true;
    }

    /**
     * Makes a playlist: a page's list from its track arrays (with a context), or a list expanded
     * from the entries of another (with its id and title), where each playlist file among the
     * entries is read and replaced by its tracks.
     */
    public static class PlaylistBuilder {
        /**
         * ADDING while addTracks() runs, BUILDING inside build(), and CANCELLED after cancel().
         * The volatile state lets cancel() come from another thread, and the loops check it again
         * as they go.
         */
        private enum State {
            IDLE,
            ADDING,
            BUILDING,
            CANCELLED
        }

        /** The list's stable id. */
        public String name;
        public PlaylistOrigin origin = PlaylistOrigin.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String description;
        public String copyright;
        public String author;
        public String category;
        private final String title;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile State state = State.IDLE;
        /**
         * Set when any playlist file fails to read, after which build() returns null even though
         * other tracks were added. Nothing here resets it.
         */
        private boolean failed;

        public PlaylistBuilder(final Context context) {
            // Stores the application context for reading packaged playlist files. The title stays
            // null, and the id stays null unless name is set.
            attach(context);
            this.title = null;
        }

        public PlaylistBuilder(final String id, final String title) {
            // Stores no context, so reading packaged playlist files depends on one stored earlier
            // by another entry point.
            this.name = id;
            this.title = title;
        }

        /** Adds the tracks of a page's arrays as they are, without expanding them. */
        public PlaylistBuilder loadTracks(final Context context, final int filesResId, final int titlesResId,
                final int descriptionsResId, final int typesResId) {
            // Makes exactly one item per file, with "" for any missing title, description or type.
            // Playlist entries stay single items, and the builder's state is neither checked nor
            // changed.
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), AudioItem.Type.fromName(entry(types, i))));
            }
            return this;
        }

        /**
         * Adds tracks; a playlist file among them, packaged or at a URL, is read and its tracks
         * are added in its place. A playlist that can't be read makes build() fail.
         */
        public PlaylistBuilder addTracks(final String[] files, final String[] titles, final String[] descriptions,
                final String[] types) {
            // A cancelled builder adds nothing more.
            if (state == State.CANCELLED) {
                return this;
            }
            state = State.ADDING;
            // A cancel() from another thread stops the loop before the next entry, and the entries
            // already added stay.
            for (int i = 0; (i < files.length) && (state != State.CANCELLED); i++) {
                AudioItem item = new AudioItem(files[i], entry(titles, i), entry(descriptions, i), AudioItem.Type.fromName(entry(types, i)));
                // A playlist entry is replaced by its tracks and never added itself. If it can't
                // be read, that entry is dropped, the builder is marked failed, and the remaining
                // entries are still processed.
                if (item.type == AudioItem.Type.PLAYLIST) {
                    try {
                        items.addAll(readPlaylistFile(item));
                    } catch (IOException e) {
                        e.printStackTrace();
                        failed = true;
                    }
                } else {
                    items.add(item);
                }
            }
            // Leaves CANCELLED in place so that build() still sees it.
            if (state != State.CANCELLED) {
                state = State.IDLE;
            }
            return this;
        }

        private static String entry(final String[] values, final int index) {
            // Null or short arrays give "" for the positions they lack.
            return (values != null) && (index < values.length) ? values[index] : "";
        }

        /**
         * Reads an M3U file. Relative entries are packaged files beside it, or URLs beside it
         * when it is remote; an entry at a URL whose #EXTINF length is -1 is a live stream. The
         * tracks take the playlist entry's title as their album, and its description.
         */
        private List<AudioItem> readPlaylistFile(final AudioItem playlistItem) throws IOException {
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            String base = "";
            InputStream in;
            if (playlistItem.hasUrl()) {
                // getResponseCode() sends the request and blocks the calling thread until the
                // reply arrives. Any status other than 200 fails the read.
                HttpURLConnection connection = (HttpURLConnection)new URL(playlistItem.uri).openConnection();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + playlistItem.uri);
                }
                in = connection.getInputStream();
                // The base runs up to and including the last slash. Example: for
                // .../music/list.m3u the base is .../music/, so an entry song.mp3 becomes
                // .../music/song.mp3.
                base = playlistItem.uri.substring(0, playlistItem.uri.lastIndexOf('/') + 1);
            } else {
                // Packaged files need a context stored by attach(). Without one, the read fails as
                // if the file were missing. A packaged playlist keeps an empty base.
                if (appContext == null) {
                    throw new FileNotFoundException(playlistItem.uri);
                }
                in = appContext.getAssets().open(AUDIO_FOLDER + "/" + playlistItem.uri);
            }
            // Decodes the file as UTF-8. Closing the reader in the finally block also closes the
            // stream, even when parsing throws.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String trackTitle = null;
                boolean live = false;
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    // For #EXTINF:<length>,<title>, the text between the colon and the first comma
                    // is the length and the rest is the title. Example: "#EXTINF:-1,Radio" gives
                    // length -1, which marks a live stream, and the title Radio; "#EXTINF:120"
                    // gives no title.
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        String length = comma > 0 ? line.substring(8, comma).trim() : line.substring(8).trim();
                        live = length.startsWith("-1");
                        trackTitle = comma > 0 ? line.substring(comma + 1).trim() : null;
                    } else if ((line.length() > 0) && !line.startsWith("#")) {
                        // Blank lines and any other # lines are skipped. A line containing :// is
                        // used as a full URL, and any other line is joined to the base.
                        String uri = line.contains("://") ? line : base + line;
                        // Only remote entries marked live become STREAM. A -1 length before a
                        // packaged entry still gives FILE.
                        AudioItem.Type type = live && uri.contains("://") ? AudioItem.Type.STREAM : AudioItem.Type.FILE;
                        // With no #EXTINF title, the raw line becomes the title, not the joined
                        // URI.
                        AudioItem track = new AudioItem(uri, trackTitle != null ? trackTitle : line, playlistItem.description, type);
                        track.album = playlistItem.title;
                        tracks.add(track);
                        // The details from one #EXTINF apply only to the next entry and are then
                        // cleared.
                        trackTitle = null;
                        live = false;
                    }
                }
            } finally {
                reader.close();
            }
            return tracks;
        }

        /** @return the list, or null when it was cancelled or a playlist file could not be read */
        public Playlist build() {
            // Checked first, so nothing is built after a cancel or a failed playlist read.
            if ((state == State.CANCELLED) || failed) {
                return null;
            }
            state = State.BUILDING;
            // The Playlist gets a copy of the builder's list, so tracks added to the builder later
            // don't appear in it.
            Playlist playlist = new Playlist(name, title, new ArrayList<AudioItem>(items));
            playlist.description = description;
            playlist.copyright = copyright;
            playlist.author = author;
            playlist.category = category;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // A cancel() that arrives while the fields are being filled in still wins, and the
            // built list is dropped.
            if (state == State.CANCELLED) {
                return null;
            }
            state = State.IDLE;
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isAdding() {
            return state == State.ADDING;
        }

        public boolean isBuilding() {
            return state == State.BUILDING;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files folder, and loads it back with the time it was
     * saved.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            IDLE,
            LOADING,
            LOADED,
            SAVING,
            SAVED,
            FAILED,
            CANCELLED
        }

        /**
         * Public and volatile, so another thread can set CANCELLED. load() checks for it between
         * chunk reads, before parsing and at the end.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /** When the list was saved, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * Set by the constructor for save(), or replaced by load() once a file parses completely.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads a saved list. A file that is not valid JSON of a list leaves the loader FAILED.
         * @throws FileNotFoundException when there is no such file
         */
        public void load(final Context context, final String fileName) throws IOException {
            attach(context);
            state = LoaderState.LOADING;
            // Throws FileNotFoundException before anything is read, and the state then stays
            // LOADING.
            InputStream in = context.openFileInput(fileName);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int count;
                // Reads in 8 KiB chunks. Setting CANCELLED stops the reading after the current
                // chunk, and parsing is skipped.
                while (((count = in.read(buffer)) != -1) && (state != LoaderState.CANCELLED)) {
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            if (state == LoaderState.CANCELLED) {
                return;
            }
            try {
                // The whole file is decoded as UTF-8 at once, matching how save() writes it.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // uri and type are required. A missing title or description becomes "" through
                    // optString, and an unknown type name makes valueOf throw
                    // IllegalArgumentException. Fields that save() wrote as null are absent from
                    // the file, so optString(..., null) restores them as null.
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
                            track.optString("description"), AudioItem.Type.valueOf(track.getString("type")));
                    item.album = track.optString("album", null);
                    item.artist = track.optString("artist", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                Playlist loaded = new Playlist(json.getString("id"), json.optString("title", null), items);
                loaded.description = json.optString("description", null);
                loaded.copyright = json.optString("copyright", null);
                loaded.author = json.optString("author", null);
                loaded.category = json.optString("category", null);
                loaded.audioFolder = json.optString("audioFolder", AUDIO_FOLDER);
                // id, repeatMode, shuffleMode and timestamp are required. A missing one throws
                // JSONException, and a name that is not an enum constant throws
                // IllegalArgumentException.
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                // Goes through setCurrentIndex, so a stored index outside the loaded tracks is
                // ignored and the index stays -1.
                loaded.setCurrentIndex(json.optInt("currentIndex", -1));
                timestamp = json.getLong("timestamp");
                // Assigned only after every field has parsed, so a failed load leaves the earlier
                // playlist and timestamp as they were.
                playlist = loaded;
            } catch (JSONException | IllegalArgumentException e) {
                // Both a JSON error and a bad enum name end the load as FAILED without throwing.
                e.printStackTrace();
                state = LoaderState.FAILED;
                return;
            }
            // A cancel that arrives during parsing keeps CANCELLED, even though the playlist has
            // already been replaced.
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.LOADED;
            }
        }

        /** The list that load() read. */
        public Playlist createPlaylist(final Context context) {
            attach(context);
            // Returns whatever was given to the constructor or read by the last successful load().
            // This is null for a new loader made without a playlist.
            return playlist;
        }

        /** Writes the list with the time of saving. */
        public void save(final Context context, final String fileName) throws IOException {
            state = LoaderState.SAVING;
            // Set before the JSON is built, so the saved value and this field agree.
            timestamp = System.currentTimeMillis();
            String text;
            try {
                JSONArray tracks = new JSONArray();
                // Needs a playlist from the constructor or an earlier load(). Null track and list
                // fields are left out of the JSON.
                for (int i = 0; i < playlist.size(); i++) {
                    AudioItem item = playlist.getItem(i);
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("album", item.album).put("artist", item.artist).put("year", item.year));
                }
                // The current index is stored but the shuffled order is not, so a loaded SHUFFLE
                // list makes a new order the first time it is used.
                text = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("copyright", playlist.copyright)
                        .put("author", playlist.author).put("category", playlist.category)
                        .put("audioFolder", playlist.audioFolder).put("repeatMode", playlist.repeatMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name()).put("currentIndex", playlist.getCurrentIndex())
                        .put("timestamp", timestamp).put("tracks", tracks).toString();
            } catch (JSONException e) {
                // A JSON error is reported as an IOException with the state FAILED. An error while
                // writing throws with the state still SAVING.
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any existing file of that name with the new text.
            OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            state = LoaderState.SAVED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }
    }
}
