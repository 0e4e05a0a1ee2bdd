/*
 * A seek bar that adds only its three constructors, each passing its arguments straight to
 * NightSeekBar, so all its behaviour comes from that parent.
 */
package com.opera.android.nightmode;

import android.content.Context;
import android.util.AttributeSet;

import unnamed.NightSeekBar;

public class ThemedSeekBar extends NightSeekBar {
    
    public ThemedSeekBar(Context context) {
        super(context);
    }

    public ThemedSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThemedSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
