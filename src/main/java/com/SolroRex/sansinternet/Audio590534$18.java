package com.SolroRex.sansinternet;

final class Audio590534$18
    implements Runnable
{

    Audio590534$18(Audio590534 audio, AudioItem audioItem)
    {
        super();
        this$0 = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.showTrackInfoUI();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.populateAndSizeTrackInfo();
        this$0.showingTrackInfo = true;
        // Dialog 2 is shown last, after every field is set.
        this$0.showDialog(2);
    }

    final Audio590534 this$0;
    final AudioItem item;
}
