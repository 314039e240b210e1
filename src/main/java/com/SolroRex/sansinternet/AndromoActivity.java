package com.SolroRex.sansinternet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import java.util.Arrays;

/**
 * Base of the audio screens: the screen's content, a Toolbar as the action bar with Up to the parent
 * screen, and the toolbar colours handed to the screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Answers whether the parent screen, the one that lists this screen's class, can be reached for Up. */
    public static class ParentChecker {
        public ParentChecker() {
        }

        /** True when the activity's class is in its parent's class list; the app has one theme family. */
        public boolean isReachable(Activity activity, String themeName) {
            return activity instanceof AndromoActivity && Arrays.asList(((AndromoActivity) activity)
                    .getParentClassNamesArray()).contains(activity.getClass().getName());
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    /** The class names of the screens that the parent activity lists. */
    public abstract String[] getParentClassNamesArray();

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConnectivityChecker.init(getApplicationContext());
        setContentView();
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /** Hands the toolbar colours to the screen once its onCreate has built the views they paint. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        int foreground = theme != 0 ? ThemeUtils.getActiveColor(ThemeUtils.resolveTheme(this, theme)) : -1;
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), foreground);
    }

    /** The title shown in the toolbar (AppCompat passes the activity's title on to the action bar). */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** The base's own menu items; it has none, so the screen's menu is shown as it is. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent parent = NavUtils.getParentActivityIntent(this);
        if (item.getItemId() == android.R.id.home && isParentReachable() && parent != null) {
            // The parent (the manifest's parentActivityName) is below this screen in the same task.
            startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Called when a deferred ad load happens; the ad stand-in never defers one. */
    public void onDelayedAdLoad() {
    }

    /** The toolbar's background and foreground colours; -1 means no colour. */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }
}
