/*
 * Holds one parsed server status line. parse builds a new instance for each line, while empty
 * returns a single shared instance whose counters are all zero.
 */
package com.galladex.umahkhoir;

/**
 * A stream server's status: whether it is online, its listener counts, its bitrate in kbps and
 * the title it plays.
 */
public final class TrackInfo {

    private static final TrackInfo EMPTY = new TrackInfo();

    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private String title = "";

    /**
     * The one instance that stands for "no information".
     */
    public static TrackInfo empty() {
        return EMPTY;
    }

    /**
     * Reads a SHOUTcast status line: "current listeners,status,peak listeners,max listeners,
     * unique listeners,bitrate,song title". The title may hold commas.
     */
    static TrackInfo parse(String line) {
        // The limit of 7 keeps any commas after the sixth separator inside the title, and a line
        // with fewer than seven fields is rejected.
        String[] fields = line.split(",", 7);
        if (fields.length < 7) {
            throw new IllegalArgumentException("Not a status line: " + line);
        }
        TrackInfo info = new TrackInfo();
        // Each numeric field is trimmed before parsing, so spaces around commas are accepted; a
        // non-numeric field throws NumberFormatException out of parse.
        info.currentListeners = Integer.parseInt(fields[0].trim());
        info.online = Integer.parseInt(fields[1].trim());
        info.peakListeners = Integer.parseInt(fields[2].trim());
        info.maxListeners = Integer.parseInt(fields[3].trim());
        info.uniqueListeners = Integer.parseInt(fields[4].trim());
        info.bitrate = Integer.parseInt(fields[5].trim());
        info.title = fields[6].trim();
        return info;
    }

    public String getTitle() {
        return title;
    }
}
