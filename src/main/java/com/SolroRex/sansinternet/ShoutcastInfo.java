package com.SolroRex.sansinternet;

import java.util.regex.Pattern;

/**
 * A live stream's status as a Shoutcast v1 server shows it on its "/7.html" page:
 * "currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle".
 */
public class ShoutcastInfo {
    /** A status line: six numbers and the song title, which may hold commas. */
    static final Pattern FORMAT = Pattern.compile("\\d+(,\\d+){5},.*", Pattern.DOTALL);

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    /** Non-zero when the stream is online. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    public ShoutcastInfo() {
    }

    /** Parses a status line in {@link #FORMAT}. */
    public ShoutcastInfo(String raw) {
        String[] fields = raw.split(",", 7);
        currentListeners = Integer.parseInt(fields[0]);
        status = Integer.parseInt(fields[1]);
        peakListeners = Integer.parseInt(fields[2]);
        maxListeners = Integer.parseInt(fields[3]);
        uniqueListeners = Integer.parseInt(fields[4]);
        bitrate = Integer.parseInt(fields[5]);
        songTitle = fields[6].trim();
    }

    /** The shared "no info" value; callers compare against it with ==. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The current song title, "" when there is none. */
    public String getSongTitle() {
        return songTitle;
    }
}
