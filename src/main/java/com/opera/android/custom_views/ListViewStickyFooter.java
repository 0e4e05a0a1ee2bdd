/*
 * A list that swaps its footer for a separate sticky view when the list content ends above the
 * list's bottom edge. On each layout pass it compares the remembered footer's bottom with the
 * list's measured height and shows one of the two views.
 */
package com.opera.android.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.opera.android.nightmode.NightModeListView;

public class ListViewStickyFooter extends NightModeListView {
    /**
     * The last footer passed to either addFooterView overload; earlier footers are forgotten.
     */
    View footerView;
    /**
     * Package-visible and never set here. Until it is assigned, onLayout leaves both views alone.
     */
    View stickyView;

    public ListViewStickyFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListViewStickyFooter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void addFooterView(View v) {
        super.addFooterView(v);

        footerView = v;
    }

    @Override
    public void addFooterView(View v, Object data, boolean isSelectable) {
        super.addFooterView(v, data, isSelectable);

        footerView = v;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (footerView == null || stickyView == null)
            return;

        // For example, a list height of 800 and a footer bottom of 500 gives sticky mode. A footer
        // with zero measured height never triggers it.
        boolean needsSticky = footerView.getBottom() < getMeasuredHeight() &&
                footerView.getMeasuredHeight() > 0;

        // INVISIBLE keeps the footer's space, so its bottom stays measurable on the next pass.
        footerView.setVisibility(needsSticky ? INVISIBLE : VISIBLE);
        stickyView.setVisibility(needsSticky ? VISIBLE : GONE);
    }
}
