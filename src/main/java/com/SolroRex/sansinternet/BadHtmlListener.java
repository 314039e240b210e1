package com.SolroRex.sansinternet;

/** Receives BadHtmlTask's stream info, or the url whose page gave no stream info. */
public interface BadHtmlListener {
    void onInfoReady(ShoutcastInfo info);

    void onBadHtml(String url);
}
