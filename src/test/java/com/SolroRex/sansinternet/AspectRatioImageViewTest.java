/*
 * Checks the measured size of two AspectRatioImageViews that each hold a 200x100 drawable and a
 * widthRatio of 0.5: one whose referenceViewId names its parent frame, and one whose reference id
 * matches no ancestor.
 */
package com.SolroRex.sansinternet;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    @Test
    public void sizeFollowsTheDrawableRatioWithinTheReferenceAncestorsShare() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        FrameLayout frame = new FrameLayout(activity);
        // The id that the capped view's referenceViewId names, so its reference is this
        // 400-pixel-wide frame.
        frame.setId(android.R.id.widget_frame);
        AspectRatioImageView capped = image(activity, "@android:id/widget_frame");
        // no ancestor has this id: the walk goes up to the window's root and stops there
        AspectRatioImageView uncapped = image(activity, "@android:id/empty");
        frame.addView(capped);
        frame.addView(uncapped);
        activity.setContentView(frame, new FrameLayout.LayoutParams(400, 800));
        frame.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        // Half of the frame's 400 gives a width of 200, and the drawable's 2:1 shape gives a
        // height of 200 / 2 = 100.
        assertEquals(200, capped.getMeasuredWidth());
        assertEquals(100, capped.getMeasuredHeight());
        // Without a matching ancestor the view takes the full 400 width, and 400 / 2 = 200 high.
        assertEquals(400, uncapped.getMeasuredWidth());
        assertEquals(200, uncapped.getMeasuredHeight());
    }

    /**
     * Both views fit their width and height to the drawable; only the reference id differs between
     * them.
     */
    private static AspectRatioImageView image(Activity activity, String referenceViewId) {
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjustToDrawable, "width|height")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.referenceViewId, referenceViewId)
                .build());
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        return view;
    }
}
