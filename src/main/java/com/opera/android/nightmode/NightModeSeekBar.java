/*
 * A SeekBar that adds NightModeHelper.nightModeState to its drawable state while nightMode is set,
 * so state-list drawables can switch to night variants. The flag is reloaded from the "night_mode"
 * setting when the view is attached or finishes a temporary detach, except in the layout editor.
 * setNightMode refreshes the drawable state only when the value changes.
 */
package com.opera.android.nightmode;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.opera.android.settings.SettingsManager;

import unnamed.NightModeAware;
import unnamed.NightModeHelper;

public class NightModeSeekBar extends SeekBar implements NightModeAware {
    protected boolean nightMode;

    public NightModeSeekBar(Context context) {
        super(context);
    }

    public NightModeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NightModeSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode()) {
            setNightMode(SettingsManager.getInstance().getBoolean("night_mode"));
        }
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Extra slots are reserved only in night mode, so mergeDrawableStates has room to append
        // the night-mode state to the base states.
        int[] drawableState = super.onCreateDrawableState(extraSpace + (this.nightMode ? NightModeHelper.nightModeState.length : 0));
        if (this.nightMode) {
            mergeDrawableStates(drawableState, NightModeHelper.nightModeState);
        }
        return drawableState;
    }

    @Override
    public void onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach();
        if (!isInEditMode()) {
            setNightMode(SettingsManager.getInstance().getBoolean("night_mode"));
        }
    }

    @Override
    public void setNightMode(boolean power) {
        if (power != this.nightMode) {
            this.nightMode = power;
            refreshDrawableState();
        }
    }
}
