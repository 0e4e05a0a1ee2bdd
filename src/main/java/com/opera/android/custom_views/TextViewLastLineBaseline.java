package com.opera.android.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Custom {@link TextView} whose {@link #getBaseline()} method returns the baseline
 * of the <b>last</b> line.
 */
public class TextViewLastLineBaseline extends TextView {
    public TextViewLastLineBaseline(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewLastLineBaseline(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public int getBaseline() {
        int lines = getLineCount();
        if (lines > 1) {
            // getLineBounds returns the line's baseline in view coordinates, top padding included.
            // Single-line text keeps the default baseline.
            return getLineBounds(lines - 1, null /* Optional out param */);
        } else {
            return super.getBaseline();
        }
    }
}
