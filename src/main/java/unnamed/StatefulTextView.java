/*
 * TextView that passes visibility, attach and drawable-state callbacks to a LazyTextView helper,
 * and asks it to reset whenever the compound drawables are replaced. The helper exists only when
 * the view is built with attributes. Every hook therefore checks for null, so the context-only
 * constructor gives a plain TextView. All six compound-drawable setters are overridden, covering
 * absolute and relative sides and Drawable and resource-id forms, so no way of changing the icons
 * skips the reset.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class StatefulTextView extends TextView {
    private LazyLoader<TextView> stateHelper;

    public StatefulTextView(Context context) {
        // No helper is created here, so state handling is skipped for views built in code this
        // way.
        super(context);
    }

    public StatefulTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initStateHelper(context, attrs);
    }

    public StatefulTextView(Context context, AttributeSet attrs,  int defStyle) {
        super(context, attrs, defStyle);
        initStateHelper(context, attrs);
    }

    private final void initStateHelper(Context context, AttributeSet attrs) {
        stateHelper = new LazyTextView(this, attrs);
    }

    @Override
    protected void onVisibilityChanged( View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (stateHelper != null) {
            stateHelper.onWindowVisibility(changedView, visibility);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (stateHelper != null) {
            stateHelper.recheck();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (stateHelper != null) {
            stateHelper.refreshIfNeeded();
        }
    }

    /**
     * The null check also protects setter calls that arrive during the superclass constructor,
     * before stateHelper is set.
     */
    private void refreshState() {
        if (stateHelper != null) {
            stateHelper.requestReset();
        }
    }

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        super.setCompoundDrawables(left, top, right, bottom);
        refreshState();
    }

    @Override
    public void setCompoundDrawablesWithIntrinsicBounds(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        // TextView's intrinsic-bounds setters delegate to setCompoundDrawables, so a single call
        // here can reach requestReset more than once.
        super.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
        refreshState();
    }

    @Override
    public void setCompoundDrawablesWithIntrinsicBounds(int left, int top, int right, int bottom) {
        // The resource-id form resolves the ids and then goes through the Drawable form, which can
        // add further resets.
        super.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
        refreshState();
    }

    @Override
    public void setCompoundDrawablesRelative(Drawable start, Drawable top, Drawable end, Drawable bottom) {
        super.setCompoundDrawablesRelative(start, top, end, bottom);
        refreshState();
    }

    @Override
    public void setCompoundDrawablesRelativeWithIntrinsicBounds(Drawable start, Drawable top, Drawable end, Drawable bottom) {
        // The relative forms take start and end in place of left and right; the reset is requested
        // the same way.
        super.setCompoundDrawablesRelativeWithIntrinsicBounds(start, top, end, bottom);
        refreshState();
    }

    @Override
    public void setCompoundDrawablesRelativeWithIntrinsicBounds(int start, int top, int end, int bottom) {
        super.setCompoundDrawablesRelativeWithIntrinsicBounds(start, top, end, bottom);
        refreshState();
    }
}
