package com.opera.android.search;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The grid of search engines in the omnibox's engine popup and the search view.
 */
public class PopupSearchEngineGridView extends GridView {
    public PopupSearchEngineGridView(Context context) {
        super(context);
    }

    public PopupSearchEngineGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Binds every engine view again; a forced refresh also measures and lays the grid out anew,
     * as after a rotation.
     */
    public void refreshLayout(boolean force) {
        invalidateViews();
        if (force) {
            requestLayout();
        }
    }
}
