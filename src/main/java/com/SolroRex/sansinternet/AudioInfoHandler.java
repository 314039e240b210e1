package com.SolroRex.sansinternet;

/** Receives the tags of a file or asset from AssetInfoTask or StreamInfoTask; error is null when they were read. */
public interface AudioInfoHandler {
    void onAudioInfo(String artist, String album, String title, String year, Throwable error);
}
