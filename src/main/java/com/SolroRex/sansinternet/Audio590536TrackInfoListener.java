package com.SolroRex.sansinternet;

    final class Audio590536TrackInfoListener
            implements TrackInfoCallback
    {

        @Override
        public final void onTrackInfo(TrackInfo info)
        {
            // Dialog 3 is removed before dialog 2 is shown for this item.
            activity.removeDialog(3);
            activity.showTrackInfoUI();
            activity.trackInfoTitle = item.title;
            // A null result blanks artist, album and year so the previous track's values are not
            // shown.
            if (info != null)
            {
                activity.trackInfoArtist = info.artist;
                activity.trackInfoAlbum = info.album;
                activity.trackInfoYear = info.year;
            } else
            {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            // Shoutcast text is always cleared for this path.
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.populateAndSizeTrackInfo();
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }

        final Audio590536 activity;
        final AudioItem item;

        Audio590536TrackInfoListener(Audio590536 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }
}
