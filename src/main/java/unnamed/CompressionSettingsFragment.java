/*
 * Builds the data-compression settings screen: a ring and labels for the share of traffic saved, a
 * compression switch, and a three-step image quality slider with a sample image compressed at the
 * chosen quality. Dragging the slider updates the long description and the sample as it moves;
 * releasing it snaps the thumb to the mode's mark and saves that mode. A settings listener,
 * registered for as long as the view exists, re-enables the quality section or refreshes the short
 * label when related settings change. ImageQualityMode maps slider positions and saved modes to
 * texts, marks and sample qualities.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.opera.android.EventDispatcher;
import com.opera.android.marketing.DataUsageManager;
import com.opera.android.custom_views.RoundedToggleSwitch;
import com.opera.android.nightmode.NightModeView;
import com.opera.android.settings.SettingChangedEvent;
import com.opera.android.settings.SettingsManager;
import com.opera.android.settings.SettingsManager.ImageMode;
import com.opera.android.utilities.BitmapUtils;
import com.opera.android.utilities.DisplayUtil;
import com.opera.android.utilities.StringUtils;
import com.opera.android.utilities.SystemUtil;
import com.tencent.mtt.R;

public class CompressionSettingsFragment extends SettingsFragmentBase
        implements View.OnClickListener {
    /**
     * Both statics are set when the class loads, so the application context must be ready by then;
     * the enum below reads its strings through resources.
     */
    private static Resources resources = SystemUtil.getContext().getResources();
    private static SettingsManager settingsManager = SettingsManager.getInstance();
    private final SettingsChangeListener settingsListener = new SettingsChangeListener();
    /**
     * Slots 0, 1 and 2 hold the LOW, MEDIUM and HIGH samples, each built the first time it is
     * shown.
     */
    private final Drawable[] sampleDrawables = new Drawable[3];
    private TextView shortDescView;
    private TextView longDescView;
    private ImageView sampleImageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fullscreen_fragment_container, container, false);

        ViewGroup content = (ViewGroup) v.findViewById(R.id.container);
        View traffic_top_small_live_page_view = inflater.inflate(R.layout.traffic_statistic_view, container, false);
        content.addView(traffic_top_small_live_page_view);

        v.findViewById(R.id.back).setOnClickListener(this);
        ((TextView) v.findViewById(com.pw.R.id.title)).setText(resources.getString(R.string.menu_compression));
        shortDescView = (TextView) traffic_top_small_live_page_view.findViewById(R.id.image_quality_level);
        longDescView = (TextView) traffic_top_small_live_page_view.findViewById(R.id.quality_desc);
        sampleImageView = (ImageView) traffic_top_small_live_page_view.findViewById(R.id.image_quality_compressed_sample_image);
        // Stats and controls are filled before the listener is registered, so the first state
        // comes from reading the settings rather than from events.
        initTrafficStats(v);
        setupModeControls(v);
        EventDispatcher.register(settingsListener);

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the register call in onCreateView, so events stop reaching a fragment whose
        // views are gone.
        EventDispatcher.unregister(settingsListener);
    }

    private void initTrafficStats(View view) {
        DataUsageManager compressionStats = DataUsageManager.getInstance();
        final long total = compressionStats.getTotalCompressed();
        final long original = compressionStats.getTotalUncompressed();
        final float ratio = compressionStats.getTotalSavedPercent();

        ViewGroup turbo_saved_ratio_view = (ViewGroup) view.findViewById(R.id.turbo_saved_ratio_view);
        RatioRingView ringView = new RatioRingView(SystemUtil.getContext());
        ringView.setRatio(ratio);
        int templateSize = DisplayUtil.dpToPx(230.0f);
        // Added at index 0 so the ring draws beneath the other children, in a square 230dp box.
        turbo_saved_ratio_view.addView(ringView, 0, new ViewGroup.LayoutParams(templateSize, templateSize));
        TextView traffic_compression_rate = (TextView) view.findViewById(R.id.traffic_compression_rate);
        // Adding 0.5 before the int cast rounds half up: 37.6 becomes 38.
        traffic_compression_rate.setText(resources.getString(R.string.traffic_compression_rate, (int) (ratio + 0.5f)));
        TextView total_summary_view = (TextView) view.findViewById(R.id.total_summary);
        // Bytes saved are the uncompressed total minus the compressed total.
        total_summary_view.setText(StringUtils.formatBytes(original - total));

    }

    private void setupModeControls(View view) {
        updateEnabledState(view);
        ImageQualityMode currentModeDesc = ImageQualityMode.getCurrentModeDesc();
        shortDescView.setText(currentModeDesc.getShortDesc());
        longDescView.setText(currentModeDesc.getLongDesc());
        updateSampleImage(currentModeDesc);
        SeekBar slider = (SeekBar) view.findViewById(R.id.slider);
        slider.setProgress(currentModeDesc.getMark());
        slider.setOnSeekBarChangeListener(new NoOpSeekBarListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                ImageQualityMode modeDesc = ImageQualityMode.getModeDescByValue(seekBar.getProgress());
                seekBar.setProgress(modeDesc.getMark());
                settingsManager.setImageMode(modeDesc.getImageMode());
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                final ImageQualityMode mode = ImageQualityMode.getModeDescByValue(progress);
                longDescView.setText(mode.getLongDesc());
                updateSampleImage(mode);
            }
        });
        setupCompressionSwitch(R.id.compression_switch, view);
    }

    private void setupCompressionSwitch(int id, View view) {
        RoundedToggleSwitch toggleSwitch = (RoundedToggleSwitch) view.findViewById(id);
        setupToggleSwitch(toggleSwitch, readToggleValue(toggleSwitch));
    }

    /**
     * Walks the tree depth-first so each descendant gets the same state; a null view just ends
     * that branch.
     */
    private void setViewEnabledRecursive(View view, boolean enabled) {
        if (view == null) return;
        view.setEnabled(enabled);
        if (!(view instanceof ViewGroup)) {
            return;
        }
        ViewGroup viewGroup = (ViewGroup) view;
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            final View childView = viewGroup.getChildAt(i);
            setViewEnabledRecursive(childView, enabled);
        }

    }

    private void updateEnabledState(View view) {
        // The quality section is usable only when compression and image loading are both on.
        boolean enabled = settingsManager.getCompression() && settingsManager.isLoadImagesOn();
        setViewEnabledRecursive(view.findViewById(R.id.settings_image_quality), enabled);
    }

    private void updateSampleImage(ImageQualityMode mode) {
        int index = 0;
        // Any mode other than MEDIUM or HIGH uses slot 0.
        if (mode.getImageMode() == ImageMode.MEDIUM) index = 1;
        else if (mode.getImageMode() == ImageMode.HIGH) index = 2;

        // A failed build leaves the slot null and the current image unchanged, and is tried again
        // the next time this mode is shown.
        if (sampleDrawables[index] == null) {
            sampleDrawables[index] = createSampleDrawable(mode.getSampleQuality());
        }
        if (sampleDrawables[index] != null) {
            sampleImageView.setImageDrawable(sampleDrawables[index]);
        }
    }

    /**
     * Draws the bundled sample into a bitmap and compresses it as JPEG at the given quality;
     * returns null if either step yields nothing.
     */
    private Drawable createSampleDrawable(int quality) {
        Drawable original = resources.getDrawable(R.drawable.image_quality_sample_image);
        Bitmap bitmap = BitmapUtils.drawableToBitmap(original);
        if (bitmap == null) {
            return null;
        }
        Bitmap compressed = BitmapUtils.compressToJpeg(bitmap, quality);
        if (compressed == null) {
            return null;
        }
        return new BitmapDrawable(resources, compressed);
    }

    @Override
    public void onClick(View view) {
        // Clicks that arrive while the fragment is not attached are ignored, so getActivity in
        // goBack has an activity to use.
        if (isDetached() || !isAdded() || isRemoving()) return;
        int id = view.getId();
        if (id == R.id.back) goBack();
        else EventLogger.logId(EventLogger.Scope.UI, id);
    }

    private void goBack() {
        // Pops the top back-stack entry synchronously rather than scheduling it.
        getActivity().getSupportFragmentManager().popBackStackImmediate();
    }

    class SettingsChangeListener {

        @Subscribe
        public void onSettingChanged(SettingChangedEvent event) {
            // The three availability keys recompute the enabled state. image_mode only refreshes
            // the short label, since the long text and the sample already follow the slider.
            if ("compression".equals(event.key)
                    || "load_images".equals(event.key)
                    || "smart_no_image".equals(event.key)) {
                updateEnabledState(getView());
            } else if ("image_mode".equals(event.key)) {
                shortDescView.setText(ImageQualityMode.getCurrentModeDesc().getShortDesc());
            }
        }
    }

    /**
     * Each mode owns a half-open slider range [floor, ceiling), a mark the thumb snaps to and a
     * JPEG quality for the sample. The ranges 0..32, 33..65 and 66..100 do not overlap, and HIGH's
     * ceiling of 101 lets 100 match.
     */
    enum ImageQualityMode {
        LOW(ImageMode.LOW,
                R.string.image_low,
                R.string.image_quality_low_desc,
                0, 33, 0, 20),

        MEDIUM(ImageMode.MEDIUM,
                R.string.image_medium,
                R.string.image_quality_medium_desc,
                33, 66, 50, 40),
        HIGH(ImageMode.HIGH,
                R.string.image_high,
                R.string.image_quality_high_desc,
                66, 101, 100, 60);
        private final ImageMode mMode;
        private final String mShortDesc;
        private final String mLongDesc;
        private final int mRangeFloor;
        private final int mRangeCeiling;
        private final int mMarkPosition;
        private final int mSampleQuality;

        ImageQualityMode(ImageMode mode,
                         int shortDescRes,
                         int longDescRes,
                         int rangeFloor,
                         int rangeCeiling,
                         int markPosition,
                         int sampleQuality) {
            mMode = mode;
            // Strings are resolved once, when the enum is initialised, and kept for the life of
            // the process.
            mShortDesc = resources.getString(shortDescRes);
            mLongDesc = resources.getString(longDescRes);
            mRangeFloor = rangeFloor;
            mRangeCeiling = rangeCeiling;
            mMarkPosition = markPosition;
            mSampleQuality = sampleQuality;
        }

        ImageMode getImageMode() {
            return mMode;
        }

        String getShortDesc() {
            return mShortDesc;
        }

        String getLongDesc() {
            return mLongDesc;
        }

        int getMark() {
            return mMarkPosition;
        }

        int getSampleQuality() {
            return mSampleQuality;
        }

        boolean matchRange(int value) {
            return mRangeFloor <= value && value < mRangeCeiling;
        }

        /**
         * Returns the first mode whose range holds the value, and falls back to MEDIUM outside
         * 0..100, for example for a negative value.
         */
        static ImageQualityMode getModeDescByValue(int value) {
            for (ImageQualityMode desc : values()) {
                if (desc.matchRange(value)) {
                    return desc;
                }
            }
            return MEDIUM;
        }

        /**
         * Falls back to MEDIUM when the saved mode is none of the three.
         */
        static ImageQualityMode getCurrentModeDesc() {
            ImageMode mode = settingsManager.getImageMode();
            for (ImageQualityMode desc : values()) {
                if (desc.getImageMode() == mode) {
                    return desc;
                }
            }
            return MEDIUM;
        }
    }

    /**
     * Draws the savings ratio as a ring: a thick base circle with thin edge outlines, and a
     * blurred gradient arc that sweeps clockwise from the top by ratio percent of a full turn.
     */
    class RatioRingView extends NightModeView {
        private final int dayBaseColor = 0xFF5F6276;
        private final int nightBaseColor = 0xFFEEEEEE;
        private final int[] dayGradientColors = {0xFF3082B2, 0xFF5F97BA};
        private final int[] nightGradientColors = {0xFF00A3EF, 0xFF5ECCFF};
        private Paint trackPaint;
        private Paint arcPaint;
        private BlurMaskFilter blurFilter;
        private int[] gradientColors;
        private int trackColor;
        private int ringColor;
        /**
         * -90 degrees puts the start of the arc, and of its gradient, at twelve o'clock.
         */
        private float rotationAngle = -90;
        private float ratio;

        RatioRingView(Context context) {
            super(context);
            trackPaint = new Paint();
            trackPaint.setAntiAlias(true);
            trackPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            trackPaint.setStyle(Paint.Style.STROKE);
            trackPaint.setDither(true);
            trackPaint.setStrokeJoin(Paint.Join.ROUND);
            arcPaint = new Paint();
            arcPaint.setAntiAlias(true);
            arcPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            arcPaint.setStyle(Paint.Style.STROKE);
            arcPaint.setDither(true);
            arcPaint.setStrokeJoin(Paint.Join.ROUND);
            blurFilter = new BlurMaskFilter(20, BlurMaskFilter.Blur.NORMAL);
            applyTheme();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Thickness is a fixed fraction of the half-size, and the radius leaves that much
            // margin. Example: a 600px square gives cx 300, thickness (int)(300/5.75) = 52 and
            // radius 248, with outlines at 248 ± 26.5.
            final int cx = getMeasuredWidth() / 2;
            final int cy = getMeasuredHeight() / 2;
            int thickness = (int) (Math.min(cx, cy) / 5.75f);
            int radius = cx - thickness;

            trackPaint.setColor(ringColor);
            trackPaint.setStrokeWidth(thickness);
            canvas.drawCircle(cx, cy, radius, trackPaint);
            // The same paint is reused with a hairline width and the track color for the inner and
            // outer edge circles.
            trackPaint.setStrokeWidth(0.5f);
            trackPaint.setColor(trackColor);
            canvas.drawCircle(cx, cy, radius + thickness / 2 + 0.5f, trackPaint);
            canvas.drawCircle(cx, cy, radius - thickness / 2 - 0.5f, trackPaint);

            RectF rectF = new RectF();
            rectF.set(cx - radius, cy - radius, cx + radius, cy + radius);
            Matrix matrix = new Matrix();
            // The gradient is rotated by the same angle as the arc's start, so its first color
            // sits where the arc begins.
            matrix.setRotate(rotationAngle, cx, cy);
            SweepGradient sweepGradient = new SweepGradient(cx, cy, gradientColors, null);
            sweepGradient.setLocalMatrix(matrix);
            arcPaint.setShader(sweepGradient);
            arcPaint.setMaskFilter(blurFilter);
            arcPaint.setStrokeCap(Paint.Cap.ROUND);
            arcPaint.setStrokeWidth(thickness);
            // The sweep is ratio percent of 360 degrees, so 25 gives a quarter turn.
            canvas.drawArc(rectF, rotationAngle, ratio / 100 * 360, false, arcPaint);

            // The round cap at the arc's start reaches just behind the gradient's seam, where the
            // sweep shows its last color; a 0.1 degree arc in the first color covers that cap.
            sweepGradient = new SweepGradient(cx, cy, gradientColors[0], gradientColors[0]);
            sweepGradient.setLocalMatrix(matrix);
            arcPaint.setShader(sweepGradient);
            canvas.drawArc(rectF, rotationAngle, 0.1f, false, arcPaint);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            // Takes the larger size from the two specs for both sides to keep the view square; the
            // mode of each spec is not read.
            int temp = Math.max(width, height);
            setMeasuredDimension(temp, temp);
        }

        @Override
        public void setNightMode(boolean nightMode) {
            // Does nothing when the mode is unchanged; otherwise it recolors and asks for a
            // redraw.
            if (nightMode == this.nightMode) return;
            super.setNightMode(nightMode);
            applyTheme();
            invalidate();
        }

        void setRatio(float ratio) {
            this.ratio = ratio;
            invalidate();
        }

        /**
         * Picks the gradient and base color from the inherited nightMode flag; track and ring
         * always get the same color.
         */
        private void applyTheme() {
            if (nightMode) {
                gradientColors = dayGradientColors;
                ringColor = dayBaseColor;
                trackColor = ringColor;
            } else {
                gradientColors = nightGradientColors;
                ringColor = nightBaseColor;
                trackColor = ringColor;
            }
        }
    }
}
