package com.SolroRex.sansinternet;

import android.widget.Toast;

final class Audio590534$19
    implements Runnable
{

    Audio590534$19(Audio590534 audio)
    {
        super();
        this$0 = audio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is dismissed first.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio590534 this$0;
}
