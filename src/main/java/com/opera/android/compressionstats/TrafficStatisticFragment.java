/*
 * Fragment that shows how much traffic compression saved, a top-sites list, and the
 * compression-related settings. onCreateView inflates the layout and wires each toggle to the
 * SettingsManager key stored in its view tag. It builds the image-quality dialog once, fills the
 * summary from CompressionStatsManager and shows the no-data state when the top list is empty.
 * Clicks route through onClick. The static nested listeners keep a fragment reference and write
 * settings or update its package-private views. ImageModeDesc maps the slider's 0 to 100 range
 * onto the three image modes.
 */
package com.opera.android.compressionstats;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.opera.android.EventDispatcher;
import com.opera.android.FullscreenFragment;
import com.opera.android.ThemeUtils;
import com.opera.android.custom_views.DefaultOnSeekBarChangeListener;
import com.opera.android.custom_views.OperaDialog;
import com.opera.android.custom_views.ToggleSwitch;
import com.opera.android.onekeyshare.OneKeyShareEvent;
import com.opera.android.onekeyshare.ShareEntity;
import com.opera.android.onekeyshare.ShareImageUtils;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.StringUtils;
import com.opera.android.utilities.SystemUtil;
import com.drarino.browser.R;

import java.util.Arrays;
import java.util.List;

public class TrafficStatisticFragment extends FullscreenFragment implements View.OnClickListener {
    /**
     * Read by the ImageModeDesc constants when that enum initialises, so their strings and
     * drawables come from this shared Resources instance.
     */
    static Resources resources = SystemUtil.getContext().getResources();
    static SettingsManager settings = SettingsManager.getInstance();

    private View summaryView;
    private ImageView graphicalView;
    /**
     * Package-private so the nested confirm listener can update the label.
     */
    TextView imageQualityText;

    private OperaDialog clearDialog;
    /**
     * Package-private so the confirm listener can read the slider from it.
     */
    OperaDialog imageQualityDialog;

    /**
     * One negative-button listener shared by both dialogs; it only dismisses.
     */
    private final DialogInterface.OnClickListener cancelListener = new DismissListener(this);

    TrafficTopListView topList;
    private TextView clearAllButton;
    private TextView noDataText;

    /**
     * Builds and stores the clear dialog without showing it. onClick shows it and reuses the
     * instance on later clicks.
     */
    private void showClearDialog(Context context) {
        clearDialog = new OperaDialog(context);
        clearDialog.setTitle(R.string.clear_all);
        clearDialog.setMessage(R.string.ask_clear_all_stats);
        clearDialog.setPositiveButton(R.string.ok_button, new ClearConfirmListener(this));
        clearDialog.setNegativeButton(R.string.cancel_button, cancelListener);
    }

    /**
     * The saved amount is original minus compressed bytes: for example, 5,000,000 original and
     * 2,000,000 compressed shows 3,000,000 formatted. The same difference makes TalkRule pick the
     * message and icon.
     */
    private void updateSummary(View summaryRoot) {
        graphicalView = (ImageView) summaryRoot.findViewById(R.id.graphical_show);
        long compressedBytes = CompressionStatsManager.getInstance().getEventCompressedBytes();
        long originalBytes = CompressionStatsManager.getInstance().getEventOriginalBytes();
        ((TextView) summaryRoot.findViewById(R.id.total_summary)).setText(StringUtils.formatBytes(originalBytes - compressedBytes));
        Talker talker = TalkRule.talkerFor(originalBytes - compressedBytes);
        ((TextView) summaryRoot.findViewById(R.id.trash_talk)).setText(talker.getText());
        graphicalView.setImageDrawable(talker.getIcon());
    }

    /**
     * The settings key is the toggle's tag string. The switch starts from that boolean, and the
     * listener writes changes back under the same key.
     */
    private void setupToggle(View parent, int toggleId, ToggleListener listener) {
        ToggleSwitch toggle = (ToggleSwitch) parent.findViewById(toggleId);
        toggle.setOn(settings.getBoolean((String) toggle.getTag()));
        toggle.setListener(listener);
    }

    /**
     * Enables or disables each listed group and only its direct children; deeper descendants keep
     * their state.
     */
    private void setGroupsEnabled(List groupIds, boolean enabled, View parent) {
        for (Integer groupId : (List<Integer>) groupIds) {
            ViewGroup vg = (ViewGroup) parent.findViewById(groupId);
            vg.setEnabled(enabled);
            for (int idx = 0 ; idx < vg.getChildCount(); ++idx) {
                vg.getChildAt(idx).setEnabled(enabled);
            }
        }
    }

    /**
     * Image quality matters only while compression is on and images load, so the row is disabled
     * when either is off.
     */
    final void updateImageQualityState(View parent) {
        setGroupsEnabled(Arrays.asList(R.id.settings_image_quality), settings.getCompression() && settings.isLoadImagesOn(), parent);
    }

    private void setupSettings(View root) {
        View iq = root.findViewById(R.id.settings_image_quality);
        iq.setOnClickListener(this);
        imageQualityText = (TextView) iq.findViewById(R.id.image_quality);
        imageQualityText.setText(ImageModeDesc.currentTitle());

        updateImageQualityState(root);

        // This listener also refreshes the image-quality row after saving, because the row depends
        // on compression.
        setupToggle(root, R.id.compression_switch, new CompressionSwitchListener(this, root));

        ToggleSwitch loadImagesSwitch = (ToggleSwitch) root.findViewById(R.id.load_image_switch);
        // The switch is shown inverted: on means images are not loaded.
        loadImagesSwitch.setOn(!settings.isLoadImagesOn());
        loadImagesSwitch.setListener(new LoadImagesSwitchListener(this, root));

        setupToggle(root, R.id.concise_page_switch, new ToggleListener(this));
        setupToggle(root, R.id.ad_filter_switch, new ToggleListener(this));
        ((TextView) root.findViewById(R.id.ad_filter_count)).setText(
                resources.getString(R.string.ad_filter_count, settings.getInt("ad_filter_count")));
    }

    private void showImageQualityDialog() {
        // Every opening resets the preview, text and slider to the saved mode, discarding any
        // slider position left by a cancelled visit.
        imageQualityDialog.show();

        ImageModeDesc iqd = ImageModeDesc.forCurrentMode();
        ImageView imageView = (ImageView) imageQualityDialog.findViewById(R.id.image_demo);
        imageView.setImageDrawable(iqd.getDrawable());
        TextView descView = (TextView) imageQualityDialog.findViewById(R.id.quality_desc);
        descView.setText(iqd.getDescription());
        SeekBar seekBar = (SeekBar) imageQualityDialog.findViewById(R.id.slider);
        if (ThemeUtils.isThemeColorEnabled()) {
            // The thumb is taken fresh from resources, while the progress and indeterminate
            // drawables are the bar's own, tinted and set back.
            Drawable d = getResources().getDrawable(R.drawable.slider_thumb);

            ThemeUtils.applyThemeTint(d);
            seekBar.setThumb(d);

            d = seekBar.getProgressDrawable();
            ThemeUtils.applyThemeTint(d);
            seekBar.setProgressDrawable(d);

            d = seekBar.getIndeterminateDrawable();
            ThemeUtils.applyThemeTint(d);
            seekBar.setIndeterminateDrawable(d);
        }
        // Places the slider on the saved mode's snap point: 0, 50 or 100.
        seekBar.setProgress(iqd.getDefaultProgress());
        // A new listener is set on each opening and replaces the previous one.
        seekBar.setOnSeekBarChangeListener(new ImageQualitySeekBarListener(this, seekBar, descView, imageView));
    }

    private void createImageQualityDialog(Context context) {
        // Built only once per fragment instance; later onCreateView calls reuse the existing
        // dialog.
        if (imageQualityDialog == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            imageQualityDialog = new OperaDialog(context);
            imageQualityDialog.setTitle(R.string.image_quality);
            imageQualityDialog.setCustomView(inflater.inflate(R.layout.image_quality, null));
            imageQualityDialog.setPositiveButton(R.string.ok_button, new ImageQualityConfirmListener(this));
            imageQualityDialog.setNegativeButton(R.string.cancel_button, cancelListener);
        }
    }

    private void closeFragment() {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    private void shareTrafficData() {
        // The same original-minus-compressed difference that the summary shows.
        String s = StringUtils.formatBytes(CompressionStatsManager.getInstance().getEventOriginalBytes()
                - CompressionStatsManager.getInstance().getEventCompressedBytes());
        ShareEntity entity = ShareEntity.create();
        entity.setUrl("http://browser.example");
        entity.setText(resources.getString(R.string.share_traffic_data, s));
        // The shared image is a capture of the summary view as updateSummary rendered it.
        entity.setOriginalImage(ShareImageUtils.captureView(summaryView, 0));
        EventDispatcher.post(new OneKeyShareEvent(entity));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back) {
            closeFragment();
        }
        else if (id == R.id.share) {
            shareTrafficData();
        }
        else if (id == R.id.settings_image_quality) {
            showImageQualityDialog();
        } else if (id == R.id.clear_all_stats) {
            // The clear dialog is built on first use with the activity as context and reused
            // afterwards.
            if (clearDialog == null) {
                showClearDialog(getActivity());
            }
            clearDialog.show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.traffic_statistic_fragment, container, false);
        setupSettings(root);
        createImageQualityDialog(root.getContext());

        updateSummary(root);

        root.findViewById(R.id.back).setOnClickListener(this);
        root.findViewById(R.id.share).setOnClickListener(this);

        clearAllButton = (TextView) root.findViewById(R.id.clear_all_stats);
        clearAllButton.setOnClickListener(this);

        summaryView = root.findViewById(R.id.traffic_summary);
        noDataText = (TextView) root.findViewById(R.id.no_data);

        // This check comes after clearAllButton and noDataText are bound, because showNoData uses
        // both.
        topList = (TrafficTopListView) root.findViewById(R.id.traffic_top_10);
        if (topList.getItemCount() == 0) {
            showNoData();
        }

        return root;
    }

    /**
     * Also called after a confirmed clear. It disables Clear all so an empty list can't be cleared
     * again.
     */
    final void showNoData() {
        clearAllButton.setEnabled(false);
        noDataText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        // Releases the top list before the fragment's own teardown.
        topList.release();
        super.onDestroy();
    }

    /**
     * Holds the fragment but only dismisses the dialog.
     */
    static class DismissListener implements DialogInterface.OnClickListener {
        final TrafficStatisticFragment fragment;

        DismissListener(TrafficStatisticFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    /**
     * Saves the switch like a plain toggle, then recomputes whether the image-quality row is
     * enabled.
     */
    static class CompressionSwitchListener extends ToggleListener {
        final TrafficStatisticFragment owner;
        final View root;

        CompressionSwitchListener(TrafficStatisticFragment owner, View view) {
            super(owner);
            this.owner = owner;
            this.root = view;
        }

        @Override
        public void onToggled(ToggleSwitch sw) {
            super.onToggled(sw);
            this.owner.updateImageQualityState(this.root);
        }
    }

    /**
     * Does not call super, because the base listener would store isOn directly and not inverted.
     */
    static class LoadImagesSwitchListener extends ToggleListener {
        final TrafficStatisticFragment owner;
        final View root;

        LoadImagesSwitchListener(TrafficStatisticFragment owner, View view) {
            super(owner);
            this.owner = owner;
            this.root = view;
        }

        @Override
        public void onToggled(ToggleSwitch sw) {
            // this switch turns image loading off, so the setting is stored inverted
            String key = (String) sw.getTag();
            // For example, turning the switch on stores false under the tag key, so
            // updateImageQualityState sees images as off and disables the row.
            TrafficStatisticFragment.settings.setBoolean(key, !sw.isOn());
            this.owner.updateImageQualityState(this.root);
        }
    }

    /**
     * Clears the stored site stats, empties the top list and shows the no-data state before
     * dismissing.
     */
    static class ClearConfirmListener implements DialogInterface.OnClickListener {
        final TrafficStatisticFragment fragment;

        ClearConfirmListener(TrafficStatisticFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            CompressionStatsManager.getInstance().clearSites();
            this.fragment.topList.clear();
            this.fragment.showNoData();
            dialog.dismiss();
        }
    }

    static class ImageQualityConfirmListener implements DialogInterface.OnClickListener {
        final TrafficStatisticFragment fragment;

        ImageQualityConfirmListener(TrafficStatisticFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            SeekBar seekBar = (SeekBar) this.fragment.imageQualityDialog.findViewById(R.id.slider);
            // For example, 40 lies in MEDIUM's 33 to 65 range, so MEDIUM is saved.
            int progress = seekBar.getProgress();
            // The mode whose range covers the progress, as the preview shows it, also for a value
            // left between snap points.
            SettingsManager.ImageMode m = ImageModeDesc.forProgress(progress).getMode();
            TrafficStatisticFragment.settings.setImageMode(m);
            // The label is read back from settings, so it shows the mode just saved.
            this.fragment.imageQualityText.setText(ImageModeDesc.currentTitle());
            dialog.dismiss();
        }
    }

    static class ImageQualitySeekBarListener extends DefaultOnSeekBarChangeListener {
        final TrafficStatisticFragment fragment;
        final SeekBar seekBar;
        final TextView descView;
        final ImageView imageView;

        ImageQualitySeekBarListener(TrafficStatisticFragment fragment, SeekBar seekBar, TextView textView, ImageView imageView) {
            this.fragment = fragment;
            this.seekBar = seekBar;
            this.descView = textView;
            this.imageView = imageView;
        }

        @Override
        public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
            // Only user drags update the preview; setProgress calls such as the snap on release
            // are ignored.
            if (fromUser) {
                ImageModeDesc iqd = ImageModeDesc.forProgress(progress);
                this.descView.setText(iqd.getDescription());
                this.imageView.setImageDrawable(iqd.getDrawable());
            }
        }

        /**
         * On release, 40 snaps to 50 and 80 to 100, for example. The preview already matches
         * because both values lie in the same mode's range.
         */
        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            // snap the slider to the position of the chosen mode
            this.seekBar.setProgress(ImageModeDesc.forProgress(this.seekBar.getProgress()).getDefaultProgress());
        }
    }

    /**
     * Maps each image mode to a label, description, preview drawable and a slider range [min, max)
     * with a snap point. The ranges 0 to 32, 33 to 65 and 66 to 100 cover every progress from 0 to
     * 100, and the upper bound 101 puts 100 in HIGH.
     */
    enum ImageModeDesc {
        LOW(SettingsManager.ImageMode.LOW, R.string.image_low, R.string.image_quality_low_desc, R.drawable.image_quality_low, 0, 33, 0),
        MEDIUM(SettingsManager.ImageMode.MEDIUM, R.string.image_medium, R.string.image_quality_medium_desc, R.drawable.image_quality_medium, 33, 66, 50),
        HIGH(SettingsManager.ImageMode.HIGH, R.string.image_high, R.string.image_quality_high_desc, R.drawable.image_quality_high, 66, 101, 100);

        private final SettingsManager.ImageMode mode;
        private final String title;
        private final String description;
        private final Drawable drawable;
        private final int minProgress;
        private final int maxProgress;
        private final int defaultProgress;

        ImageModeDesc(SettingsManager.ImageMode m, int titleId, int descId, int imageId, int min, int max, int defaultProgress) {
            this.mode = m;
            // Strings and the drawable are resolved once, when the enum initialises, and the same
            // Drawable instance goes to every preview.
            this.title = TrafficStatisticFragment.resources.getString(titleId);
            this.description = TrafficStatisticFragment.resources.getString(descId);
            this.drawable = TrafficStatisticFragment.resources.getDrawable(imageId);
            this.minProgress = min;
            this.maxProgress = max;
            this.defaultProgress = defaultProgress;
        }

        /**
         * Returns the first mode whose range holds progress. Values outside 0 to 100, such as -1
         * or 101, fall back to MEDIUM.
         */
        static ImageModeDesc forProgress(int progress) {
            for (ImageModeDesc each : values()) {
                if (each.covers(progress)) {
                    return each;
                }
            }
            return MEDIUM;
        }

        /**
         * Matches the saved mode; a saved mode with no entry here falls back to MEDIUM.
         */
        static ImageModeDesc forCurrentMode() {
            SettingsManager.ImageMode m = TrafficStatisticFragment.settings.getImageMode();
            for (ImageModeDesc each : values()) {
                if (each.getMode() == m) {
                    return each;
                }
            }
            return MEDIUM;
        }

        static String currentTitle() {
            return forCurrentMode().getTitle();
        }

        SettingsManager.ImageMode getMode() {
            return this.mode;
        }

        /**
         * The lower bound is inclusive and the upper exclusive, so 33 is MEDIUM and not LOW.
         */
        boolean covers(int progress) {
            return this.minProgress <= progress && progress < this.maxProgress;
        }

        String getTitle() {
            return this.title;
        }

        String getDescription() {
            return this.description;
        }

        Drawable getDrawable() {
            return this.drawable;
        }

        int getDefaultProgress() {
            return this.defaultProgress;
        }
    }

    /**
     * Base toggle listener: it stores isOn under the switch's tag key. Subclasses extend or
     * replace this.
     */
    static class ToggleListener implements ToggleSwitch.Listener {
        final TrafficStatisticFragment fragment;

        ToggleListener(TrafficStatisticFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onToggled(ToggleSwitch sw) {
            TrafficStatisticFragment.settings.setBoolean((String) sw.getTag(), sw.isOn());
        }
    }
}
