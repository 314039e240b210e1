package com.SolroRex.sansinternet;

final class Audio590534$17
    implements TrackInfoCallback
{

    Audio590534$17(Audio590534 audio, AudioItem audioItem)
    {
        super();
        this$0 = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.showTrackInfoUI();
        this$0.trackInfoTitle = item.title;
        // When trackinfo is null, artist, album and year are blanked so values from an earlier
        // track do not remain.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared for an item.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.populateAndSizeTrackInfo();
        // All fields are filled before showingTrackInfo is set and dialog 2 is shown.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audio590534 this$0;
    final AudioItem item;
}
