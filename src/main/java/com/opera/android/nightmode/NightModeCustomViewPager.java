/*
 * Gives CustomViewPager a night-mode drawable state driven by the "night_mode" setting. The value
 * is fetched from SettingsManager on attach and after a temporary detach, outside the layout
 * editor; setNightMode stores it and refreshes the drawable state, and onCreateDrawableState
 * appends NIGHT_MODE_STATE while it is set.
 */
package com.opera.android.nightmode;

import android.content.Context;
import android.util.AttributeSet;

import com.opera.android.custom_views.CustomViewPager;
import com.opera.android.settings.SettingsManager;

import unnamed.DrawableStateSets;
import unnamed.NightModeAware;

/**
 * Implementation of {@link NightModeAware} interface for {@link com.opera.android.custom_views.CustomViewPager}.
 */
public class NightModeCustomViewPager extends CustomViewPager
        implements NightModeAware {
    /**
     * Protected so subclasses can read the flag; change it only through setNightMode, which also
     * refreshes the drawable state.
     */
    protected boolean nightMode;

    public NightModeCustomViewPager(Context context) {
        super(context);
    }

    public NightModeCustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NightModeCustomViewPager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Final, so subclasses cannot add work here; they see changes only through the refreshed
     * drawable state.
     */
    @Override
    public final void setNightMode(boolean nightMode) {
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
        // Extra room is reserved only when the state will be merged, keeping the array size in
        // step with mergeDrawableStates.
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
