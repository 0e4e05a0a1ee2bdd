/*
 * A SeekBar that adds the night_mode drawable state while night mode is on, so state-list
 * drawables can switch to night variants. setNightMode stores the flag and refreshes drawable
 * state, rerunning onCreateDrawableState.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.opera.android.settings.SettingsManager;

public class NightSeekBar extends SeekBar implements NightModeListener {

    protected boolean nightMode;

    public NightSeekBar(Context context) {
        super(context);
    }

    public NightSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NightSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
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
        final int[] ds = super.onCreateDrawableState(extraSpace + (nightMode ? NightModeHelper.nightModeState.length : 0));

        if (nightMode) {
            mergeDrawableStates(ds, NightModeHelper.nightModeState);
        }
        return ds;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reads the current setting each time the view is attached, so a change made while
        // detached is picked up. Edit mode (layout preview) skips the SettingsManager lookup.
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
