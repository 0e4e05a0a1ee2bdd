package com.opera.android.favorites;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Folder image that applies the pressed color while the view is pressed.
 */
public class DrarinoFavFolderTint extends HeightExpandingImageView {
    private int pressedColor;

    public DrarinoFavFolderTint(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrarinoFavFolderTint(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
    }

    /**
     * Set the color to use when the view is pressed.
     *
     * @param color
     *            Color to switch to on press.
     */
    @Override
    public final void setPressedColor(int color) {
        // Only stores the color; it reaches the parent in drawableStateChanged, not here.
        pressedColor = color;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        boolean hasPressed = false;
        for (int state : getDrawableState()) {
            if (state == android.R.attr.state_pressed) {
                hasPressed = true;
                break;
            }
        }

        // Passes 0 when the pressed state is absent, so the pressed color is cleared as soon as
        // the view is released.
        super.setPressedColor(hasPressed ? pressedColor : 0);
    }
}
