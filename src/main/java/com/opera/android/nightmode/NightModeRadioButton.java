/*
 * A RadioButton with an extra night-mode drawable state, so its button and text drawables can pick
 * night variants. setNightMode stores the flag and refreshes the state on change; attaching to a
 * window and finishing a temporary detach both reload it from the "night_mode" setting, skipped in
 * edit mode.
 */
package com.opera.android.nightmode;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.opera.android.settings.SettingsManager;

import unnamed.DrawableStateSets;
import unnamed.NightModeAware;

public class NightModeRadioButton extends RadioButton implements
        NightModeAware {
    /**
     * setNightMode is not final here, so a subclass overriding it must call super to keep this
     * field and the drawable state in step.
     */
    protected boolean nightMode;

    public NightModeRadioButton(Context context, AttributeSet attrs,
                                int defStyle) {
        super(context, attrs, defStyle);
    }

    public NightModeRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NightModeRadioButton(Context context) {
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
        // Space for NIGHT_MODE_STATE is requested from the parent up front; mergeDrawableStates
        // then writes it into the free slots.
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
