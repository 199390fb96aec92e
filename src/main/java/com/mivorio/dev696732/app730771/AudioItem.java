/*
 * Describes one playlist entry and how it is reached: hasUrl, isAsset and isCacheable classify it
 * from its URI and type, and isSame and areSame compare entries by URI and type only. It is passed
 * as a Parcelable, whose writer and CREATOR must keep the same field order.
 */
package com.mivorio.dev696732.app730771;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a packaged file (its uri is relative to the playlist's audio folder),
 * a remote file or a live stream at a URL, or a playlist file that expands into tracks.
 */
public class AudioItem implements Parcelable {
    public enum Type {
        FILE,
        STREAM,
        PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The type named in a track types array: "file", "stream" or "playlist". */
        static Type fromName(final String name) {
            // Trims and upper-cases in the US locale, so "playlist" becomes PLAYLIST even where
            // the default locale would change the i; an unknown name throws
            // IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(java.util.Locale.US));
        }
    }

    /**
     * The single shared empty item; isSame refuses it on either side, so it matches no item, not
     * even itself.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public String title;
    public String description;
    public String uri;
    public String album;
    public String artist;
    public String year;
    public Type type;

    public AudioItem(final String uri, final String title, final String description, final Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An item that is no track; it is the same as no other item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean hasUrl() {
        return (uri != null) && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** A packaged file, opened from the app's assets. */
    public boolean isAsset() {
        return (uri != null) && (uri.length() > 0) && !uri.contains(":");
    }

    /** A remote file, which the download cache can keep. */
    public boolean isCacheable() {
        // Live streams and playlists never count as cacheable, even at an http URL.
        return hasUrl() && (type == Type.FILE);
    }

    public boolean isSame(final AudioItem other) {
        // Title, description and tags are not compared, and an item with a null uri matches
        // nothing.
        return (other != null) && (other != EMPTY) && (this != EMPTY) && (uri != null) && uri.equals(other.uri)
                && (type == other.type);
    }

    public static boolean areSame(final AudioItem first, final AudioItem second) {
        // Two nulls count as the same, and so does EMPTY with itself through ==, although isSame
        // alone refuses it.
        return (first == second) || ((first != null) && first.isSame(second));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The type is written by its name, so it must not be null here.
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            // Reads in the order writeToParcel writes: uri, title, description and type, then
            // album, artist and year; Java evaluates the constructor's arguments left to right,
            // which keeps the first four in that order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
