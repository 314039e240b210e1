package com.SolroRex.sansinternet;

final class Audio590534TrackInfoListener
    implements TrackInfoCallback
{

    Audio590534TrackInfoListener(Audio590534 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        activity.removeDialog(Audio590534.ID_DIALOG_INDETERMINATE);
        activity.endTrackInfoFetch();
        activity.trackInfoTitle = item.title;
        // When info is null, artist, album and year are blanked so values from an earlier
        // track do not remain.
        if(info != null)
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
        // The shoutcast field is always cleared for an item.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        // All fields are filled before showingTrackInfo is set and the track info dialog is shown.
        activity.showingTrackInfo = true;
        activity.showDialog(Audio590534.ID_DIALOG_TRACK_INFO);
    }

    final Audio590534 activity;
    final AudioItem item;
}
