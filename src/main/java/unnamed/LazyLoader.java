/*
 * Defers a view's configured drawables until the view is first shown. VisibilityWatcher calls
 * onShown once; onShown checks the view's drawable state against an optional mask, then applies
 * the loading drawable and the background. Subclasses decide where resources go through
 * applyLoading and applyStateIcon. LazyLoadingView attributes are read by index: 0 background, 1
 * state icon, 2 loading drawable, 3 mask.
 */
package unnamed;

import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.opera.android.R;

abstract class LazyLoader<V extends View>
        extends VisibilityWatcher
        implements VisibilityWatcher.ShownCallback {
    protected final V view;

    protected int loadingRes;
    private final int backgroundRes;
    protected int stateRes;
    private int stateMask;

    private boolean loading;
    private boolean pending;

    public LazyLoader(V view, AttributeSet attrs) {
        this.view = view;

        TypedArray a = view.getContext().obtainStyledAttributes(attrs,
                R.styleable.LazyLoadingView);
        loadingRes = a.getResourceId(2, 0);
        backgroundRes = a.getResourceId(0, 0);
        stateRes = a.getResourceId(1, 0);
        stateMask = a.getInteger(3, 0);
        a.recycle();

        pending = false;

        // attach may call onShown at once, inside this constructor. By then every field here is
        // set, but no subclass constructor body has run yet.
        super.attach(view, this);
    }

    @Override
    public void onShown() {
        // A mismatch in refreshIfNeeded ends in reset, which zeroes loadingRes, so the loading
        // step below is then skipped.
        refreshIfNeeded();
        if (loadingRes != 0) {
            // The loading flag makes any requestReset call made during the apply return early.
            loading = true;
            applyLoading();
            loading = false;
        }
        if (backgroundRes != 0 && view.getBackground() == null)
            view.setBackgroundResource(backgroundRes);
    }

    public void requestReset() {
        if (loading || pending)
            return;
        // pending is never cleared, so a reset through this path happens at most once.
        pending = true;
        reset();
    }

    public void refreshIfNeeded() {
        if (notified && stateRes != 0 && stateMask != 0) {
            int state = stateToMask(view.getDrawableState());
            boolean matches = matchesMask(state, stateMask);
            if (!matches) {
                loading = true;
                applyStateIcon();
                loading = false;
                reset();
            }
        }
    }


    protected abstract void applyLoading();

    protected abstract void applyStateIcon();

    protected void reset() {
        loadingRes = 0;
        stateRes = 0;
        stateMask = 0;
    }

    // One nibble per state: night mode, enabled, selected.
    private static int stateToMask(int[] drawableState) {
        int nightBits = STATE_DAY;
        int enabledBits = STATE_DISABLED;
        int selectedBits = STATE_UNSELECTED;
        for (int state : drawableState) {
            if (state == android.R.attr.state_enabled) {
                enabledBits = STATE_ENABLED;
            } else if (state == android.R.attr.state_selected) {
                selectedBits = STATE_SELECTED;
            } else if (state == com.tencent.mtt.R.attr.night_mode) {
                nightBits = STATE_NIGHT;
            }
        }
        return enabledBits | nightBits | selectedBits;
    }

    private static boolean matchesMask(int state, int mask) {
        // A zero nibble in the mask matches any value. E.g. mask 0x10 accepts state 0x211 because
        // only the enabled nibble is compared and both hold 1, while mask 0x20 rejects it.
        while (mask != 0) {
            if ((mask & 0xF) != 0 && (mask & 0xF) != (state & 0xF))
                return false;
            mask = mask >>> 4;
            state = state >>> 4;
        }
        return true;
    }

    private static final int STATE_DAY = 0x1;
    private static final int STATE_NIGHT = 0x2;
    private static final int STATE_ENABLED = 0x10;
    private static final int STATE_DISABLED = 0x20;
    private static final int STATE_SELECTED = 0x100;
    private static final int STATE_UNSELECTED = 0x200;
}
