/*
 * A CheckedTextView that adds the night_mode attribute to its drawable state while night mode is
 * on, so state-list drawables and colors can pick night variants. setNightMode stores the flag and
 * refreshes drawable state, which reruns onCreateDrawableState to merge the extra state in. Being
 * attached, or coming back from a temporary detach, rereads the flag from SettingsManager.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

import com.opera.android.settings.SettingsManager;

public class NightCheckedTextView extends CheckedTextView implements NightModeListener {

    /**
     * Current night flag. It starts false, so a first call to setNightMode with false does
     * nothing.
     */
    protected boolean nightMode;

    public NightCheckedTextView(Context context) {
        super(context);
    }

    public NightCheckedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NightCheckedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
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
        super.onFinishTemporaryDetach();
        if (!isInEditMode()) {
            setNightMode(SettingsManager.getInstance().isNightMode());
        }
    }
}
