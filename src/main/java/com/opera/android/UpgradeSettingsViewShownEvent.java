package com.opera.android;

import android.view.View;

/**
 * Posted when the upgrade settings view has been shown.
 */
public class UpgradeSettingsViewShownEvent {
    public final View view;

    public UpgradeSettingsViewShownEvent(View view) {
        this.view = view;
    }
}
