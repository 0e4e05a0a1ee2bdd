/*
 * A FrameLayout that adds the night_mode drawable state while night mode is on, so its own
 * state-list background can show a night variant. setNightMode stores the flag and refreshes
 * drawable state, and onCreateDrawableState merges the extra state in. Being attached, or the end
 * of a temporary detach, resyncs from SettingsManager. Children are not touched here;
 * NightModeHelper.applyNightMode handles whole trees.
 */
package unnamed;

import android.widget.FrameLayout;
import android.content.Context;
import android.util.AttributeSet;

import com.opera.android.settings.SettingsManager;

public class NightThemedFrameView extends FrameLayout implements NightModeListener {

    protected boolean nightMode;

    public NightThemedFrameView(Context context) {
        super(context);
    }

    public NightThemedFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NightThemedFrameView(Context context, AttributeSet attrs, int defStyleAttr) {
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
        if (!isInEditMode()) {
            setNightMode(SettingsManager.getInstance().isNightMode());
        }
    }

    @Override
    public void onFinishTemporaryDetach() {
        // Resyncs after a temporary detach, since a setting change made while detached would
        // otherwise not reach this view.
        super.onFinishTemporaryDetach();
        if (!isInEditMode()) {
            setNightMode(SettingsManager.getInstance().isNightMode());
        }
    }
}
