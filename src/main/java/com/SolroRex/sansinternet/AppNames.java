package com.SolroRex.sansinternet;

import android.content.Context;

/** Names the app where a share has nothing better to name ("listening to <app>"). */
public class AppNames {
    /** The key of the app's own name: its string resource. */
    public static int getDefaultNameKey(Context context) {
        return R.string.app_name;
    }

    /** The display name for a key from getDefaultNameKey. */
    public static String getName(Context context, int nameKey) {
        return context.getString(nameKey);
    }
}
