/*
 * Renders the app's screens for inspection rather than asserting anything. start() gets the
 * launcher from AppStart and passes it to show(). show() prints the view tree through print() and
 * draws the decor view at a fixed 480x800 into a PNG. When a screen index is given, a
 * ScreenHarness stays open while that screen is opened, pumped and drawn, and try-with-resources
 * closes it afterwards.
 */
package com.SolroRex.sansinternet;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: {@code mvn -B test -Dtest=LauncherRun}. Runs the manifest's launcher under Robolectric,
 * prints its view tree with texts and writes target/launcher.png. With {@code -Dscreen=N} it then taps
 * entry N (0-5) and does the same for that screen (target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherRun {
    @Test
    public void start() throws Exception {
        Activity launcher = AppStart.launcher().get();
        show(launcher, "target/launcher.png");
        String screen = System.getProperty("screen");
        // An empty property is treated the same as an absent one, and only the launcher is shown.
        if (screen != null && !screen.isEmpty()) {
            try (ScreenHarness harness = new ScreenHarness()) {
                // A value that is not a number makes parseInt throw, which fails the run.
                Activity shown = AppStart.open(launcher, Integer.parseInt(screen)).get();
                harness.pump();
                show(shown, "target/screen.png");
            }
        }
    }

    private static void show(Activity activity, String png) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getName());
        print(root, "");
        // No real window lays the view out here, so it is measured and laid out at exactly 480x800
        // before it is drawn.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture: " + png);
    }

    private static void print(View view, String indent) {
        // Text is shown only for TextView and its subclasses; every other view prints just its
        // class name.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // A hidden view is left out, but its children are still walked, so a visible child of a
        // hidden group is still printed.
        if (view.getVisibility() == View.VISIBLE) {
            System.out.println(indent + view.getClass().getSimpleName() + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
