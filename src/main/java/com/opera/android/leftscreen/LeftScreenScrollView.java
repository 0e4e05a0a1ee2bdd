package com.opera.android.leftscreen;

import android.content.Context;
import android.util.AttributeSet;

import com.opera.android.custom_views.InterceptableScrollView;

import unnamed.ScrollListener;

/**
 * Scroll view that reports each change in vertical scroll position to an optional public listener.
 */
public class LeftScreenScrollView extends InterceptableScrollView {
    
    /**
     * May be null, in which case scroll changes are not reported.
     */
    public ScrollListener scrollListener;
    
    public LeftScreenScrollView(Context context) {
        super(context);
    }
    
    public LeftScreenScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public LeftScreenScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    protected void onScrollChanged(int newX, int newY, int oldX, int oldY) {
        super.onScrollChanged(newX, newY, oldX, oldY);
        // Only vertical moves are reported, and the listener gets just the new Y, so a change in X
        // alone produces no call.
        if (newY != oldY && scrollListener != null) {
            scrollListener.onScrolled(newY);
        }
    }
}
