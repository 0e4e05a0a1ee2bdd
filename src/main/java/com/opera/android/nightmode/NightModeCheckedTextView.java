/*
 * A CheckedTextView that exposes night mode as an extra drawable state, so state-list backgrounds
 * and colours can switch with the "night_mode" setting. The flag is pulled from SettingsManager
 * whenever the view attaches or returns from a temporary detach, except in the layout editor, and
 * setNightMode rebuilds the drawable state only when the value actually changes.
 */
package com.opera.android.nightmode;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

import com.opera.android.settings.SettingsManager;

import unnamed.DrawableStateSets;
import unnamed.NightModeAware;

public class NightModeCheckedTextView extends CheckedTextView
        implements NightModeAware {
    /**
     * Writing this public field directly bypasses refreshDrawableState; go through setNightMode so
     * the drawable state follows.
     */
    public boolean nightMode;

    public NightModeCheckedTextView(Context context, AttributeSet attrs,
                                    int defStyle) {
        super(context, attrs, defStyle);
    }

    public NightModeCheckedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NightModeCheckedTextView(Context context) {
        super(context);
    }

    @Override
    public void setNightMode(boolean nightMode) {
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
        // The extra slots give mergeDrawableStates room for NIGHT_MODE_STATE, which would
        // otherwise not fit in the array.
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
