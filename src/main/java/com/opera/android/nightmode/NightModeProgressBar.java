/*
 * A ProgressBar whose drawable state gains the night-mode states while its night flag is on, so
 * stateful progress and background drawables can change their look. setNightMode stores the flag
 * and calls refreshDrawableState only when the value changes. onAttachedToWindow and
 * onFinishTemporaryDetach read the current setting, except in the layout editor, where
 * isInEditMode is true.
 */
package com.opera.android.nightmode;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.opera.android.settings.SettingsManager;

import unnamed.NightModeHelper;
import unnamed.NightModeListener;

public class NightModeProgressBar extends ProgressBar implements NightModeListener {

    protected boolean nightMode;

    public NightModeProgressBar(Context context) {
        super(context);
    }

    public NightModeProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NightModeProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setNightMode(boolean night) {
        // Returning early when nothing changed avoids rebuilding the drawable state on every
        // attach while the setting stays the same.
        if (night == nightMode) {
            return;
        }
        nightMode = night;
        this.refreshDrawableState();
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        int[] states = super.onCreateDrawableState(extraSpace + (nightMode ? NightModeHelper.nightModeState.length : 0));
        if (nightMode)
            mergeDrawableStates(states, NightModeHelper.nightModeState);
        return states;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!this.isInEditMode()) {
            setNightMode(SettingsManager.getInstance().isNightModeEnabled());
        }
    }

    @Override
    public void onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach();
        if (!this.isInEditMode()) {
            setNightMode(SettingsManager.getInstance().isNightModeEnabled());
        }
    }
}
