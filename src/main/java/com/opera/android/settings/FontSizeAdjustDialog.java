/*
 * Shows a dialog with a slider for choosing a font size, previewing it on sample text with a
 * percentage label and an optional note. FontAdjustInterface handles the slider range, the mapping
 * from slider position to percent, and storage; createAdjuster supplies the implementation, and it
 * returns WebViewImpl. onCreateView builds the adjuster and wires up the views. Moving the slider
 * only updates the preview through applyProgress. The chosen position is written to
 * SettingsManager in onCancel, and only when it differs from the stored one.
 */
package com.opera.android.settings;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.SeekBar;
import android.widget.TextView;

import com.opera.android.ThemeUtils;
import com.opera.android.bream.Bream;
import com.opera.android.custom_views.DefaultOnSeekBarChangeListener;
import com.opera.android.statistic.EventLogger;
import com.opera.android.utilities.DisplayUtil;
import com.drarino.browser.R;

import java.lang.reflect.Field;
import java.util.Arrays;

class FontSizeAdjustDialog extends DialogFragment
{
    /**
     * These views and the adjuster are set in onCreateView; applyProgress and onCancel rely on
     * that having happened first.
     */
    private SeekBar seekBar;
    private TextView percentText;
    private TextView noteText;
    private TextView sampleText;
    private FontAdjustInterface adjuster;

    /**
     * Builds a fresh adjuster, so it works without an open dialog, and converts the stored slider
     * position to a percentage.
     */
    public static int getCurrentFontSize()
    {
        FontAdjustInterface adjuster = createAdjuster();
        return adjuster.toFontSize(adjuster.getCurrentProgress());
    }

    /**
     * Refreshes all three preview views for a slider position; it is called once at creation and
     * on every slider move.
     */
    final void applyProgress(int progress)
    {
        adjuster.applyTextSize(sampleText, progress);
        percentText.setText(adjuster.toFontSize(progress) + "%");
        noteText.setVisibility(adjuster.isNoteVisible(progress) ? View.VISIBLE : View.INVISIBLE);
    }

    private static FontAdjustInterface createAdjuster()
    {
        return new WebViewImpl();
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // The choice is saved when the dialog is canceled (back, or a touch outside as enabled in
        // onCreateView); a slider left at the stored position is neither logged nor written.
        if (adjuster.getCurrentProgress() != seekBar.getProgress()) {
            EventLogger.logEventFlagged(EventLogger.Scope.UI, true, EventLogger.Name.FONT_SIZE_ADJUST_DIALOG.getValue());
            adjuster.saveProgress(seekBar.getProgress());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, SettingsManager.getInstance().isNightMode() ? 
                R.style.NightModeOperaDialog : R.style.OperaDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Touching outside cancels the dialog, which runs onCancel and so saves the chosen size.
        getDialog().setCanceledOnTouchOutside(true);

        View view = inflater.inflate(R.layout.font_size_adjust_dialog, container, false);

        adjuster = createAdjuster();
        sampleText = (TextView) view.findViewById(R.id.sample_text);
        percentText = (TextView) view.findViewById(R.id.font_size_percent);
        noteText = (TextView) view.findViewById(R.id.note_text);
        seekBar = (SeekBar) view.findViewById(R.id.font_size_progress_bar);

        seekBar.setMax(adjuster.getMaxProgress());
        final int progress = adjuster.getCurrentProgress();
        // The progress is set before the listener is attached, so the explicit applyProgress call
        // below draws the initial preview.
        seekBar.setProgress(progress);
        seekBar.setOnSeekBarChangeListener(new DefaultOnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                applyProgress(progress);
            }
        });
        
        // When a theme color is enabled, the thumb, progress and indeterminate drawables are
        // tinted and set back on the slider.
        if (ThemeUtils.isThemeColorEnabled()) {
            Drawable thumb = getResources().getDrawable(R.drawable.slider_thumb);
            ThemeUtils.applyThemeTint(thumb);
            seekBar.setThumb(thumb);
            
            Drawable progressDrawable = seekBar.getProgressDrawable();
            ThemeUtils.applyThemeTint(progressDrawable);
            seekBar.setProgressDrawable(progressDrawable);
            
            Drawable indeterminateDrawable = seekBar.getIndeterminateDrawable();
            ThemeUtils.applyThemeTint(indeterminateDrawable);
            seekBar.setIndeterminateDrawable(indeterminateDrawable);
        }
        
        applyProgress(progress);

        return view;
    }

    /**
     * Describes one font-size scale: an integer slider position from 0 to getMaxProgress, its
     * percentage, how to preview it, whether the note shows, and how the position is read from and
     * saved to settings.
     */
    interface FontAdjustInterface {
        int getMaxProgress();

        int toFontSize(int i);

        void applyTextSize(TextView textView, int i);

        int getCurrentProgress();

        boolean isNoteVisible(int i);

        void saveProgress(int i);
    }

    /**
     * Scale measured in font-size levels: level baseProgress, the default from settings, is 100%,
     * and each level step adds or removes 10%.
     */
    static class ObmlImpl implements FontAdjustInterface {
        private final DisplayUtil.Resolution resolution = DisplayUtil.getResolution();
        private final int baseProgress = SettingsManager.getInstance().getDefaultFontSizeLevel();

        private ObmlImpl() {}
        
        public int getMaxProgress() {
            // The top level is 8 unless the resolution is QVGA (6) or HVGA (7).
            int result = 8;
            switch (this.resolution) {
                case QVGA:
                    result = 6;
                    break;
                case HVGA:
                    result = 7;
                    break;
            }
            return result;
        }

        public int toFontSize(int progress) {
            // For example, with a base of 3, level 5 gives (5 - 3) * 10 + 100 = 120%.
            return (progress - this.baseProgress) * 10 + 100;
        }

        public void applyTextSize(TextView sampleText, int progress) {
            if (sampleText != null) {
                // Pixels, taken directly from the engine's size for this level.
                sampleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Bream.instance.getFontPixelSize(progress));
            }
        }

        public int getCurrentProgress() {
            return SettingsManager.getInstance().getFontSizeLevel();
        }

        public boolean isNoteVisible(int progress) {
            // The note is hidden below a threshold level that depends on resolution: 2 for QVGA, 3
            // for HVGA, 5 for VGA, 6 for SVGA and 8 otherwise.
            boolean visible = true;
            switch (this.resolution) {
                case QVGA:
                    if (progress < 2) {
                        visible = false;
                        break;
                    }
                    break;
                case HVGA:
                    if (progress < 3) {
                        visible = false;
                        break;
                    }
                    break;
                case VGA:
                    if (progress < 5) {
                        visible = false;
                        break;
                    }
                    break;
                case SVGA:
                    if (progress < 6) {
                        visible = false;
                        break;
                    }
                    break;
                default:
                    if (progress < 8) {
                        visible = false;
                        break;
                    }
                    break;
            }
            return visible;
        }

        public void saveProgress(int progress) {
            // Stored as a level, not as a percentage.
            SettingsManager.getInstance().setFontSizeLevel(progress);
        }
    }

    /**
     * Scale measured in percent and stored as a percentage in settings. With linearScale each step
     * is 5%, from 50% at position 0 to 200% at position 30; otherwise the positions are the five
     * preset sizes.
     */
    static class WebViewImpl implements FontAdjustInterface {
        private final int[] presetSizes = new int[] { 50, 75, 100, 150, 200 };
        private boolean linearScale = true;

        public WebViewImpl() {
            // Before API 14, try to patch the SMALLEST text size through reflection;
            // if that fails, only the preset sizes are used.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                try {
                    WebSettings.TextSize smallest = WebSettings.TextSize.SMALLEST;
                    Field valueField = WebSettings.TextSize.class.getDeclaredField("value");
                    valueField.setAccessible(true);
                    valueField.setInt(smallest, 100);
                } catch (Exception e) {
                    this.linearScale = false;
                }
            }
        }

        private int progressToPercent(int progress) {
            // On the linear scale, progress 10 gives 10 * 5 + 50 = 100%; on the preset scale,
            // progress 3 gives 150%.
            return this.linearScale ? (progress * 5) + 50 : this.presetSizes[progress];
        }

        private int percentToProgress(int percent) {
            int progress;
            if (this.linearScale) {
                // Integer division rounds down within a step, so 73% gives 4, which maps back to
                // 70%.
                progress = (percent - 50) / 5;
            } else {
                progress = Arrays.binarySearch(this.presetSizes, percent);
                // A percentage between presets gives its insertion point, which is the next larger
                // preset: 120% gives index 3, which is 150%.
                if (progress < 0) {
                    progress = (-progress) - 1;
                }
            }
            return progress;
        }

        public int getMaxProgress() {
            // This is 30 on the linear scale and 4 on the preset scale.
            return percentToProgress(200);
        }

        public int toFontSize(int progress) {
            return progressToPercent(progress);
        }

        public void applyTextSize(TextView sampleText, int progress) {
            if (sampleText != null) {
                // 100% is 16sp, so 150% gives 24sp.
                sampleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, ((float) ((progressToPercent(progress) * 16)) )/ 100.0f);
            }
        }

        public int getCurrentProgress() {
            return percentToProgress(SettingsManager.getInstance().getFontSizePercent());
        }

        public boolean isNoteVisible(int progress) {
            return progressToPercent(progress) > 100;
        }

        public void saveProgress(int progress) {
            SettingsManager.getInstance().setFontSizePercent(progressToPercent(progress));
        }
    }
}
