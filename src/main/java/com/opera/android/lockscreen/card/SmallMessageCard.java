/*
 * Small lock-screen message card whose only difference from MessageCard is the layout inflated
 * during construction.
 */
package com.opera.android.lockscreen.card;

import android.content.Context;
import android.util.AttributeSet;

public class SmallMessageCard extends MessageCard {
    public SmallMessageCard(Context context) {
        super(context);
    }

    public SmallMessageCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmallMessageCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Layout resource of the small card
    @Override
    protected final int getLayoutId() {
        // Called from the MessageCard constructor before this class's fields exist, so it returns
        // a constant.
        return 2130903319;
    }
}
