/*
 * Radio button that tints its compound drawables with a color state list read from the Tintable
 * styleable. The tint is applied again after the superclass handles a night mode change, and after
 * each real change of the checked state.
 */
package com.opera.android.custom_views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;

import com.opera.android.R;

import unnamed.NightRadioButton;

public class TintableRadioButton extends NightRadioButton {

    private ColorStateList tintColors;

    public TintableRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    public TintableRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public TintableRadioButton(Context context) {
        super(context);
        readAttributes(context, null);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // Without an AttributeSet, as in the one-argument constructor, tintColors stays null and
        // applyTint passes null as the tint list.
        if (attrs != null) {
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.Tintable, 0, 0);
            tintColors = typedArray.getColorStateList(0);
            typedArray.recycle();
        }
    }

    @Override
    public void setNightMode(boolean nightMode) {
        super.setNightMode(nightMode);
        applyTint();
    }

    @Override
    public void setChecked(boolean checked) {
        // A call that repeats the current state returns without reaching the superclass or
        // wrapping the drawables again.
        if (isChecked() != checked) {
            super.setChecked(checked);
            applyTint();
        }
    }

    private void applyTint() {
        // The array has four slots (left, top, right, bottom). Empty slots are null and are
        // skipped, then all four are set back with their bounds reset to intrinsic sizes.
        Drawable[] drawables = getCompoundDrawables();
        for (int i = 0; i < drawables.length; i++) {
            Drawable drawable = drawables[i];
            if (drawable != null) {
                Drawable tinted = DrawableCompat.wrap(drawable);
                // SRC_ATOP draws the tint only where the drawable already has pixels, so its shape
                // and transparency are kept.
                DrawableCompat.setTintMode(tinted, PorterDuff.Mode.SRC_ATOP);
                DrawableCompat.setTintList(tinted, tintColors);
                drawables[i] = tinted;
            }
        }

        setCompoundDrawablesWithIntrinsicBounds(
                drawables[0], drawables[1], drawables[2], drawables[3]);
    }
}
