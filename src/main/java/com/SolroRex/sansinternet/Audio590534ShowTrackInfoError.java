/*
 * Failure path of Audio590534's track info lookup: it closes the indeterminate dialog and shows
 * unable_to_get_track_info. The track info dialog is not opened.
 */
package com.SolroRex.sansinternet;

import android.widget.Toast;

final class Audio590534ShowTrackInfoError
    implements Runnable
{

    Audio590534ShowTrackInfoError(Audio590534 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio590534.ID_DIALOG_INDETERMINATE);
        // A long toast. The progress dialog is dismissed first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio590534 activity;
}
