/*
 * Shows an item's track-info dialog on the Audio590536 screen from only its title and description,
 * after removing the task-running dialog; the fields are set first, then showingTrackInfo, then
 * the dialog.
 */
package com.SolroRex.sansinternet;

    final class Audio590536ShowItemInfo
            implements Runnable
    {

        @Override
        public final void run()
        {
            activity.removeDialog(Audio590536.DIALOG_TASK_RUNNING);
            activity.endTrackInfoFetch();
            activity.trackInfoTitle = item.title;
            // Blanked so an earlier track's values do not remain.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            activity.resetTrackInfoScroll();
            activity.showingTrackInfo = true;
            activity.showDialog(Audio590536.DIALOG_TRACK_INFO);
        }

        final Audio590536 activity;
        final AudioItem item;

        Audio590536ShowItemInfo(Audio590536 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }
}
