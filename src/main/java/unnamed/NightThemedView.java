/*
 * Adds a night_mode drawable state to UnderlineTabStrip while night mode is on. setNightMode
 * stores the flag and refreshes drawable state. Being attached, or the end of a temporary detach,
 * resyncs from SettingsManager outside edit mode.
 */
package unnamed;

import com.opera.android.settings.SettingsManager;

/**
 * View with night mode apply.
 */
public class NightThemedView extends UnderlineTabStrip implements NightModeListener {

    protected boolean nightMode;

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
        // When night mode is on, one extra slot is reserved so mergeDrawableStates has room for
        // the night state.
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
