/*
 * A HorizontalScrollView carrying a night-mode drawable state. It syncs with the "night_mode"
 * setting on attach and when a temporary detach ends, unless shown in the layout editor, and
 * exposes the state to drawables through onCreateDrawableState.
 */
package com.opera.android.nightmode;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import com.opera.android.settings.SettingsManager;

import unnamed.DrawableStateSets;
import unnamed.NightModeAware;

public class NightModeHorizontalScrollView extends HorizontalScrollView
        implements NightModeAware {
    protected boolean nightMode;

    /**
     * There is no Context-only constructor; creating this view in code needs an AttributeSet
     * argument as well.
     */
    public NightModeHorizontalScrollView(Context context, AttributeSet attrs,
                                         int defStyle) {
        super(context, attrs, defStyle);
    }

    public NightModeHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void setNightMode(boolean nightMode) {
        // Refreshes the drawable state only on a real change; the final modifier keeps subclasses
        // from dropping this check.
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
        // Adds NIGHT_MODE_STATE's length to the requested space only in night mode, so
        // mergeDrawableStates has room for it.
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
