/*
 * Keeps cache state per track URI in memory and persists it in a private index file. Each URI maps
 * to a CacheItem holding its state, a kept flag, a bare file name in the external cache folder and
 * a play position. Setters change the item under the map's lock, then call statusListener outside
 * the lock only when a value really differs. setPath hands a replaced file to a delete task that
 * reports through deleteListener. write and read share one field order, so the two must change
 * together.
 */
package com.mivorio.dev696732.app730771;

import android.content.Context;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache items of one index file, by track URI. Every method may be called from any thread.
 * Changes of an item are reported to statusListener with the item's state; files that an item no
 * longer points at are deleted and reported to deleteListener.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onFileDeleted(String filename, String path, boolean success);
    }

    /**
     * One shared instance with no delete listener; its items and listeners are shared by everyone
     * who uses it.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    public DeleteListener deleteListener;
    public CacheCallback.StatusListener statusListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(final DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Creates and stores an empty item for an unknown URI, so setters always have an item to
     * change; callers already hold the lock.
     */
    private CacheItem itemOf(final String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void changed(final String uri, final CacheItem.CacheState state) {
        // Read once into a local, so a listener cleared by another thread between the null check
        // and the call can't cause a NullPointerException.
        CacheCallback.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    public void setStatus(final String uri, final CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = itemOf(uri);
            changed = item.state != state;
            item.state = state;
        }
        // The listener runs after the lock is released, and setting the same state again reports
        // nothing.
        if (changed) {
            changed(uri, state);
        }
    }

    public synchronized CacheItem.CacheState getStatus(final String uri) {
        CacheItem item = items.get(uri);
        // A URI the map never saw counts as NONE, and no item is created for it.
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * Marks the item's file as kept (saved) or not.
     */
    public void setAvailable(final String uri, final boolean available) {
        CacheItem item;
        boolean changed;
        synchronized (this) {
            item = itemOf(uri);
            changed = item.saved != available;
            item.saved = available;
        }
        // Status listeners get the item's state here even though only the kept flag changed.
        if (changed) {
            changed(uri, item.state);
        }
    }

    /**
     * Sets the saved play position in milliseconds.
     */
    public void setProgress(final String uri, final int progress) {
        CacheItem item;
        boolean changed;
        synchronized (this) {
            item = itemOf(uri);
            changed = item.progress != progress;
            item.progress = progress;
        }
        if (changed) {
            changed(uri, item.state);
        }
    }

    public synchronized boolean contains(final String uri) {
        return items.containsKey(uri);
    }

    /**
     * A copy of the item, or CacheItem.empty() for a URI the map does not hold.
     */
    public synchronized CacheItem getItem(final String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.copy() : CacheItem.empty();
    }

    /**
     * True when the item's file is marked as kept.
     */
    public synchronized boolean isCached(final String uri) {
        CacheItem item = items.get(uri);
        // An item marked kept whose file name is still empty does not count as cached.
        return (item != null) && item.saved && (item.fileName.length() > 0);
    }

    /**
     * The full path of the item's file, or "" when it has none.
     */
    public synchronized String getPath(final String uri) {
        CacheItem item = items.get(uri);
        // Only the bare name is stored, and it is joined to the current directory on each call.
        return (item != null) && (item.fileName.length() > 0) ? new File(getDirectory(), item.fileName).getPath() : "";
    }

    /**
     * Points the item at the file of path (which lies in the directory). A different file that
     * the item pointed at before is deleted.
     */
    public void setPath(final String uri, final String path) {
        // Only the last path component is stored; the directory part of path is dropped.
        String fileName = new File(path).getName();
        String oldFileName;
        synchronized (this) {
            CacheItem item = itemOf(uri);
            oldFileName = item.fileName;
            item.fileName = fileName;
        }
        // Nothing is deleted when the item had no file yet or gets the same name again, and the
        // deletion starts only after the lock is released.
        if ((oldFileName.length() > 0) && !oldFileName.equals(fileName)) {
            deleteFile(uri, new File(getDirectory(), oldFileName).getPath());
        }
    }

    private void deleteFile(final String uri, final String path) {
        // A file that is already gone starts no task and sends no delete report.
        if (!new File(path).exists()) {
            return;
        }
        // The callback reads deleteListener when the result arrives, not when the deletion starts.
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onDeleteResult(boolean deleted) {
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onFileDeleted(uri, path, deleted);
                }
            }
        }).execute(path);
    }

    /**
     * The path to download a URI to: a name made of the URI's hash and its last path segment, so
     * one URI always gets the same file.
     */
    public String getTempPath(final String uri) {
        String name = uri.replaceFirst("[?#].*$", "");
        // Keeps the last path segment and turns every character other than letters, digits, dot,
        // underscore and hyphen into an underscore, so my song.mp3 becomes my_song.mp3.
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // %08x pads the hash of the full URI, query included, to eight hex digits, and a negative
        // hash prints in its unsigned form, so the prefix always has eight characters.
        return new File(getDirectory(), String.format("%08x", uri.hashCode()) + "_" + name).getPath();
    }

    /**
     * The app's cache folder on the external storage.
     */
    public String getDirectory() {
        // The folder lies under the external storage root and is named after this class's package;
        // it is not created here.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache").getPath();
    }

    /**
     * Takes in every item of other; where both hold a URI, other's item wins.
     */
    public void merge(final AudioCacheMap other) {
        // Other's items are copied under its lock and then added under this map's lock, so the two
        // locks are never held together and two maps merging into each other can't deadlock.
        Map<String, CacheItem> taken = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                taken.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            // Merging sends no status reports and deletes no files that replaced items pointed at.
            items.putAll(taken);
        }
    }

    /**
     * Writes the items to an index file of the app's files, in the format that read takes.
     */
    public synchronized void write(final Context context, final String filename) throws IOException {
        // MODE_PRIVATE replaces earlier content, and the whole map is written under its lock as
        // one consistent snapshot.
        DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
        try {
            // The layout is the item count, then for each item its URI, state name, kept flag,
            // file name and position; writeUTF throws for a string over 65535 encoded bytes.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                out.writeBoolean(item.saved);
                out.writeUTF(item.fileName);
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
    }

    /**
     * A map of the items that write put in an index file of the app's files, with no listeners.
     * @throws java.io.FileNotFoundException when there is no such file
     */
    public static AudioCacheMap read(final Context context, final String filename) throws IOException {
        DataInputStream in = new DataInputStream(context.openFileInput(filename));
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            // A zero or negative count gives an empty map, and a file that ends early throws
            // EOFException, which callers see as an IOException.
            for (int count = in.readInt(); count > 0; count--) {
                String uri = in.readUTF();
                CacheItem item = new CacheItem();
                try {
                    // A state name the enum doesn't know becomes an IOException, so callers handle
                    // it like any other read failure.
                    item.state = CacheItem.CacheState.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    throw new IOException(e);
                }
                item.saved = in.readBoolean();
                item.fileName = in.readUTF();
                item.progress = in.readInt();
                // Items go straight into the map with no status reports; a URI that repeats keeps
                // its last entry.
                map.items.put(uri, item);
            }
        } finally {
            // The stream is closed even when reading fails midway, and the partly filled map is
            // then discarded.
            in.close();
        }
        return map;
    }
}
