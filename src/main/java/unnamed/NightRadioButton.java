/*
 * A RadioButton that carries an extra night_mode drawable state while night mode is on, letting
 * state-list drawables choose night variants. setNightMode records the flag and calls
 * refreshDrawableState, which reruns onCreateDrawableState. Being attached, or the end of a
 * temporary detach, resyncs the flag from SettingsManager.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.opera.android.settings.SettingsManager;

public class NightRadioButton extends RadioButton implements NightModeListener {

    protected boolean nightMode;

    public NightRadioButton(Context context) {
        super(context);
    }

    public NightRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NightRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setNightMode(final boolean nightMode) {
        if (nightMode == this.nightMode) {
            return;
        }
        this.nightMode = nightMode;
        refreshDrawableState();
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Reserves one extra slot per night state, here one, before merging. With extraSpace 0 and
        // night on, super is asked for 1 spare entry, which mergeDrawableStates then fills.
        final int[] ds = super.onCreateDrawableState(extraSpace + (nightMode ? NightModeHelper.nightModeState.length : 0));

        if (nightMode) {
            mergeDrawableStates(ds, NightModeHelper.nightModeState);
        }
        return ds;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode()) {
            setNightMode(SettingsManager.getInstance().isNightMode());
        }
    }

    @Override
    public void onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach();
        if (!isInEditMode()) {
            setNightMode(SettingsManager.getInstance().isNightMode());
        }
    }
}
