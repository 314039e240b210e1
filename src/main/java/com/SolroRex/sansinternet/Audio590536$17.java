package com.SolroRex.sansinternet;

    final class Audio590536$17
            implements TrackInfoCallback
    {

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            // Dialog 3 is removed before dialog 2 is shown for this item.
            this$0.removeDialog(3);
            this$0.showTrackInfoUI();
            this$0.trackInfoTitle = audioItem.title;
            // A null result blanks artist, album and year so the previous track's values are not
            // shown.
            if (trackinfo != null)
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
            // Shoutcast text is always cleared for this path.
            this$0.trackInfoShoutcast = "";
            this$0.trackInfoDescription = audioItem.description;
            this$0.populateAndSizeTrackInfo();
            this$0.showingTrackInfo = true;
            this$0.showDialog(2);
        }

        final Audio590536 this$0;
        final AudioItem audioItem;

        Audio590536$17(Audio590536 audio, AudioItem audioitem)
        {
            this$0 = audio;
            audioItem = audioitem;
        }
}
