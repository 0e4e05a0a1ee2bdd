package com.opera.android;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * The size of a tab's thumbnail in the tab menu, and the scale that turns a captured page into
 * one. A thumbnail is half the screen's short side wide (at most 2.6 inches) and 160/340 of that
 * high, as in OpxTabContainer.
 */
public class TabContainer {

    private TabContainer() {
    }

    private static int getTabWidth() {
        DisplayMetrics display = Resources.getSystem().getDisplayMetrics();
        int width = Math.min(display.widthPixels, display.heightPixels) / 2;
        return Math.min(width, (int) (display.densityDpi * 2.6f));
    }

    /**
     * The scale by which a width x height capture just covers a thumbnail on both axes; never
     * above 1, so a capture is never enlarged.
     */
    public static float getSnapshotScale(int width, int height) {
        if (width <= 0 || height <= 0) {
            return 1;
        }
        int tabWidth = getTabWidth();
        int tabHeight = tabWidth * 160 / 340;
        return Math.min(1f, Math.max((float) tabWidth / width, (float) tabHeight / height));
    }

    public static float computeAspectScale(int width, int height) {
        return getSnapshotScale(width, height);
    }
}
