package com.SolroRex.sansinternet;

/** Receives a live stream's info from BadHtmlTask: the info and no error, or ShoutcastInfo.empty() and the error. */
public interface ShoutcastInfoHandler {
    void onShoutcastInfo(ShoutcastInfo info, Throwable error);
}
