package com.mivorio.dev696732.app730771;

// SKELETON: to be written for real
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
    public String getTitle() { return null; }
    public String getArtist() { return artist; }
    public String getAlbum() { return album; }
    public String getYear() { return year; }
    public String getDescription() { return null; }
}
