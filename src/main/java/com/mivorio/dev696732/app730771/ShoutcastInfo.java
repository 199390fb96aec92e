/*
 * Holds the numbers and song title of a Shoutcast status page, filled in by parse from the page
 * text. empty() gives one shared instance whose numbers are 0 and whose title is empty.
 */
package com.mivorio.dev696732.app730771;

/**
 * The status of a Shoutcast stream, as its status page {@code /7.html} gives it: one line of
 * current listeners, stream status (1 online, 0 offline), peak listeners, maximum listeners,
 * unique listeners, bitrate and the song title, separated by commas.
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    /** Stands for a stream that is not asked for its status. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * Reads the status page's text, or returns null when it holds no status line: fewer than
     * seven fields, or a number field that is not a number. The song title may hold commas.
     */
    static ShoutcastInfo parse(final String html) {
        // Tags are stripped before splitting, and the limit of 7 keeps every comma after the sixth
        // inside the title. For example, 12,1,40,100,9,128,Band, Live gives 12 current listeners,
        // status 1 and the title "Band, Live".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            // The fields are read in the page's order, not in the order the fields are declared,
            // so the status comes second.
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = fields[6].trim();
        return info;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
