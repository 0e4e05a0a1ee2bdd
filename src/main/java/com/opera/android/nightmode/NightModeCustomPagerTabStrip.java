/*
 * Adds a night-mode drawable state to CustomPagerTabStrip: the "night_mode" setting is read on
 * attach and after a temporary detach (skipped in edit mode), stored via setNightMode, and merged
 * into the state set by onCreateDrawableState.
 */
package com.opera.android.nightmode;

import android.content.Context;
import android.util.AttributeSet;

import com.opera.android.custom_views.CustomPagerTabStrip;
import com.opera.android.settings.SettingsManager;

import unnamed.DrawableStateSets;
import unnamed.NightModeAware;

/**
 * Implementation of {@link NightModeAware} interface for {@link CustomPagerTabStrip}.
 */
public class NightModeCustomPagerTabStrip extends CustomPagerTabStrip
        implements NightModeAware {
    /**
     * Public, and read by subclasses such as StartPagePagerTabStrip to compare with the incoming
     * value before they call setNightMode.
     */
    public boolean nightMode;

    public NightModeCustomPagerTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setNightMode(boolean nightMode) {
        // Equal values return early, so repeated attach events cost no drawable refresh.
        if (nightMode != this.nightMode) {
            this.nightMode = nightMode;
            refreshDrawableState();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode())
            setNightMode(SettingsManager.getInstance().getBoolean(
                    "night_mode"));
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // The slot count must match the merge below: with night mode off, no space is added and
        // nothing is merged.
        int[] drawableState = super.onCreateDrawableState(
                extraSpace + (nightMode ? DrawableStateSets.NIGHT_MODE_STATE.length : 0));
        if (nightMode) mergeDrawableStates(drawableState, DrawableStateSets.NIGHT_MODE_STATE);
        return drawableState;
    }

    @Override
    public void onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach();
        if (!isInEditMode()) {
            setNightMode(SettingsManager.getInstance().getBoolean("night_mode"));
        }
    }
}
