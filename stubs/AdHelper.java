// Stand-in for the ad service: it lets the screens' ad calls run and shows no ad.
package com.SolroRex.sansinternet;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdHelper {
    /** Would show the content banner in the container (may be null); the stand-in leaves it empty. */
    public static void showContentAd(Activity activity, LinearLayout container) {
    }

    /** Would resume the ad service after a restart; the stand-in has nothing to resume. */
    public static void resume() {
    }
}
