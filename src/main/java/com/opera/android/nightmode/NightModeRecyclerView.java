/*
 * A RecyclerView that follows the "night_mode" setting through an extra drawable state. The
 * setting is read when the view attaches and when it returns from a temporary detach, outside the
 * layout editor; setNightMode applies a change by refreshing the drawable state and scheduling a
 * redraw.
 */
package com.opera.android.nightmode;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.opera.android.settings.SettingsManager;

import unnamed.DrawableStateSets;
import unnamed.NightModeAware;

public class NightModeRecyclerView extends RecyclerView implements NightModeAware {
    protected boolean nightMode;

    public NightModeRecyclerView(Context context) {
        super(context);
    }

    public NightModeRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NightModeRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public final void setNightMode(boolean nightMode) {
        if (nightMode != this.nightMode) {
            this.nightMode = nightMode;
            // refreshDrawableState updates this view's own state-based drawables, while
            // postInvalidate queues a full redraw so anything painted in the draw pass reflects
            // the new mode too.
            refreshDrawableState();
            postInvalidate();
        }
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
        // Reserves NIGHT_MODE_STATE's slots only when it will be merged.
        int[] drawableState = super.onCreateDrawableState(extraSpace +
                (nightMode ? DrawableStateSets.NIGHT_MODE_STATE.length : 0));
        if (nightMode) {
            mergeDrawableStates(drawableState, DrawableStateSets.NIGHT_MODE_STATE);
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
}
