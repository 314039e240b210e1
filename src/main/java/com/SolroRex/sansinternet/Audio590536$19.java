package com.SolroRex.sansinternet;

import android.widget.Toast;

    final class Audio590536$19
            implements Runnable
    {

        @Override
        public final void run()
        {
            this$0.removeDialog(3);
            // A duration of 1 is Toast.LENGTH_LONG.
            Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
        }

        final Audio590536 this$0;

        Audio590536$19(Audio590536 audio)
        {
            this$0 = audio;
        }
}
