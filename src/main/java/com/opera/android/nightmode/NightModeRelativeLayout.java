/*
 * A RelativeLayout that merges the night-mode states into its drawable state whenever mNightMode
 * is true. The value arrives through setNightMode, either from other code or, on attach and after
 * a temporary detach, from the setting read from SettingsManager. Only a changed value triggers
 * refreshDrawableState, which calls back into onCreateDrawableState.
 */
package com.opera.android.nightmode;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.opera.android.settings.SettingsManager;

import unnamed.NightModeHelper;
import unnamed.NightModeListener;

public class NightModeRelativeLayout extends RelativeLayout implements NightModeListener {

    protected boolean mNightMode;

    public NightModeRelativeLayout(Context context) {
        super(context);
    }

    public NightModeRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NightModeRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setNightMode(boolean night) {
        if (night == this.mNightMode)
            return;

        this.mNightMode = night;

        this.refreshDrawableState();
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // In day mode no slots are reserved and the state set is the plain one from
        // RelativeLayout; in night mode the tail of the array holds the merged night states.
        int[] drawableStates = super.onCreateDrawableState(extraSpace + (this.mNightMode ? NightModeHelper.nightModeState.length : 0));
        if (this.mNightMode)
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
