package com.SolroRex.sansinternet;

import android.widget.Toast;

    final class Audio590536ShowTrackInfoError
            implements Runnable
    {

        @Override
        public final void run()
        {
            activity.removeDialog(3);
            // A duration of 1 is Toast.LENGTH_LONG.
            Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
        }

        final Audio590536 activity;

        Audio590536ShowTrackInfoError(Audio590536 activity)
        {
            this.activity = activity;
        }
}
