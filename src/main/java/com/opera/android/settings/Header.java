package com.opera.android.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Title line above a section of a list.
 */
public class Header extends TextView {
    public Header(Context context) {
        super(context);
    }

    public Header(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
