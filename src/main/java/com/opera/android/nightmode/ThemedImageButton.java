package com.opera.android.nightmode;

import android.content.Context;
import android.util.AttributeSet;

/**
 * An ImageButton that responds to changes in the night mode preference.
 */
public class ThemedImageButton extends NightModeImageButton {
    /**
     * Adds no behaviour; all night-mode handling is inherited unchanged.
     */
    public ThemedImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ThemedImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
