package com.mivorio.dev696732.app730771;

// SKELETON: to be written for real
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    public static ShoutcastInfo empty() { return EMPTY; }
    public String getSongTitle() { return ""; }
}
