/*
 * A TableLayout with a night-mode drawable state tied to the "night_mode" setting, read on attach
 * and after a temporary detach except in edit mode; onCreateDrawableState merges NIGHT_MODE_STATE
 * in while the flag is on.
 */
package com.opera.android.nightmode;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TableLayout;

import com.opera.android.settings.SettingsManager;

import unnamed.DrawableStateSets;
import unnamed.NightModeAware;

public class NightModeTableLayout extends TableLayout implements
        NightModeAware {
    protected boolean nightMode;

    /**
     * The only constructor takes attributes, so this layout is built from XML or with an explicit
     * AttributeSet.
     */
    public NightModeTableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void setNightMode(boolean nightMode) {
        // Unchanged values return early, avoiding a needless drawable-state rebuild.
        if (nightMode != this.nightMode) {
            this.nightMode = nightMode;
            refreshDrawableState();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode())
            setNightMode(SettingsManager.getInstance().getBoolean(
                    "night_mode"));
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Extra space keeps NIGHT_MODE_STATE within the array that mergeDrawableStates fills.
        int[] drawableState = super.onCreateDrawableState(extraSpace
                + (nightMode ? DrawableStateSets.NIGHT_MODE_STATE.length : 0));
        if (nightMode) {
            mergeDrawableStates(drawableState,
                    DrawableStateSets.NIGHT_MODE_STATE);
        }
        return drawableState;
    }

    @Override
    public void onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach();
        if (!isInEditMode())
            setNightMode(SettingsManager.getInstance().getBoolean(
                    "night_mode"));
    }
}
