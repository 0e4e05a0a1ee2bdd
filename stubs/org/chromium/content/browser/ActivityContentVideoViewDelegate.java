/*
 * Stand-in for the Chromium content engine, a renderer that is not rebuilt (its native library is
 * not shipped): hands full-screen video to
 * an activity.
 */
package org.chromium.content.browser;

import android.app.Activity;

public class ActivityContentVideoViewDelegate {
    private final Activity activity;

    public ActivityContentVideoViewDelegate(Activity activity) {
        this.activity = activity;
    }
}
