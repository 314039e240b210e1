/*
 * Carries one AudioItem through a BadHtmlTask for Audio590534. Success shows the parsed Shoutcast
 * info against that item. A failure with an ignored code leaves lastBadUrl holding its earlier
 * value, so it may point at an older failure.
 */
package com.SolroRex.sansinternet;

final class Audio590534ShoutcastInfoListener
    implements BadHtmlTask.ResultListener
{

    Audio590534ShoutcastInfoListener(Audio590534 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info)
    {
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onBadHtml(String url, int code)
    {
        // Codes -3 and NO_DATA both store url in lastBadUrl. Every other code is ignored.
        if(code == -3)
            activity.lastBadUrl = url;
        else
        if(code == BadHtmlTask.NO_DATA)
            activity.lastBadUrl = url;
    }

    final Audio590534 activity;
    final AudioItem item;
}
