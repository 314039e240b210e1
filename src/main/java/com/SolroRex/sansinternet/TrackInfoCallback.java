package com.SolroRex.sansinternet;

/** Receives the artist, album and year read from a file or asset, or null when there are none. */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
