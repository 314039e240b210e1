package com.SolroRex.sansinternet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.util.List;

/** Collects the app's local broadcasts for a test, as the screens' receivers get them (the default category). */
final class LocalBroadcasts {
    private LocalBroadcasts() {
    }

    /** Adds each local broadcast of these actions to received, in the order sent; returns the receiver, to unregister. */
    static BroadcastReceiver collect(Context context, List<Intent> received, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        return receiver;
    }
}
