/*
 * Extends the drag-and-drop DragArea so that its drawable state includes the night-mode states
 * while night mode is on. setNightMode records the flag and calls refreshDrawableState, which
 * lands in onCreateDrawableState. Each attach, and each end of a temporary detach, reloads the
 * flag from SettingsManager except inside the layout editor.
 */
package com.opera.android.nightmode;

import android.content.Context;
import android.util.AttributeSet;

import com.opera.android.settings.SettingsManager;

import unnamed.NightModeListener;
import unnamed.NightModeHelper;
import com.dragdrop.core.DragArea;

public class NightModeDragArea extends DragArea
    implements NightModeListener {

    protected boolean nightMode;

    public NightModeDragArea(Context context) {
        super(context);
    }

    public NightModeDragArea(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NightModeDragArea(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setNightMode(boolean isNightMode) {
        // Repeated calls with the same value return here and skip the state rebuild.
        if (isNightMode == nightMode) {
            return;
        }
        nightMode = isNightMode;
        refreshDrawableState();
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Asks super for extraSpace plus one slot per night state, so the merge below has room.
        final int extra = nightMode ? NightModeHelper.nightModeState.length : 0;
        final int[] drawableState = super.onCreateDrawableState(extraSpace + extra);
        if (nightMode) {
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
}
