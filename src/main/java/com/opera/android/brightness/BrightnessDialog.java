/*
 * A dialog for picking screen brightness, with a toggle switch and a 0–255 slider whose changes go
 * at once to BrightnessController.applyBrightness. The value is stored when the dialog is
 * dismissed. onCreateView looks up both controls and restores the slider from the saved value. It
 * also adds a translucent scrim over the activity's drag_area and fades it in; onDismiss fades the
 * scrim out, removes it, and stores a signed value built from the slider and toggle. Touches
 * anywhere in the slider's content area are forwarded to the slider, which enables it on the first
 * touch.
 */
package com.opera.android.brightness;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.opera.android.ThemeUtils;
import com.opera.android.custom_views.AnimatedToggleSwitch;
import com.opera.android.custom_views.DefaultOnSeekBarChangeListener;
import com.opera.android.custom_views.ToggleSwitch;
import com.opera.android.settings.SettingsManager;
import com.drarino.browser.R;

import unnamed.BrightnessController;

public class BrightnessDialog extends DialogFragment {

    /**
     * Assigned in onCreateView; setSliderEnabled and applyBrightness depend on it, so neither may
     * run before the view is created.
     */
    private AnimatedToggleSwitch toggleSwitch;
    SeekBar slider;
    View scrim;

    private void setBrightness(int level) {
        BrightnessController.getInstance().applyBrightness(level);
    }

    /**
     * The view fills its parent, and its colour is a translucent black; it stands in for the
     * window dimming that onCreateView clears.
     */
    private View createScrim() {
        View scrim = new View(getActivity());
        scrim.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        scrim.setBackgroundColor(0x33000000);

        return scrim;
    }

    /**
     * Keeps the slider's enabled state and the toggle's on state the same, whether the change
     * comes from the toggle, a touch on the content area or the initial setup.
     */
    final void setSliderEnabled(boolean enabled) {
        slider.setEnabled(enabled);
        toggleSwitch.setOn(enabled);
    }

    /**
     * With isStart true, the scrim is added to drag_area and faded from 0 to 1 over 500 ms. With
     * isStart false, it fades from 1 to 0 and is removed only in onAnimationEnd, so it stays
     * visible until the fade finishes.
     */
    private void animateScrim(boolean isStart) {
        final ViewGroup group = (ViewGroup) getActivity().findViewById(R.id.drag_area);

        if (isStart) {
            group.addView(scrim);
        }

        float startValue = isStart ? 0f : 1f;
        // Gives the opposite end of the fade: start 0 → end 1 when showing, start 1 → end 0 when
        // hiding.
        float endValue = 1f - startValue;

        ViewHelper.setAlpha(scrim, startValue);

        ViewPropertyAnimator animator = ViewPropertyAnimator.animate(scrim).alpha(endValue).setDuration(500);
        if (!isStart) {
            animator.setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    group.removeView(scrim);
                }
            });
        }
        animator.start();
    }


    /**
     * Encodes the toggle state in the sign of the stored value. Slider 200 with the toggle on
     * stores 200; with it off, -200.
     */
    public void applyBrightness() {
        int progress = slider.getProgress();
        // Clamps the value to at least 1 so the sign survives. Without it, slider 0 with the
        // toggle off would store -0, which is 0, and the off state would be lost; with it, -1 is
        // stored.
        progress = Math.max(progress, 1);
        int value = toggleSwitch.isOn() ? progress : -progress;
        BrightnessController.storeBrightness(value);
    }

    /**
     * Applies the slider's progress when turned on, and -1 when turned off.
     */
    public void setAutoBrightnessEnabled(boolean isEnabled) {
        setSliderEnabled(isEnabled);
        setBrightness(isEnabled ? slider.getProgress() : -1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog style follows the night-mode setting and has no title bar.
        boolean isNightMode = SettingsManager.getInstance().isNightMode();
        int theme = isNightMode ? R.style.NightModeOperaDialog : R.style.OperaDialog;
        setStyle(DialogFragment.STYLE_NO_TITLE, theme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Touching outside dismisses the dialog. The window's own dim is cleared because the scrim
        // added at the end of this method does the dimming.
        getDialog().setCanceledOnTouchOutside(true);
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.brightness_dialog, container, false);

        // Init toggle switcher
        {
            toggleSwitch = (AnimatedToggleSwitch) rootView.findViewById(R.id.toggle_switch);
            toggleSwitch.setListener(new ToggleSwitch.Listener() {
                @Override
                public void onToggled(ToggleSwitch ts) {
                    boolean on = ts.isOn();
                    setAutoBrightnessEnabled(on);
                }
            });
        }

        // Init touch listener on all area
        {
            View area = rootView.findViewById(R.id.slider_content);
            area.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (view.getId() == R.id.slider_content) {

                        // On the first touch the slider is enabled, so the forwarded gesture
                        // reaches a slider that accepts input.
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            setSliderEnabled(true);
                        }

                        // Works on a copy so the original event is left unchanged. The copy is
                        // shifted by the slider's left and top so its coordinates become relative
                        // to the slider, and it is recycled after dispatch because
                        // MotionEvent.obtain draws it from a pool.
                        MotionEvent duplicate = MotionEvent.obtain(motionEvent);
                        duplicate.offsetLocation(-slider.getLeft(), -slider.getTop());
                        slider.dispatchTouchEvent(duplicate);
                        duplicate.recycle();
                    }
                    // Returns true for every event, so the content area consumes all touches
                    // itself.
                    return true;
                }
            });
        }

        // initialize all view states
        {
            boolean isAutoMode = BrightnessController.hasSavedBrightness();
            int brightness = BrightnessController.getSavedBrightness();

            slider = (SeekBar) rootView.findViewById(R.id.slider_progress);
            slider.setMax(0xFF);
            // Restores the magnitude of the saved signed value (saved -200 → 200), or 0x99 when
            // nothing is saved. The change listener is attached only afterwards, so this restore
            // does not call setBrightness.
            slider.setProgress(isAutoMode ? Math.abs(brightness) : 0x99);
            slider.setOnSeekBarChangeListener(new DefaultOnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    super.onStopTrackingTouch(seekBar);
                    setBrightness(seekBar.getProgress());
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Applies brightness on every progress change, whatever fromUser is;
                    // onStopTrackingTouch applies the final position once more.
                    setBrightness(progress);
                }
            });

            // When theme colours are enabled, the thumb, progress and indeterminate drawables are
            // each tinted and set back on the slider.
            if (ThemeUtils.isThemeColorEnabled()) {
                Drawable thumb = getResources().getDrawable(R.drawable.slider_thumb);
                ThemeUtils.applyThemeTint(thumb);
                slider.setThumb(thumb);

                Drawable progress = slider.getProgressDrawable();
                ThemeUtils.applyThemeTint(progress);
                slider.setProgressDrawable(progress);

                Drawable indeterminate = slider.getIndeterminateDrawable();
                ThemeUtils.applyThemeTint(indeterminate);
                slider.setIndeterminateDrawable(indeterminate);
            }

            // Must come before animateScrim(true), which adds and animates this view.
            scrim = createScrim();
            // Needs both slider and toggleSwitch assigned above; the initial state comes from
            // BrightnessController.isCustomBrightnessEnabled.
            setSliderEnabled(BrightnessController.isCustomBrightnessEnabled());
        }

        toggleSwitch.setAnimated(true);

        animateScrim(true);

        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Starts the fade-out, then stores the signed value from the current slider and toggle.
        animateScrim(false);
        applyBrightness();
    }
}
