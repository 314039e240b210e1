/*
 * Receives the album lookup result for one item, fills the Audio590536 screen's shared track-info
 * fields from the item and the result, then opens the track-info dialog.
 */
package com.SolroRex.sansinternet;

    final class Audio590536TrackInfoListener
            implements TrackInfoCallback
    {

        @Override
        public final void onTrackInfo(TrackInfo info)
        {
            // The progress dialog is removed before the track-info dialog is shown for this item.
            activity.removeDialog(Audio590536.DIALOG_TASK_RUNNING);
            activity.endTrackInfoFetch();
            activity.trackInfoTitle = item.title;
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
            // This path reads no stream info, so the field is cleared.
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.resetTrackInfoScroll();
            activity.showingTrackInfo = true;
            activity.showDialog(Audio590536.DIALOG_TRACK_INFO);
        }

        final Audio590536 activity;
        final AudioItem item;

        Audio590536TrackInfoListener(Audio590536 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }
}
