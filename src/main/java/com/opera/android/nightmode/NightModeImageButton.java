/*
 * An image button that adds the night-mode drawable states while night mode is on, and can tint
 * its image from a color state list read from XML attributes. The constructors that get attributes
 * read that list. Every drawable-state change, including the one setNightMode triggers, multiplies
 * the image by the list's color for the current state. The flag is reloaded from SettingsManager
 * on attach and after a temporary detach, outside the layout editor.
 */
package com.opera.android.nightmode;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;

import com.opera.android.R;
import com.opera.android.settings.SettingsManager;

import unnamed.StatefulImageButton;
import unnamed.NightModeListener;
import unnamed.NightModeHelper;

public class NightModeImageButton extends StatefulImageButton
    implements NightModeListener {

    protected boolean nightMode;
    /**
     * Stays null when the button is built from code with only a Context; then drawableStateChanged
     * never sets a color filter.
     */
    protected ColorStateList tintList;

    public NightModeImageButton(Context context) {
        super(context);
    }

    public NightModeImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        readTintAttributes(context, attrs);
    }

    public NightModeImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        readTintAttributes(context, attrs);
    }

    private void readTintAttributes(Context context, AttributeSet attrs) {
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.NightMode);
        final int attrsCount = typedArray.getIndexCount();

        // Walks only the attributes actually present. The one matched by case 4 becomes the tint
        // list, and any other is ignored.
        for (int i = 0; i < attrsCount; i++) {
            final int attr = typedArray.getIndex(i);
            switch (attr) {
                case 4:
                    this.tintList = typedArray.getColorStateList(attr);
                    break;
            }
        }
        // TypedArray instances are pooled and must be recycled once read.
        typedArray.recycle();
    }

    @Override
    public void setNightMode(boolean isNightMode) {
        if (isNightMode == nightMode) {
            return;
        }
        nightMode = isNightMode;
        refreshDrawableState();
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        if (nightMode) {
            final int[] drawableState = super.onCreateDrawableState(extraSpace + NightModeHelper.nightModeState.length);
            mergeDrawableStates(drawableState, NightModeHelper.nightModeState);
            return drawableState;
        } else {
            return super.onCreateDrawableState(extraSpace);
        }
    }

    @Override
    public void drawableStateChanged() {
        super.drawableStateChanged();
        if (tintList != null) {
            // MULTIPLY scales each image pixel by the state's color, with -1 as the fallback when
            // no state matches.
            setColorFilter(tintList.getColorForState(getDrawableState(), -1), PorterDuff.Mode.MULTIPLY);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        if(!isInEditMode()) {
            setNightMode(SettingsManager.getInstance().isNightMode());
        }
    }

    @Override
    public void onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach();

        if(!isInEditMode()) {
            setNightMode(SettingsManager.getInstance().isNightMode());
        }
    }
}
