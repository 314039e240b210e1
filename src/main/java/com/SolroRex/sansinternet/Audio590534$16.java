package com.SolroRex.sansinternet;

final class Audio590534$16
    implements TrackLoader.TrackListener
{

    Audio590534$16(Audio590534 audio, AudioItem audioItem)
    {
        super();
        this$0 = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackLoaded(Track track)
    {
        Audio590534.access$3300(this$0, item, track);
    }

    @Override
    public final void onTrackError(String s, int i)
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
