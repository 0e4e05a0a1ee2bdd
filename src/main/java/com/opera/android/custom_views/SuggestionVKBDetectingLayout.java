package com.opera.android.custom_views;

import android.content.Context;
import android.util.AttributeSet;

import com.opera.android.R;

import unnamed.EditLockEvent;
import unnamed.KeyboardDetectLayout;

/**
 * This class provides SuggestionVKB visibility detection using the height of the KeyboardDetectLayout as an heuristic.
 * The detection stuff is implemented by the KeyboardDetectLayout class. This class just adapts that implementation to fit
 * the SuggestionVKB visibility event framework.
 */
public class SuggestionVKBDetectingLayout extends KeyboardDetectLayout {

    public SuggestionVKBDetectingLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SuggestionVKBDetectingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SuggestionVKBDetectingLayout(Context context) {
        super(context);
    }

    @Override
    public Object createVisibilityEvent(boolean visible) {
        // Each visibility change is published as an EditLockEvent that carries the visible flag.
        return new EditLockEvent(visible);
    }

    @Override
    public int getDisplayHeight() {
        int height = super.getDisplayHeight();
        int hbTop = getResources().getDimensionPixelSize(R.dimen.action_bar_height);

        // The action bar height is taken off the base display height, so a 1920 px display with a
        // 168 px action bar reports 1772 px to the detection logic.
        return (height - hbTop);
    }

}
