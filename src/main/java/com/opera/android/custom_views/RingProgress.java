package com.opera.android.custom_views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.ColorUtils;
import com.opera.android.utilities.ViewTouchTracer;

import unnamed.DrawableStateSets;
import unnamed.NightModeAware;
import unnamed.ResourceIds;
import unnamed.TouchTrackerListener;

/**
 * Draws a filled circle with a progress arc, centered text or an icon, and an optional badge. It
 * grows to expandedSize while touched.
 */
public class RingProgress extends View implements NightModeAware {

    /** The base size of the ring. */
    private int size;

    /** The size of the ring when touched. */
    private int expandedSize;

    /** Ring color. */
    private int strokeColor;

    /**
     * Night colors fall back to the day colors when not given.
     */
    private int nightStrokeColor;

    /** Width of the ring. */
    private int strokeWidth;

    /** Size of the inside padding. */
    private int ringInset;

    /** Color of the background inside the ring. */
    public int backgroundColor;

    public int nightBackgroundColor;

    /** Whether to show the arc of the ring. */
    public boolean arcVisible = true;

    /** Drawable to show in the center of the ring if text is hidden. */
    private Drawable centerDrawable;

    private Drawable badgeDrawable;

    /** Whether to show the text inside of the ring. */
    private boolean textVisible;

    /** Text to show if shown. */
    private String text = "";

    /** Color of the text. */
    private int textColor;

    private int nightTextColor;

    /** Size of the text. */
    private int textSize;

    /** Whether this view currently accepts/responds to touches. */
    public boolean touchEnabled;

    public boolean touchStarted;

    /**
     * Degrees, drawn clockwise from 12 o'clock.
     */
    private float sweepAngle;

    private boolean nightMode;

    private RectF arcBounds;

    private Paint paint;

    private ColorStateList tint;

    private boolean badgeVisible;

    private final ViewTouchTracer touchTracer = new ViewTouchTracer();

    public RingProgress(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public RingProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public RingProgress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    /**
     * Initialize whatever is necessary.
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcBounds = new RectF();
        nightMode = SettingsManager.getInstance().getBoolean("night_mode");

        // Without attributes, every size and color stays 0, so the view measures 0 by 0.
        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, ResourceIds.RingProgress, 0, 0);

            // size and expandedSize are radii; the view measures twice them. The defaults are raw
            // pixels.
            size = a.getDimensionPixelSize(0, 60);
            expandedSize = a.getDimensionPixelSize(1, 60);
            strokeWidth = a.getDimensionPixelSize(6, 15);
            ringInset = a.getDimensionPixelSize(7, 0);

            strokeColor = a.getColor(3, 0xFFFFFFFF);
            backgroundColor = a.getColor(2, 0xE52598F9);

            textColor = a.getColor(11, 0xFFFFFFFF);

            nightStrokeColor = a.getColor(5, strokeColor);
            nightBackgroundColor = a.getColor(4, backgroundColor);
            nightTextColor = a.getColor(12, textColor);

            textSize = a.getDimensionPixelSize(10, 14);

            centerDrawable = a.getDrawable(8);
            if (centerDrawable != null) {
                centerDrawable.setBounds(new Rect(0, 0, centerDrawable.getIntrinsicWidth(), centerDrawable.getIntrinsicHeight()));
            }
            badgeDrawable = a.getDrawable(9);
            if (badgeDrawable != null) {
                badgeDrawable.setBounds(new Rect(0, 0, badgeDrawable.getIntrinsicWidth(), badgeDrawable.getIntrinsicHeight()));
            }

            tint = a.getColorStateList(13);
            a.recycle();
            // Applied after both drawables are loaded, since it tints both.
            applyTint();
        }

        if (isInEditMode()) {
            // Display something useful in edit mode, just to make it easier
            setProgress(0.4f);
            setTextVisible(true);
            setText("5");
        }
    }

    private void applyTint() {
        if (tint != null) {
            tintDrawable(tint, centerDrawable);
            tintDrawable(tint, badgeDrawable);
        }
    }

    private void tintDrawable(ColorStateList tint, Drawable drawable) {
        if (drawable != null) {
            // MULTIPLY with the opaque white fallback leaves the drawable's colors unchanged.
            drawable.setColorFilter(tint.getColorForState(nightMode ? DrawableStateSets.NIGHT_MODE_STATE : new int[0], 0xFFFFFFFF), PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Returns whether a touch on this view has started.
     */
    public static boolean isTouchStarted(RingProgress ring) {
        return ring.touchStarted;
    }

    /**
     * Mark that this View is currently being touched.
     */
    public static boolean markTouchStarted(RingProgress ring) {
        ring.touchStarted = true;
        // Always returns true.
        return true;
    }

    /**
     * Does nothing by default; subclasses may override it.
     */
    public void onTouchRelease() {
        // Nothing
    }

    /**
     * Sets the progress of this ring. {@code 1f} is a full circle, {@code 0.5f} is half a circle, etc.
     */
    public final void setProgress(float progress) {
        // Example: 0.25 gives 90 degrees. Values above 1 give sweeps past 360.
        sweepAngle = 360.0f * progress;
        invalidate();
    }

    /**
     * Update the ring to hold a new drawable.
     */
    public final void setCenterIcon(int drawableId) {
        // A new drawable needs the tint again. Redrawing is needed only when the icon, not the
        // text, is showing.
        centerDrawable = getResources().getDrawable(drawableId);

        if (centerDrawable != null) {
            if (tint != null) {
                tintDrawable(tint, centerDrawable);
            }
            Rect bounds = new Rect(0, 0, centerDrawable.getIntrinsicWidth(), centerDrawable.getIntrinsicHeight());
            centerDrawable.setBounds(bounds);
            if (!textVisible) {
                invalidate();
            }
        }
    }

    /**
     * Set the ring center text to the specified text.
     */
    public final void setText(String text) {
        this.text = text;
        if (textVisible) {
            invalidate();
        }
    }

    @Override
    public final void onNightModeChanged(boolean enabled) {
        if (enabled != nightMode) {
            nightMode = enabled;
            applyTint();
            invalidate();
        }
    }

    /**
     * Sets whether the center text of the ring is shown.
     *
     * If not, the ring will display an icon instead.
     *
     * @param visible whether the text is visible or hidden
     */
    public final void setTextVisible(boolean visible) {
        if (textVisible != visible) {
            textVisible = visible;
            invalidate();
        }
    }

    public final void setBadgeVisible(boolean visible) {
        if (badgeVisible != visible) {
            badgeVisible = visible;
            invalidate();
        }
    }

    /**
     * Implement this to do your drawing.
     *
     * @param canvas the canvas on which the background will be drawn
     */
    @Override
    public void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        // The circle is centered at (radius, radius) and fills the 2 * radius square set in
        // updateMeasuredSize.
        int radius = isTouchActive() ? expandedSize : size;
        int baseColor = nightMode ? nightBackgroundColor : backgroundColor;

        // Background circle
        paint.setColor(isTouchActive() ? ColorUtils.getPressedColor(baseColor) : baseColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(radius, radius, radius, paint);

        // Ring arc
        if (arcVisible) {

            paint.setColor(nightMode ? nightStrokeColor : strokeColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setStrokeCap(Paint.Cap.ROUND);

            // Inset by half the stroke so the stroke stays inside the circle. Example: radius 60,
            // stroke 15, inset 0 gives an arc box from 7.5 to 112.5.
            float padding = ringInset + strokeWidth / 2.0f;
            arcBounds.set(padding, padding, 2 * radius - padding, 2 * radius - padding);
            canvas.drawArc(arcBounds, -90, sweepAngle, false, paint);
        }

        float x = 0f;
        float y = 0f;

        // Center content
        if (textVisible) {

            // Text
            paint.setTextSize(textSize);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(nightMode ? nightTextColor : textColor);
            paint.setTextAlign(Paint.Align.CENTER);
            // textSize / 3 is integer division and lowers the baseline to roughly center the text.
            // 14 gives 4.
            canvas.drawText(text, radius, radius + textSize / 3, paint);

        } else if (centerDrawable != null) {

            // Icon
            x = radius - centerDrawable.getIntrinsicWidth() / 2;
            y = radius - centerDrawable.getIntrinsicHeight() / 2;
            canvas.translate(x, y);
            centerDrawable.draw(canvas);
        }
        if (badgeVisible && badgeDrawable != null) {
            // Translations add up, so subtracting x and y undoes the icon's shift. The badge lands
            // at (1.25r, 0.25r) from the origin; r = 60 gives (75, 15).
            canvas.translate(radius * 5 / 4f - x, radius / 4f - y);
            badgeDrawable.draw(canvas);
        }
    }

    /*
     * @see android.view.View#dispatchTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // With touch disabled, events skip the tracer entirely.
        if (!touchEnabled) {
            return super.dispatchTouchEvent(ev);
        }

        // super only sees the event when the tracer did not handle it.
        boolean dispatch = touchTracer.handleTouchEvent(ev) || super.dispatchTouchEvent(ev);

        return dispatch;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Night mode is read again on attach because it may have changed while detached.
        if (!isInEditMode()) {
            onNightModeChanged(SettingsManager.getInstance().getBoolean("night_mode"));
        }

        // touchEnabled is checked only on attach and detach. Changing it while attached does not
        // attach or release the tracer.
        if (touchEnabled) {
            touchTracer.setView(this);
            touchTracer.listener = new TouchTrackerListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (touchEnabled) {
            touchTracer.setView((View) null);
        }
    }

    /**
     * Measure the size of the ring, according to the base size and whether
     * it is being touched.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // set the dimensions
        updateMeasuredSize();
    }

    public static void remeasure(RingProgress ring) {
        ring.updateMeasuredSize();
    }

    /**
     * The parent's measure specs are ignored. Example: size 60 gives 120 by 120, or expandedSize
     * doubled while touched.
     */
    private void updateMeasuredSize() {
        int newSize = isTouchActive() ? expandedSize : size;
        setMeasuredDimension(newSize * 2, newSize * 2);
    }

    public static ViewTouchTracer getTouchTracer(RingProgress ring) {
        return ring.touchTracer;
    }

    private boolean isTouchActive() {
        return touchEnabled && touchTracer.isTouching();
    }
}
