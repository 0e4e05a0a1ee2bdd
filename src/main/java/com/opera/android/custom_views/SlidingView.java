/*
 * A night-mode frame layout that only stores a slide fraction for subclasses to read; setFraction
 * records the value and triggers no redraw or layout of its own.
 */
package com.opera.android.custom_views;

import android.content.Context;
import android.util.AttributeSet;

import com.opera.android.nightmode.NightModeFrameLayout;

/** Base class for views which are slided. */
public abstract class SlidingView extends NightModeFrameLayout {

    protected float fraction;

    public SlidingView(Context context) {
        super(context);
    }

    public SlidingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlidingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setFraction(float fraction) {
        this.fraction = fraction;
    }
}
