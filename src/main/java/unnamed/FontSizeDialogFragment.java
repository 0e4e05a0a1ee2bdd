/*
 * Lets the user pick a page font size with a seek bar and a live preview. The adjuster maps
 * seek-bar positions to percentages in steps of 5, starting at 50%. On every move the dialog
 * updates the sample text, the percent label and a note shown for sizes above 100%. The size is
 * stored only when the dialog is cancelled by back or an outside touch. getCurrentPercent reads
 * the stored size through the same mapping without opening a dialog.
 */
package unnamed;

import com.opera.android.custom_views.OperaDialog;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.opera.android.settings.SettingsManager;
import com.tencent.mtt.R;

public class FontSizeDialogFragment extends DialogFragment {

    /**
     * Converts between seek-bar progress and the stored font-size percent, and sizes the preview
     * text.
     */
    interface FontSizeAdjuster {
        int getMaxProgress();
        int getSavedProgress();
        int getPercent(int progress);

        void applyPreviewSize(TextView sampleText, int progress);
        void saveProgress(int progress);
        boolean isLargeFont(int progress);
    }


    private SeekBar seekBar;
    private TextView percentText;
    private TextView noteText;
    private TextView sampleText;

    private FontSizeAdjuster adjuster;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SettingsManager s = SettingsManager.getInstance();
        int theme = R.style.OperaDialog;
        if(s.isNightMode()) {
            theme = R.style.NightModeOperaDialog;
        }
        setStyle(DialogFragment.STYLE_NO_TITLE, theme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setCanceledOnTouchOutside(true);
        View root = inflater.inflate(R.layout.font_size_adjust_dialog, container, false);
        // The adjuster must exist before the seek bar is configured, because the bar's range and
        // start position come from it.
        adjuster = createAdjuster();
        sampleText = (TextView) root.findViewById(R.id.sample_text);
        percentText = (TextView) root.findViewById(R.id.font_size_percent);
        noteText = (TextView) root.findViewById(R.id.note_text);
        seekBar = (SeekBar) root.findViewById(R.id.font_size_progress_bar);
        seekBar.setMax(adjuster.getMaxProgress());

        int savedProgress = adjuster.getSavedProgress();
        // The listener is attached only after this call, so setting the start position triggers no
        // preview; the explicit updatePreview below draws the first one.
        seekBar.setProgress(savedProgress);

        seekBar.setOnSeekBarChangeListener(new NoOpSeekBarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updatePreview(progress);
            }
        });
        updatePreview(savedProgress);
        return root;
    }

    private void updatePreview(int progress) {
        adjuster.applyPreviewSize(sampleText, progress);
        int percent = adjuster.getPercent(progress);
        percentText.setText(percent + "%");
        noteText.setVisibility(adjuster.isLargeFont(progress) ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Saves nothing when the position still matches the stored value, which skips a redundant
        // settings write.
        if(adjuster.getSavedProgress() == seekBar.getProgress()) {
            return;
        }
        adjuster.saveProgress(seekBar.getProgress());
    }

    private static FontSizeAdjuster createAdjuster() {
        return new DefaultFontSizeAdjuster();
    }

    public static int getCurrentPercent() {
        FontSizeAdjuster adj = createAdjuster();
        return adj.getPercent(adj.getSavedProgress());
    }

    static class DefaultFontSizeAdjuster implements FontSizeAdjuster {
        public DefaultFontSizeAdjuster() {}

        @Override
        public int getMaxProgress() {
            // 200% gives (200 - 50) / 5 = 30, so progress runs from 0 to 30, covering 50% to 200%.
            return percentToProgress(200);
        }

        @Override
        public int getSavedProgress() {
            // A stored percent that is not a multiple of 5 is truncated by integer division; for
            // example, 73% gives progress 4, which is shown as 70%.
            return percentToProgress(SettingsManager.getInstance().getFontSizePercent());
        }

        @Override
        public int getPercent(int progress) {
            return progressToPercent(progress);
        }

        @Override
        public boolean isLargeFont(int progress) {
            return progressToPercent(progress) > 100;
        }

        @Override
        public void applyPreviewSize(TextView sampleText, int progress) {
            // Progress 20 maps to 150%, so the sample is drawn at 150 * 16 / 100 = 24sp.
            if (sampleText != null) {
                //Original text size is 16sp
                sampleText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                        progressToPercent(progress) * 16f / 100);
            }
        }

        @Override
        public void saveProgress(int progress) {
            SettingsManager.getInstance().setFontSizePercent(progressToPercent(progress));
        }

        private int progressToPercent(int progress) {
            // Progress 10 maps to 100%, the largest size at which the large-font note stays
            // hidden.
            return progress * 5 + 50;
        }

        private int percentToProgress(int percent) {
            return (percent - 50) / 5;
        }
    }
}
