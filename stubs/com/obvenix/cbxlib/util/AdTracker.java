/*
 * Stand-in for the statistics tracker of the obvenix ad library (absent from the sources): it
 * reports nothing.
 */
package com.obvenix.cbxlib.util;

import android.content.Context;

public class AdTracker {
    private static AdTracker instance;

    public static synchronized AdTracker getInstance() {
        if (instance == null) {
            instance = new AdTracker();
        }
        return instance;
    }

    public void track(Context context, int id) {
    }
}
