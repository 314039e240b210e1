package com.SolroRex.sansinternet;

final class Audio590534$16
    implements BadHtmlTask.ResultListener
{

    Audio590534$16(Audio590534 audio, AudioItem audioItem)
    {
        super();
        this$0 = audio;
        item = audioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo track)
    {
        this$0.showTrackInfo(item, track);
    }

    @Override
    public final void onBadHtml(String s, int i)
    {
        // Codes -3 (0xfffffffd) and -1 both store s in lastBadHtml. Every other code is ignored.
        if(i == 0xfffffffd)
            this$0.lastBadHtml = s;
        else
        if(i == -1)
            this$0.lastBadHtml = s;
    }

    final Audio590534 this$0;
    final AudioItem item;
}
