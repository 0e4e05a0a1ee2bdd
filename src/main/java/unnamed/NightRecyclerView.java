/*
 * A RecyclerView exposing night mode as an extra drawable state, with only the context
 * constructor. setNightMode stores the flag, refreshes drawable state and posts an invalidate so
 * the list redraws. Being attached, or the end of a temporary detach, rereads the flag from
 * SettingsManager; edit mode skips this.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.opera.android.settings.SettingsManager;

public class NightRecyclerView extends RecyclerView implements NightModeListener {

    protected boolean nightMode;

    public NightRecyclerView(Context context) {
        super(context);
    }

    @Override
    public void setNightMode(boolean nightMode) {
        // An unchanged flag returns early, avoiding a redundant state refresh and redraw.
        if (nightMode == this.nightMode) {
            return;
        }
        this.nightMode = nightMode;
        refreshDrawableState();
        postInvalidate();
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
    public void onAttachedToWindow() {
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
