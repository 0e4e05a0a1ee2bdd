package com.opera.android.custom_views;

import android.content.Context;
import android.util.AttributeSet;

import com.opera.android.settings.SettingsManager;

import unnamed.DrawableStateSets;
import unnamed.NightModeAware;

/**
 * The app's check box: it tells its Listener when its checked state changes, and draws in night
 * mode when the setting says so.
 */
public class CheckBox extends android.widget.CheckBox implements NightModeAware {

    /**
     * Told after the box's checked state changed.
     */
    public interface Listener {
        void onCheckedChanged(CheckBox checkBox);
    }

    protected boolean nightMode;
    private Listener listener;

    public CheckBox(Context context) {
        super(context);
    }

    public CheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void setChecked(boolean checked) {
        boolean changed = checked != isChecked();
        super.setChecked(checked);
        if (changed && listener != null) {
            listener.onCheckedChanged(this);
        }
    }

    @Override
    public final void setNightMode(boolean nightMode) {
        onNightModeChanged(nightMode);
    }

    protected void onNightModeChanged(boolean enabled) {
        if (enabled != nightMode) {
            nightMode = enabled;
            refreshDrawableState();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode()) {
            setNightMode(SettingsManager.getInstance().isNightMode());
        }
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        int[] state = super.onCreateDrawableState(
                extraSpace + (nightMode ? DrawableStateSets.NIGHT_MODE_STATE.length : 0));
        if (nightMode) {
            mergeDrawableStates(state, DrawableStateSets.NIGHT_MODE_STATE);
        }
        return state;
    }
}
