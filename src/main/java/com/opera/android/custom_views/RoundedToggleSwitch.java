/*
 * Draws a pill-shaped track with a round thumb and toggles on click. A rebound Spring whose value
 * runs from 0 (unchecked) to 1 (checked) drives the thumb's x position. The same value blends the
 * track and thumb colors between the off and on colors of the current day or night set. The spring
 * listener is attached only while the view is in a window, and each attach also re-reads night
 * mode from SettingsManager outside edit mode.
 */
package com.opera.android.custom_views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.opera.android.R;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.ColorUtils;
import com.opera.android.utilities.MathUtils;

import unnamed.NightModeListener;
import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;
import com.facebook.rebound.SpringUtil;

/**
 * A toggle switch with a rounded track and a sliding thumb. Padding, sizes and colors are
 * customizable, and day/night mode colors are included.
 */
public class RoundedToggleSwitch extends View implements NightModeListener {

    /**
     * Static, so every switch shares one Paint; onDraw sets the color before each shape it draws.
     */
    private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    static {
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }


    private int trackWidth;
    private int trackHeight;
    private int padding;

    private int dayTrackOnColor;
    private int dayTrackOffColor;
    private int nightTrackOnColor;
    private int nightTrackOffColor;
    private int dayThumbOffColor;
    private int dayThumbOnColor;
    private int nightThumbOffColor;
    private int nightThumbOnColor;
    private int currentTrackColor;
    private int currentThumbColor;

    private int thumbRadius;
    private float thumbCenterX;
    private float thumbMinX;
    private float thumbMaxX;

    private Spring spring;

    private boolean checked;
    private OnCheckedListener checkedListener;

    private boolean nightMode;


    public RoundedToggleSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public RoundedToggleSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        // Each switch creates its own spring system and spring.
        spring = SpringSystem.create().createSpring();
        spring.setSpringConfig(SpringConfig.fromOrigamiTensionAndFriction(50, 6));

        // In edit mode the view starts with night colors without consulting SettingsManager.
        nightMode = this.isInEditMode() || SettingsManager.getInstance().isNightMode();

        TypedArray attributeArray = getContext().obtainStyledAttributes(attrs, R.styleable.RoundedToggleSwitch);

        trackWidth = attributeArray.getDimensionPixelSize(11, 0);
        trackHeight = attributeArray.getDimensionPixelSize(9, 0);
        padding = attributeArray.getDimensionPixelSize(10, 0);

        dayTrackOnColor = attributeArray.getColor(7, 0xffffffff);
        dayTrackOffColor = attributeArray.getColor(5, 0xffffffff);
        // Night colors fall back to the matching day color when not set, and day colors fall back
        // to opaque white.
        nightTrackOnColor = attributeArray.getColor(8, dayTrackOnColor);
        nightTrackOffColor = attributeArray.getColor(6, dayTrackOffColor);
        currentTrackColor = nightMode ? nightTrackOffColor : dayTrackOffColor;

        dayThumbOffColor = attributeArray.getColor(2, 0xffffffff);
        dayThumbOnColor = attributeArray.getColor(0, 0xffffffff);
        nightThumbOffColor = attributeArray.getColor(3, dayThumbOffColor);
        nightThumbOnColor = attributeArray.getColor(1, dayThumbOnColor);
        currentThumbColor = nightMode ? nightThumbOffColor : dayThumbOffColor;

        thumbRadius = attributeArray.getDimensionPixelSize(4, 0);

        attributeArray.recycle();

        // Thumb travel keeps the circle inside the track ends. Padding 4, track 40 and radius 10
        // give x from 14 to 34.
        thumbMinX = padding + thumbRadius;
        thumbMaxX = padding + trackWidth - thumbRadius;
        // checked is still false during construction, so the thumb starts at the left end.
        thumbCenterX = checked ? thumbMaxX : thumbMinX;

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                toggle();
            }
        });
    }

    /**
     * Set the callback for changes to checked status.
     *
     * @param listener the callback
     */
    public void setOnCheckedListener(OnCheckedListener listener) {
        checkedListener = listener;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Paired with the addListener in onAttachedToWindow, so spring steps move the thumb only
        // while the view is attached.
        spring.removeListener(animationListener);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        spring.addListener(animationListener);

        // Night mode may have changed while the view was detached.
        if (!isInEditMode())
            setNightMode(SettingsManager.getInstance().isNightMode());
    }

    /**
     * Toggle the current state of the switch with a slide animation
     */
    public void toggle() {
        toggle(true);
    }

    /**
     * Toggle the current state of the switch.
     *
     * @param animate whether or not to animate the toggle
     */
    public void toggle(boolean animate) {
        setChecked(!checked, animate);
    }

    /**
     * Set the checked status of the switch. The callback is called when the value changes.
     *
     * @param checked whether to switch status to checked
     * @param animate whether or not to animate the change
     */
    public void setChecked(boolean checked, boolean animate) {
        // An unchanged value returns early, so the listener hears only real changes.
        if (this.checked == checked)
            return;

        this.checked = checked;

        double end = this.checked ? 1. : 0.;
        // Without animation, the spring is placed at its end and the view updated directly, and
        // setEndValue below then leaves it at rest. With animation only the end value changes, and
        // animationListener drives the frames.
        if (!animate) {
            spring.setCurrentValue(end);
            updateAnimationProgress(end);
        }

        spring.setEndValue(end);

        // Reported on every actual change, animated or not, right after the end value is set.
        if (checkedListener != null)
            checkedListener.onCheckedChanged(this.checked);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the measure specs: width is the track plus padding on both sides, and height is
        // the larger of the thumb diameter and the track height.
        setMeasuredDimension(trackWidth + padding * 2, Math.max(thumbRadius * 2, trackHeight));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();

        paint.setColor(currentTrackColor);
        // The track is centered vertically, and a corner radius of half its height rounds both
        // ends fully.
        RectF rect = new RectF(
                padding, (height - trackHeight) / 2,
                padding + trackWidth, (trackHeight + height) / 2
        );

        canvas.drawRoundRect(rect, trackHeight / 2, trackHeight / 2, paint);

        // Draw the thumb
        paint.setColor(currentThumbColor);
        canvas.drawCircle(thumbCenterX, height / 2, thumbRadius, paint);
    }

    private void updateAnimationProgress(double progress) {
        // The raw spring value positions the thumb, so a value past 0 or 1 moves it beyond its
        // ends, while the colors use the clamped value. At 0.5, with x from 14 to 34, the thumb
        // sits at 24.
        thumbCenterX = (float) SpringUtil.mapValueFromRangeToRange(progress, 0, 1, thumbMinX, thumbMaxX);
        float clampedProgress = MathUtils.clampFloat(0, (float) progress, 1);

        int fromTrackColor = nightMode ? nightTrackOffColor : dayTrackOffColor;
        int toTrackColor = nightMode ? nightTrackOnColor : dayTrackOnColor;
        currentTrackColor = ColorUtils.interpolate(fromTrackColor, toTrackColor, clampedProgress);

        int fromThumbColor = nightMode ? nightThumbOffColor : dayThumbOffColor;
        int toThumbColor = nightMode ? nightThumbOnColor : dayThumbOnColor;
        currentThumbColor = ColorUtils.interpolate(fromThumbColor, toThumbColor, clampedProgress);

        // Schedules a redraw with the new position and colors.
        postInvalidate();
    }

    @Override
    public void setNightMode(boolean night) {
        // Recomputes the current colors from the spring's current value and redraws.
        if (night == nightMode)
            return;

        nightMode = night;
        updateAnimationProgress(spring.getCurrentValue());
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * Runs on every spring step while attached, turning the spring value into position and colors.
     */
    private final SimpleSpringListener animationListener = new SimpleSpringListener() {
        @Override
        public void onSpringUpdate(Spring spring) {
            double value = spring.getCurrentValue();
            updateAnimationProgress(value);
        }
    };


    /**
     * Receives the new checked state after each change made through setChecked.
     */
    public interface OnCheckedListener {
        void onCheckedChanged(boolean checked);
    }
}
