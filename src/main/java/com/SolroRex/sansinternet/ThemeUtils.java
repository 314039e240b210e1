package com.SolroRex.sansinternet;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;

/** Colours for the music controls, taken from the app theme and the toolbar's theme. */
public class ThemeUtils {
    /** The resource a theme attribute points to, or 0 when it is unset. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedArray attributes = context.obtainStyledAttributes(new int[] {attr});
        int id = attributes.getResourceId(0, 0);
        attributes.recycle();
        return id;
    }

    /** The base (background) colour of the given theme, white when the theme sets none. */
    public static int resolveTheme(Context context, int themeRes) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeRes, true);
        TypedArray attributes = theme.obtainStyledAttributes(new int[] {android.R.attr.colorBackground});
        int color = attributes.getColor(0, Color.WHITE);
        attributes.recycle();
        return color;
    }

    /** White on a dark theme colour, black on a light one. */
    public static int getActiveColor(int themeColor) {
        double luminance = 0.299 * Color.red(themeColor) + 0.587 * Color.green(themeColor) + 0.114 * Color.blue(themeColor);
        return luminance < 128 ? Color.WHITE : Color.BLACK;
    }

    /** The active colour dimmed a third of the way towards the theme colour. */
    public static int getInactiveColor(int themeColor, int activeColor) {
        return Color.rgb((Color.red(themeColor) + 2 * Color.red(activeColor)) / 3,
                (Color.green(themeColor) + 2 * Color.green(activeColor)) / 3,
                (Color.blue(themeColor) + 2 * Color.blue(activeColor)) / 3);
    }

    /** The colour value of a theme attribute, 0 when it is unset. */
    public static int resolveColor(Context context, int attr) {
        TypedArray attributes = context.obtainStyledAttributes(new int[] {attr});
        int color = attributes.getColor(0, 0);
        attributes.recycle();
        return color;
    }
}
