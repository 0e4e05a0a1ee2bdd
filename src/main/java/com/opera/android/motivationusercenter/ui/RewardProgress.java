/*
 * Circular reward indicator drawn in onDraw as a filled circle, a thin ring, a progress arc
 * starting at the top, then either centered text or an icon, plus an optional corner badge. Its
 * circle radius is size, or radius while touch handling is enabled and the tracer reports a touch,
 * and measuring uses the same choice. startAnimation builds a chain of value animators once and
 * reuses it; their update listeners drive the text size, icon offset and running flag through the
 * static setters. Night mode is read from settings at construction and on attach, and switches
 * colors and the icon tint.
 */
package com.opera.android.motivationusercenter.ui;

import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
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
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.ViewTouchTracer;

import unnamed.DrawableStateSets;
import unnamed.NightModeAware;
import unnamed.ProgressAnimatorListener;
import unnamed.ResourceIds;
import unnamed.SweepResetListener;
import unnamed.SweepUpdateListener;
import unnamed.ThicknessResetListener;
import unnamed.ThicknessUpdateListener;
import unnamed.TouchTrackerListener2;

public class RewardProgress extends View implements NightModeAware {
    /**
     * Reports whether a finger is down; only consulted when touchEnabled is set, and attached to
     * this view only in that case.
     */
    private final ViewTouchTracer touchTracer = new ViewTouchTracer();
    Drawable badgeIcon;
    Drawable icon;
    private Rect badgeBounds;
    private AnimatorSet animatorSet;

    private int progressColor;
    private int backgroundColor;
    private String text;
    private boolean hasText;
    private float textSize;
    private int textColor;
    /**
     * Arc extent in degrees, 0..360 for progress 0..1.
     */
    private float sweepAngle;
    private int radius;
    private int strokeWidth;
    private int inset;
    private RectF arcBounds;
    /**
     * Vertical icon offset: recomputed in onDraw when there is no text, otherwise taken from
     * setIconY during the animation.
     */
    private float iconY;
    int size;
    int padding;
    ColorStateList iconTint;
    private boolean nightMode;
    private int nightBackgroundColor;
    private int nightProgressColor;
    private int nightTextColor;
    private int textOffset;
    private boolean animationRunning;
    /**
     * When false, onDraw skips the arc but still draws the circle, ring, text and icon.
     */
    boolean showProgress = true;
    boolean touchEnabled;
    boolean completed;
    private Paint paint;
    private int ringColor;
    GestureDetector gestureDetector;
    private ValueAnimator radiusInAnimator;
    private ValueAnimator strokeInAnimator;
    private ValueAnimator strokeOutAnimator;
    private ValueAnimator radiusOutAnimator;
    private ValueAnimator fadeInAnimator;
    private ValueAnimator fadeMidAnimator;
    private ValueAnimator fadeOutAnimator;

    public RewardProgress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        text = "";
        initAttributes(context, attrs);
    }

    public RewardProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        text = "";
        initAttributes(context, attrs);
    }

    public RewardProgress(Context context) {
        super(context);
        text = "";
        initAttributes(context, null);
    }

    /**
     * Static accessors exposing private fields to other classes; each setter returns the value it
     * stored.
     */
    public static float setIconY(RewardProgress progress, float iconY) {
        progress.iconY = iconY;
        return iconY;
    }

    public static boolean isCompleted(RewardProgress progress) {
        return progress.completed;
    }

    public static boolean setAnimationRunning(RewardProgress progress, boolean running) {
        progress.animationRunning = running;
        return running;
    }

    public static float setTextSize(RewardProgress progress, float textSize) {
        progress.textSize = textSize;
        return textSize;
    }

    public static boolean markCompleted(RewardProgress progress) {
        progress.completed = true;
        return true;
    }

    public static void remeasure(RewardProgress progress) {
        progress.measureDimensions();
    }

    public static ViewTouchTracer getTouchTracer(RewardProgress progress) {
        return progress.touchTracer;
    }

    public static Rect getBadgeBounds(RewardProgress progress) {
        return progress.badgeBounds;
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        // One anti-aliased paint is reused for every shape in onDraw, so each draw step sets its
        // own style, color and width.
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcBounds = new RectF();
        nightMode = SettingsManager.getInstance().getBoolean("night_mode");
        if (attrs != null) {
            TypedArray a = context.getTheme()
                    .obtainStyledAttributes(attrs, ResourceIds.RewardProgress, 0, 0);
            // Indices refer to entries of ResourceIds.RewardProgress; the second argument is the
            // fallback value in pixels or as an ARGB color.
            size = a.getDimensionPixelSize(0, 60);
            radius = a.getDimensionPixelSize(1, 68);
            strokeWidth = a.getDimensionPixelSize(6, 10);
            inset = a.getDimensionPixelSize(7, 5);
            progressColor = a.getColor(3, 0xffffffff);
            backgroundColor = a.getColor(2, 0xe52598f9);
            textColor = a.getColor(10, 0xffffffff);
            nightProgressColor = a.getColor(4, 0xffffffff);
            nightBackgroundColor =
                    a.getColor(5, backgroundColor);
            nightTextColor = a.getColor(11, textColor);
            textOffset = a.getDimensionPixelSize(9, 14);
            icon = a.getDrawable(8);
            if (icon != null) {
                // The icon is a square of 1.5 × size; with size 60 it is 90 × 90, which onDraw
                // centers by shifting 3/4 of size left of the center.
                icon.setBounds(new Rect(0, 0, size * 3 / 2, size * 3 / 2));
            }
            iconTint = a.getColorStateList(12);
            padding = a.getDimensionPixelSize(13, 0);
            badgeIcon = a.getDrawable(14);
            if (badgeIcon != null && padding > 0) {
                badgeIcon.setBounds(new Rect(0, 0, padding, padding));
                // The badge box lies just right of the circle's diameter: size 60, inset 5 and
                // padding 20 give (115, 5, 135, 25); with no badge or zero padding it stays null.
                badgeBounds = new Rect(size * 2 - inset, inset,
                        size * 2 - inset + padding, inset + padding);
            }
            a.recycle();
            // Tinting happens only when attributes were supplied, since the icons come from them.
            applyTint();
        }
        if (isInEditMode()) {
            // In the layout editor a sample state is shown: 40% progress with the text "5".
            setProgress(0.4f);
            startAnimation("5", null);
        }
        ringColor = getResources().getColor(2131362097);
    }

    private void applyTint() {
        if (iconTint != null) {
            tintDrawable(iconTint, icon);
            if (badgeIcon != null) {
                tintDrawable(iconTint, badgeIcon);
            }
        }
    }

    private void measureDimensions() {
        // The same radius choice as onDraw, so the measured box matches the drawn circle.
        int size = shouldHandleTouch() ? radius : this.size;
        // The side is one diameter plus the padding, e.g. size 60 with padding 20 gives 140 × 140.
        setMeasuredDimension(size * 2 + padding, size * 2 + padding);
    }

    private boolean shouldHandleTouch() {
        return touchEnabled && touchTracer.isTouching();
    }

    final void tintDrawable(ColorStateList tintList, Drawable icon) {
        if (icon != null) {
            // The tint list is queried with the night state set or an empty state; the default is
            // opaque white, and multiplying by white leaves the icon unchanged.
            int color = tintList.getColorForState(nightMode ? DrawableStateSets.NIGHT_MODE_STATE
                    : new int[0], 0xffffffff);
            icon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        }
    }

    // Does nothing by default
    public void updateProgress() {
    }

    public final void setProgress(float progress) {
        // 0.25 becomes 90 degrees; a redraw is requested only when the angle actually changes.
        if (sweepAngle != progress * 360) {
            sweepAngle = progress * 360;
            invalidate();
        }
    }

    public final void startAnimation(String text, final AnimatorListenerAdapter listener) {
        this.text = text;
        // Once set, hasText makes onDraw draw the text instead of recomputing the icon offset.
        hasText = true;

        if (animationRunning) {
            animatorSet.cancel();
        }

        // The radius is sampled only when the animators are first built, so later calls reuse the
        // first call's ranges and textOffset.
        int sizeLocal = shouldHandleTouch() ? this.radius : this.size;

        if (radiusInAnimator == null) {
            // Integer math: size 60 gives 60 - 45 = 15 to 60 + 45 = 105.
            radiusInAnimator = ValueAnimator.ofFloat(
                    sizeLocal - sizeLocal * 3 / 4,
                    sizeLocal + sizeLocal * 3 / 4);
            radiusInAnimator.setInterpolator(new LinearInterpolator());
            radiusInAnimator.addUpdateListener(new SweepUpdateListener(this));
            radiusInAnimator.setDuration(1000);

            strokeInAnimator = ValueAnimator.ofFloat(0, textOffset);
            strokeInAnimator.setInterpolator(new LinearInterpolator());
            strokeInAnimator.addUpdateListener(new ThicknessUpdateListener(this));
            strokeInAnimator.setDuration(1000);

            strokeOutAnimator = ValueAnimator.ofFloat(textOffset, 0);
            strokeOutAnimator.setInterpolator(new LinearInterpolator());
            strokeOutAnimator.addUpdateListener(new ThicknessResetListener(this));
            strokeOutAnimator.setDuration(1000);

            radiusOutAnimator = ValueAnimator
                    .ofFloat(sizeLocal + sizeLocal * 3 / 4, sizeLocal - sizeLocal * 3 / 4);
            radiusOutAnimator.setInterpolator(new LinearInterpolator());
            radiusOutAnimator.addUpdateListener(new SweepResetListener(this));
            radiusOutAnimator.setDuration(1000);

            fadeInAnimator = ValueAnimator.ofFloat(1f, 0f);
            // Each fade animator runs for 50 ms.
            fadeInAnimator.setDuration((long) (1000 * 0.05));
            fadeMidAnimator = ValueAnimator.ofFloat(1f, 0f);
            fadeMidAnimator.setDuration((long) (1000 * 0.05));
            fadeOutAnimator = ValueAnimator.ofFloat(1f, 0f);
            fadeOutAnimator.setDuration((long) (1000 * 0.05));

            animatorSet = new AnimatorSet();
            // Timing, in ms after the start delay: radiusIn 0–1000 and fadeIn 0–50; when fadeIn
            // ends, strokeIn 50–1050 and fadeMid 50–100; when fadeMid ends, strokeOut 100–1100 and
            // fadeOut 100–150; when fadeOut ends, radiusOut 150–1150.
            animatorSet.play(radiusInAnimator).with(fadeInAnimator);
            animatorSet.play(fadeInAnimator).before(strokeInAnimator);
            animatorSet.play(fadeInAnimator).before(fadeMidAnimator);
            animatorSet.play(fadeMidAnimator).with(strokeInAnimator);
            animatorSet.play(fadeMidAnimator).before(strokeOutAnimator);
            animatorSet.play(fadeMidAnimator).before(fadeOutAnimator);
            animatorSet.play(fadeOutAnimator).with(strokeOutAnimator);
            animatorSet.play(fadeOutAnimator).before(radiusOutAnimator);
        }

        // Listeners from earlier calls are removed, so only the latest caller's listener is
        // notified.
        animatorSet.removeAllListeners();
        animatorSet.addListener(new ProgressAnimatorListener(this, listener));
        if (animationRunning) {
            animatorSet.cancel();
        }
        // The whole chain starts 500 ms after start is called.
        animatorSet.setStartDelay(500);
        animatorSet.start();
    }

    @Override
    public final void setNightMode(boolean nightMode) {
        // Tint and redraw happen only on an actual change, so repeated calls with the same value
        // cost nothing.
        if (nightMode != this.nightMode) {
            this.nightMode = nightMode;
            applyTint();
            invalidate();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (gestureDetector != null) {
            // The gesture detector sees every event, before and whatever the touch handling does.
            gestureDetector.onTouchEvent(event);
        }
        if (!touchEnabled) {
            return super.dispatchTouchEvent(event);
        } else {
            // With touch enabled, the tracer gets the event first, and the default dispatch runs
            // only if the tracer does not consume it.
            return touchTracer.onTouchEvent(event) || super.dispatchTouchEvent(event);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (!isInEditMode()) {
            // Settings may have changed while the view was detached, so night mode is read again;
            // the layout editor keeps the value from construction.
            setNightMode(SettingsManager.getInstance().getBoolean("night_mode"));
        }
        if (touchEnabled) {
            touchTracer.attach(this);
            touchTracer.listener = new TouchTrackerListener2(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (touchEnabled) {
            touchTracer.attach((View) null);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int color = nightMode ? nightBackgroundColor : backgroundColor;
        canvas.save();
        if (padding > 0) {
            // Content shifts down by padding so the corner badge, drawn later without that shift,
            // has room above the circle.
            canvas.translate(0, padding);
        }

        // While a touch is tracked with touch enabled, the larger configured radius is drawn
        // instead of size.
        int radius = shouldHandleTouch() ? this.radius : size;
        // Make the background a circle
        paint.setDither(true);
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(radius, radius, radius, paint);

        // Draw the ring
        paint.setDither(true);
        paint.setAntiAlias(true);

        paint.setStrokeWidth(1);
        paint.setColor(ringColor);
        paint.setStyle(Paint.Style.STROKE);
        // A 1-pixel stroke on radius − 1 keeps the ring inside the filled circle.
        canvas.drawCircle(radius, radius, radius - 1, paint);

        // Draw the arc
        if (showProgress) {
            paint.setColor(nightMode ? nightProgressColor : progressColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setStrokeCap(Paint.Cap.ROUND);
            // The arc rect is inset by inset plus half the stroke, so the stroke's outer edge sits
            // inset pixels inside the circle: inset 5 and stroke 10 give bounds from 10 to
            // 2·radius − 10.
            float arcGap = inset + strokeWidth / 2f;
            arcBounds.set(arcGap, arcGap, radius * 2 - arcGap, radius * 2 - arcGap);
            // Starting at −90 degrees puts the arc's origin at the top, sweeping clockwise.
            canvas.drawArc(arcBounds, -90, sweepAngle, false, paint);
        }

        // Draw the text
        if (hasText) {
            paint.setTextSize(textSize);
            paint.setColor(nightMode ? nightTextColor : textColor);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            // The baseline sits a third of textOffset below the center (integer division) so the
            // text appears centered.
            canvas.drawText(text, radius, radius + textOffset / 3, paint);
        } else {
            iconY = radius - size * 3 / 4;
        }
        // The icon is centered horizontally; vertically it uses the offset above, computed or
        // animated.
        canvas.translate(radius - size * 3 / 4, iconY);
        if (icon != null) {
            icon.draw(canvas);
        }
        canvas.restore();
        if (padding > 0 && badgeIcon != null) {
            // Drawn after restore, so these coordinates ignore the padding shift and match
            // badgeBounds.
            canvas.translate(radius * 2 - inset, inset);
            badgeIcon.draw(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure specs are ignored; the size always comes from measureDimensions.
        measureDimensions();
    }
}
