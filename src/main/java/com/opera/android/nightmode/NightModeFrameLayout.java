/*
 * A FrameLayout that appends the night-mode drawable states while mNightMode is set, so its
 * background selectors can show a night look. setNightMode changes the flag and triggers a
 * drawable-state rebuild. The flag is re-read from SettingsManager whenever the layout attaches or
 * finishes a temporary detach, outside the layout editor.
 */
package com.opera.android.nightmode;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.opera.android.settings.SettingsManager;

import unnamed.NightModeListener;
import unnamed.NightModeHelper;

public class NightModeFrameLayout extends FrameLayout implements NightModeListener {
    public NightModeFrameLayout(Context context) {
        super(context);
    }

    public NightModeFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NightModeFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setNightMode(boolean isNightMode) {
        if (isNightMode == mNightMode) {
            return;
        }
        mNightMode = isNightMode;
        refreshDrawableState();
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // The extra slots asked of super must equal the night-state array length for the merge to
        // fit.
        final int extra = mNightMode ? NightModeHelper.nightModeState.length : 0;
        final int[] drawableState = super.onCreateDrawableState(extraSpace + extra);
        if (mNightMode) {
            mergeDrawableStates(drawableState, NightModeHelper.nightModeState);
        }
        return drawableState;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if(!isInEditMode()) {
            setNightMode(SettingsManager.getInstance().isNightMode());
        }
    }

    @Override
    public void onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach();

        if(!isInEditMode()) {
            setNightMode(SettingsManager.getInstance().isNightMode());
        }
    }

    /**
     * Declared last but read by every override above; it stays false until the first
     * setNightMode(true).
     */
    protected boolean mNightMode;
}
