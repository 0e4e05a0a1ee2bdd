/*
 * An EditText that switches its drawable states, hint color and selection highlight color for
 * night mode. setNightMode rebuilds the drawable state, then re-resolves the hint color for that
 * state and, if it differs, writes it into the private mCurHintTextColor field by reflection. Last
 * it updates the highlight color. The flag is resynced from SettingsManager on attach and after a
 * temporary detach.
 */
package com.opera.android.nightmode;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.EditText;

import com.opera.android.R;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.ReflectUtils;

import unnamed.NightModeListener;
import unnamed.NightModeHelper;

public class NightModeEditText extends EditText
    implements NightModeListener {

    protected boolean nightMode;

    public NightModeEditText(Context context) {
        super(context);
    }

    public NightModeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NightModeEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setNightMode(boolean isNightMode) {
        if (isNightMode == nightMode) {
            return;
        }
        nightMode = isNightMode;
        refreshDrawableState();

        // Looks up the hint color for the state just built, using 0 when no entry matches.
        ColorStateList hintTextColors = getHintTextColors();
        if(hintTextColors != null) {
          int cc = hintTextColors.getColorForState(
                  getDrawableState(),
                  0);

          if(cc != getCurrentHintTextColor()) {
            ReflectUtils.setField(this, "mCurHintTextColor", cc);
            invalidate();
          }
        }

        updateHighlightColor();
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        if (!nightMode) {
            return super.onCreateDrawableState(extraSpace);
        }
        final int[] drawableState = super.onCreateDrawableState(extraSpace + NightModeHelper.nightModeState.length);
        mergeDrawableStates(drawableState, NightModeHelper.nightModeState);
        return drawableState;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if(!isInEditMode()) {
            setNightMode(SettingsManager.getInstance().isNightMode());
        }

        // Runs even when setNightMode returned early, for example on a first attach in day mode,
        // where the flag is already false.
        updateHighlightColor();
    }

    @Override
    public void onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach();

        if(!isInEditMode()) {
            setNightMode(SettingsManager.getInstance().isNightMode());
        }
    }

    private void updateHighlightColor() {
        setHighlightColor(getResources().getColor(nightMode
            ? R.color.edit_text_highlight_color_night_mode
            : R.color.edit_text_highlight_color));
    }
}
