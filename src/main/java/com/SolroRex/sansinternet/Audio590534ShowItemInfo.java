/*
 * Shows an item's track info dialog from its own title and description alone, after closing the
 * indeterminate dialog and ending the fetch.
 */
package com.SolroRex.sansinternet;

final class Audio590534ShowItemInfo
    implements Runnable
{

    Audio590534ShowItemInfo(Audio590534 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio590534.ID_DIALOG_INDETERMINATE);
        activity.endTrackInfoFetch();
        activity.trackInfoTitle = item.title;
        // Artist, album, year and Shoutcast are blanked so that values left from a previously
        // shown track do not appear.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        // The track info dialog is shown last, after every field is set.
        activity.showDialog(Audio590534.ID_DIALOG_TRACK_INFO);
    }

    final Audio590534 activity;
    final AudioItem item;
}
