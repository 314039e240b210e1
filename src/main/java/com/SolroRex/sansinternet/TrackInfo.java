package com.SolroRex.sansinternet;

/** The artist, album and year tags of a file or asset (not the stream info, that is ShoutcastInfo). */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;

    public TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
