/*
 * Checks that the launcher's list shows the six screens in order and that tapping a row starts
 * that screen's activity. The expected title for each row is looked up by the resource name
 * "<screen>_activity_title".
 */
package com.SolroRex.sansinternet;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void listsTheSixScreensByTitleAndOpensTheChosenOne() throws Exception {
        Activity launcher = AppStart.launcher().get();
        ListView list = launcher.findViewById(android.R.id.list);
        String[] screens = {"Audio589699", "Audio590282", "Audio590288", "Audio590528", "Audio590534", "Audio590536"};
        // Counts the rows laid out on screen, so all six must be visible at once.
        assertEquals(screens.length, list.getChildCount());
        for (int i = 0; i < screens.length; i++) {
            // A missing title resource gives 0 here, and getString then throws.
            int title = launcher.getResources().getIdentifier(screens[i] + "_activity_title", "string", launcher.getPackageName());
            assertEquals(launcher.getString(title), ((TextView) list.getChildAt(i)).getText().toString());
        }
        // Position 4 is screens[4], so Audio590534 must be the activity started next.
        list.performItemClick(list.getChildAt(4), 4, 4);
        assertEquals("com.SolroRex.sansinternet.Audio590534",
                org.robolectric.Shadows.shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }
}
