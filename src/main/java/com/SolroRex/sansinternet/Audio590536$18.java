package com.SolroRex.sansinternet;

    final class Audio590536$18
            implements Runnable
    {

        @Override
        public final void run()
        {
            // Shows the same dialog as the track-info callback, with only title and description
            // filled in. Artist, album, year and shoutcast are blank.
            this$0.removeDialog(3);
            this$0.showTrackInfoUI();
            this$0.trackInfoTitle = audioItem.title;
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
            this$0.trackInfoShoutcast = "";
            this$0.trackInfoDescription = audioItem.description;
            this$0.populateAndSizeTrackInfo();
            this$0.showingTrackInfo = true;
            this$0.showDialog(2);
        }

        final Audio590536 this$0;
        final AudioItem audioItem;

        Audio590536$18(Audio590536 audio, AudioItem audioitem)
        {
            this$0 = audio;
            audioItem = audioitem;
        }
}
