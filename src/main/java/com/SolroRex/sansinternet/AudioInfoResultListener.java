package com.SolroRex.sansinternet;

/**
 * Receives a track info task's result once: BadHtmlTask gives the stream info (null for a page
 * without stream info); the tag tasks give ShoutcastInfo.empty().
 */
public interface AudioInfoResultListener {
    void onAudioInfoResult(ShoutcastInfo info);
}
