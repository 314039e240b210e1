/*
 * Failure path of Audio590536's track info lookup: it closes DIALOG_TASK_RUNNING, then shows
 * unable_to_get_track_info as a long toast, and leaves the track info fields unchanged.
 */
package com.SolroRex.sansinternet;

import android.widget.Toast;

    final class Audio590536ShowTrackInfoError
            implements Runnable
    {

        @Override
        public final void run()
        {
            activity.removeDialog(Audio590536.DIALOG_TASK_RUNNING);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audio590536 activity;

        Audio590536ShowTrackInfoError(Audio590536 activity)
        {
            this.activity = activity;
        }
}
