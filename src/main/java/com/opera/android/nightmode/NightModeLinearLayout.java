/*
 * Extends LinearLayout so that, while its night flag is on, its drawable state also carries the
 * states in NightModeHelper.nightModeState, letting state-list backgrounds show night variants.
 * The flag comes from the settings singleton on attach and when a temporary detach ends, or from
 * setNightMode. Each real change calls refreshDrawableState, which rebuilds the state set through
 * onCreateDrawableState.
 */
package com.opera.android.nightmode;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.opera.android.settings.SettingsManager;

import unnamed.NightModeHelper;
import unnamed.NightModeListener;

public class NightModeLinearLayout extends LinearLayout implements NightModeListener {
    
    protected boolean nightMode;

    public NightModeLinearLayout(Context context) {
        super(context);
    }

    public NightModeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setNightMode(boolean night) {
        if (night == nightMode) {
            return;
        }
        nightMode = night;
        this.refreshDrawableState();
    }
    
    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Extra space is requested only in night mode, because mergeDrawableStates writes the
        // night states into those reserved tail slots.
        int[] drawableStates = super.onCreateDrawableState(extraSpace + (nightMode ? NightModeHelper.nightModeState.length : 0));
        if (nightMode)
            mergeDrawableStates(drawableStates, NightModeHelper.nightModeState);
        return drawableStates;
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
