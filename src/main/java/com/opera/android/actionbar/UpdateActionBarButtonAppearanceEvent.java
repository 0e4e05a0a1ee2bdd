/*
 * Event carrying the alpha value for action bar button appearance.
 */
package com.opera.android.actionbar;

public class UpdateActionBarButtonAppearanceEvent {
    public final float alpha;

    public UpdateActionBarButtonAppearanceEvent(float alpha) {
        this.alpha = alpha;
    }
}
