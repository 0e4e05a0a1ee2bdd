/*
 * Shows a small dialog over the page with a brightness switch and slider and, for normal web
 * pages, text zoom buttons, while a translucent overlay fades in over the drag area behind it. The
 * switch enables the slider and decides what reaches BrightnessController: the slider value or -1.
 * Slider moves are applied at once. On dismiss the overlay fades out and the slider value is
 * stored, with its sign carrying the switch state. Zoom clicks write the new percent to the text
 * size setting and reset the current tab's zoom level.
 */
package com.opera.android.control_center;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.opera.android.custom_views.AnimatedToggleSwitch;
import com.opera.android.custom_views.ToggleSwitch;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.SystemUtil;
import com.opera.android.utilities.UrlUtils;
import com.drarino.browser.R;

import unnamed.BrightnessController;
import unnamed.Tab;

/**
 * Shortcut menu over content.
 * You can access brightness, Text Zoom Level, ...
 **/
public class ControlCenterDialog extends DialogFragment {
    /**
     * Created in onCreateView and kept so the fade-out on dismiss runs on the same view that was
     * added to the container.
     */
    View overlay;
    /**
     * Range 0 to 255, set in onCreateView; progress 0 is raised to 1 before it is applied or
     * stored.
     */
    SeekBar brightnessSlider;
    private AnimatedToggleSwitch toggleSwitch;

    private void setBrightness(int value) {
      BrightnessController.getInstance().applyBrightness(value);
    }

    private View createOverlay() {
        View overlay = new View(getActivity());
        overlay.setLayoutParams(
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        // Translucent black: alpha 0x33 over RGB zero.
        overlay.setBackgroundColor(0x33000000);
        return overlay;
    }

    /**
     * The switch and slider move together: switch on enables the slider, switch off disables it.
     */
    final void updateSliderState(final boolean enabled) {
        brightnessSlider.setEnabled(enabled);
        toggleSwitch.setOn(enabled);
    }

    private void animateOverlay(boolean show) {
        final ViewGroup container = (ViewGroup) getActivity().findViewById(
                R.id.drag_area);
        // Only the show path adds the overlay; hiding fades the view already in the container and
        // hands both to the fade-out listener.
        if (show) {
            container.addView(overlay);
        }
        final float startOpacity = show ? 0.f : 1.f;
        final float endOpacity = show ? 1.f : 0.f;
        // Alpha is reset to the start value first, so each fade runs the full 0 to 1 or 1 to 0
        // range over 500 ms.
        ViewHelper.setAlpha(overlay, startOpacity);
        ViewPropertyAnimator animator = ViewPropertyAnimator.animate(overlay).alpha(endOpacity)
                .setDuration(500L);
        if (!show) {
            animator.setListener(new OverlayFadeOutListener(overlay, container));
        }
        animator.start();
    }

    //Sync the brightness preference with the slider current value
    public void saveBrightness() {
        // Progress is raised to at least 1 so the sign can always carry the switch state, since
        // zero has no sign; e.g. progress 0 with the switch off stores -1, and progress 200 with
        // it on stores 200.
        int brightness = Math.max(brightnessSlider.getProgress(), 1);
        //Value < 0 signify auto brightness
        BrightnessController.storeBrightness(!toggleSwitch.isOn() ? -brightness : brightness);
    }

    public void setAutoBrightness(boolean value) {
        // Called by the switch listener: on applies the current slider value, off passes -1 to the
        // controller.
        updateSliderState(value);
        setBrightness(value ? brightnessSlider.getProgress() : -1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Night mode picks the night dialog theme; the title bar is removed in both cases.
        int themeStyle = SettingsManager.getInstance().isNightMode() ?
                R.style.NightModeOperaDialog : R.style.OperaDialog;
        setStyle(STYLE_NO_TITLE, themeStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A touch outside the dialog cancels it, which leads to onDismiss.
        getDialog().setCanceledOnTouchOutside(true);
        // Keep the content behind the dialog undimmed
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        ViewGroup dialog = (ViewGroup) inflater.inflate(R.layout.control_center_dialog, container, false);

        toggleSwitch = (AnimatedToggleSwitch) dialog.findViewById(R.id.toggle_switch);
        toggleSwitch.setListener(new ToggleSwitch.Listener() {
            @Override
            public void onToggled(ToggleSwitch ts) {
                setAutoBrightness(ts.isOn());
            }
        });
        //Consume touches on the slider area so they don't pass through
        dialog.findViewById(R.id.slider_content).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        //Init brightness slider
        boolean isAutomatic = BrightnessController.hasSavedBrightness();
        int currentBrightnessValue = BrightnessController.getSavedBrightness();
        brightnessSlider = (SeekBar) dialog.findViewById(R.id.slider_progress);
        brightnessSlider.setMax(255);
        // A saved value may be negative, so its absolute value is shown; with no saved value the
        // slider starts at 153.
        brightnessSlider.setProgress(isAutomatic ? Math.abs(currentBrightnessValue) :
                        153);
        // The listener is attached after the initial setProgress, so that call applies no
        // brightness.
        brightnessSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Applies immediately while dragging, with 0 raised to 1 as in saveBrightness.
            int newValue = Math.max(1, progress);
            setBrightness(newValue);
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });

      // Init text size changer
      boolean zoomAvailable = true;
      Tab currentTab = SystemUtil.getMainActivity().getTabManager().getCurrentTab();
      // Zoom is offered only when a tab is open and its URL is not an internal one.
      if (currentTab == null
              || UrlUtils.isInternalUrl(currentTab.getUrl())) {
        zoomAvailable = false;
      }
      if (zoomAvailable) {
        //Init text size indicator
        TextView zoomText = (TextView) dialog.findViewById(R.id.current_text_size);
        zoomText.setText(SettingsManager.getInstance().getFontSizePercent() + "%");
        View.OnClickListener zoomListener = new AdjustZoomListener(zoomText);
        //Init buttons
        View textSizeUp = dialog.findViewById(R.id.zoom_in);
        textSizeUp.setOnClickListener(zoomListener);
        View textSizeDown = dialog.findViewById(R.id.zoom_out);
        textSizeDown.setOnClickListener(zoomListener);
      } else {
        //Disable
        ViewGroup zoomButtons = (ViewGroup) dialog.findViewById(R.id.text_size_changer);
        zoomButtons.setEnabled(false);
        // Only the direct children are disabled, together with the group itself.
        for (int i = 0; i < zoomButtons.getChildCount(); i++) {
          zoomButtons.getChildAt(i).setEnabled(false);
        }
      }

        overlay = createOverlay();
        // The initial switch and slider state come from whether custom brightness is enabled, not
        // from the saved value read above.
        boolean autoSwitchSelected = BrightnessController.isCustomBrightnessEnabled();
        updateSliderState(autoSwitchSelected);
        // Animation is turned on only after the initial switch state has been applied.
        toggleSwitch.setAnimated(true);
        animateOverlay(true);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // When the fragment is not added or is being removed, both the overlay fade and the
        // brightness save are skipped.
        if (!isAdded() || isRemoving()) {
            return;
        }
        animateOverlay(false);

        saveBrightness();
    }

    private class AdjustZoomListener implements View.OnClickListener {
        private final TextView zoomText;
        private final float ZOOM_DELTA = 0.2f;

        @Override
        public void onClick(View view) {
            // Each click moves the zoom by 0.2 in either direction, e.g. 1.0 becomes 1.2, shown as
            // "120%", but not below 0.5.
            float delta = view.getId() == R.id.zoom_in ? ZOOM_DELTA : -1 * ZOOM_DELTA;
            Tab currentTab = SystemUtil.getMainActivity().getTabManager().getCurrentTab();

            // The text size setting holds the zoom as a percent; the tab's zoom level 0 follows it.
            // Zoom out stops at 0.5, the settings' smallest text size (50%).
            float newZoomLevel = Math.max(0.5f, SettingsManager.getInstance().getFontSizePercent() / 100f + delta);
            SettingsManager.getInstance().setFontSizePercent(Math.round(newZoomLevel * 100));
            currentTab.getTabController().setZoomLevel(0);
            updateZoomText(newZoomLevel);
        }

        private void updateZoomText(float zoomLevel) {
            // Rounds to the nearest tenth first, so a float such as 1.2000001 still shows as 120.
            int textSize = (int) (Math.round(zoomLevel * 10) * 10);
            zoomText.setText(textSize + "%");
        }

        public AdjustZoomListener(TextView zoomText) {
            this.zoomText = zoomText;
        }
    }
}
