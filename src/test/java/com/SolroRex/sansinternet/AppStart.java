package com.SolroRex.sansinternet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as a person does: the manifest's MAIN/LAUNCHER activity, then a chosen entry of its list. */
public final class AppStart {
    private AppStart() {
    }

    /** Builds, shows and returns the launcher activity named by the manifest. */
    public static ActivityController<? extends Activity> launcher() throws ClassNotFoundException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, main.setClassName(info.activityInfo.packageName, info.activityInfo.name)).setup().visible();
    }

    /** Taps the launcher's entry at position and builds the screen it starts. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> open(Activity launcher, int position) throws ClassNotFoundException {
        ListView list = launcher.findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(position), position, position);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        Class<T> cls = (Class<T>) Class.forName(started.getComponent().getClassName());
        return Robolectric.buildActivity(cls, started).setup().visible();
    }

    /** Taps the launcher's entry whose screen class is given, and builds that screen. */
    public static <T extends Activity> ActivityController<T> open(Class<T> screen) throws ClassNotFoundException {
        Activity launcher = launcher().get();
        String[] classes = launcher.getResources().getStringArray(R.array.activity_000_classes);
        return open(launcher, java.util.Arrays.asList(classes).indexOf(screen.getName()));
    }
}
