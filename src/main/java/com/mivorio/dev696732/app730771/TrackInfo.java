/*
 * Carries four tags of one track. The title is fixed at construction, while the other tags are
 * public fields that callers may overwrite.
 */
package com.mivorio.dev696732.app730771;

/**
 * The tags of an audio file. A tag the file lacks is null.
 */
public class TrackInfo {
    private final String title;
    public String artist;
    public String album;
    public String year;

    TrackInfo(final String title, final String artist, final String album, final String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }

    /**
     * The tags MediaMetadataRetriever reads hold no description, so there is none: the page shows
     * the item's own.
     */
    public String getDescription() {
        // This returns null whatever the tags are, so callers must handle a missing description.
        return null;
    }
}
