/*
 * Draws a round badge: a filled circle with a one-pixel edge, a progress arc that starts at the
 * top, an icon, and optionally a short label and a small corner drawable. Colors, sizes and
 * drawables come from styled attributes in readAttributes, and the night flag picks day or night
 * colors and re-tints the drawables through applyTint. Callers set the arc with setProgress and
 * call showLabel, which runs a reused AnimatorSet whose update listeners write iconOffset and
 * textSize and invalidate, so onDraw repaints each frame. When dragging is enabled before
 * attachment, a touch tracer gets the touch events, and its drag state switches the measured and
 * drawn radius from iconRadius to expandedRadius.
 */
package unnamed;

import android.animation.Animator;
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

import com.opera.android.R;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.ViewTouchTracer;

public class RewardProgressView extends View implements NightModeListener {

    /**
     * Circle radius in pixels while not dragging; the icon is sized to a square of iconRadius * 3
     * / 2, e.g. 60 gives a 90-pixel icon.
     */
    private int iconRadius;
    /**
     * Radius used instead of iconRadius while canDrag() is true, for measuring, drawing and the
     * one-time build of the animators.
     */
    private int expandedRadius;
    /**
     * Height of the strip above the circle that holds the badge; it also widens the view, since
     * the measured size is 2 * radius + verticalOffset in both directions, and it is the side of
     * the badge's square.
     */
    private int verticalOffset;

    private int ringStrokeWidth;
    /**
     * Gap between the circle's edge and the outer edge of the arc stroke; also the badge's inset
     * from the top of the view and from the circle's right edge.
     */
    private int ringPadding;
    private int ringColor;
    private int backgroundColor;
    private int textColor;
    /**
     * Current label size, written only by the grow and shrink animators, so it stays 0 until an
     * animation has run.
     */
    private float textSize;
    /**
     * Final size of the label animation, and the basis of the label baseline offset textSizeMax /
     * 3 in integer division.
     */
    private int textSizeMax;

    private int nightRingColor;
    private int nightBackgroundColor;
    private int nightTextColor;

    /**
     * Color of the one-pixel outline just inside the circle; read from resources by every
     * constructor, with or without attributes.
     */
    private int ringEdgeColor;

    /**
     * Badge hit area in view coordinates for the badge click detector; built only when attributes
     * supply a badge and a positive verticalOffset, and placed from iconRadius rather than the
     * current radius.
     */
    private Rect badgeBounds;

    private Paint paint;
    private RectF arcBounds;
    /**
     * Arc length in degrees, set by setProgress.
     */
    private float sweepAngle;
    /**
     * Vertical position of the icon's top edge within the circle; onDraw centers it while no label
     * shows, and the sweep animators move it while one does.
     */
    private float iconOffset;

    private String labelText = "";
    private boolean ringVisible = true;
    private boolean labelVisible;
    private Drawable icon;
    private Drawable badgeDrawable;
    private ColorStateList tint;
    private boolean nightMode;
    private boolean dragEnabled;
    /**
     * Set once the tracer first reports a drag and never cleared, so isDragged tells whether the
     * view has ever been dragged.
     */
    private boolean dragged;

    private GestureDetector gestureDetector;

    /**
     * Attached, fed touch events and asked for its drag state only when dragEnabled is true.
     */
    private final ViewTouchTracer touchTracer = new ViewTouchTracer();

    public RewardProgressView(Context context) {
        super(context);
        readAttributes(context, null);
    }

    public RewardProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public RewardProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    /**
     * Shared by all constructors. Paint, arc rectangle and night flag are always set up, the
     * styled values only when attrs is non-null, so a view built in code keeps zero sizes and no
     * icon. The integer arguments are indices into the RewardProgress styleable array, each with a
     * pixel or color default.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcBounds = new RectF();
        nightMode = SettingsManager.getInstance().isNightMode();

        if (attrs != null)
        {
            // attribute indices within R.styleable.RewardProgress
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RewardProgress, 0, 0);

            this.iconRadius = a.getDimensionPixelSize(2, 60);
            this.expandedRadius = a.getDimensionPixelSize(5, 68);
            this.ringStrokeWidth = a.getDimensionPixelSize(11, 10);
            this.ringPadding = a.getDimensionPixelSize(9, 5);
            this.ringColor = a.getColor(7, 0xFFFFFFFF);
            this.backgroundColor = a.getColor(0, 0xE52598F9);
            this.textColor = a.getColor(12, 0xFFFFFFFF);
            this.nightRingColor = a.getColor(8, 0xFFFFFFFF);
            // Night background and text fall back to the day colors when unset, while the night
            // ring color has its own white default.
            this.nightBackgroundColor = a.getColor(1, this.backgroundColor);
            this.nightTextColor = a.getColor(13, this.textColor);
            this.textSizeMax = a.getDimensionPixelSize(14, 14);
            this.icon = a.getDrawable(6);
            if (this.icon != null)
            {
                Rect bounds = new Rect(0, 0, iconRadius * 3 / 2, iconRadius * 3 / 2);
                this.icon.setBounds(bounds);
            }
            this.tint = a.getColorStateList(10);
            this.verticalOffset = a.getDimensionPixelSize(4, 0);
            this.badgeDrawable = a.getDrawable(3);
            // The badge needs both a drawable and room above the circle; its drawable gets a
            // verticalOffset square and badgeBounds puts that square at x = 2 * iconRadius -
            // ringPadding, y = ringPadding. With radius 60, padding 5 and offset 20 that is
            // 115..135 by 5..25 inside a 140-pixel view.
            if (this.badgeDrawable != null && this.verticalOffset > 0) {
                Rect db = new Rect(0, 0, verticalOffset, verticalOffset);
                this.badgeDrawable.setBounds(db);

                this.badgeBounds = new Rect(
                        iconRadius * 2 - this.ringPadding,
                        this.ringPadding, iconRadius * 2 - this.ringPadding + this.verticalOffset,
                        this.ringPadding + this.verticalOffset
                );
            }

            a.recycle();
            // Tinting after both drawables are loaded makes the filter match the starting night
            // flag.
            applyTint();
        }

        // In a layout preview the view shows 40 percent progress and the label "5", which also
        // starts the label animation.
        if (isInEditMode()) {
            this.setProgress(0.4f);
            this.showLabel(true, "5", null);
        }

        ringEdgeColor = getResources().getColor(com.tencent.mtt.R.color.user_center_reward_ring_color_edge);
    }

    private void applyTint() {
        if (this.tint != null) {
            applyTintFilter(this.tint, this.icon);
            if (this.badgeDrawable != null)
                applyTintFilter(this.tint, this.badgeDrawable);
        }
    }

    /**
     * Takes the tint list's color for the night state set or for the empty state set, defaulting
     * to opaque white, and multiplies it into the drawable, so white leaves the drawable's colors
     * as they are.
     */
    private void applyTintFilter(ColorStateList tintList, Drawable d) {
        if (d == null) return;
        d.setColorFilter(
                tintList.getColorForState(this.nightMode ? NightModeHelper.nightModeState : new int[0], 0xFFFFFFFF),
                PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Replaces the icon, tints it for the current mode and sizes it like the attribute icon; there
     * is no invalidate, so it shows on the next redraw.
     */
    public void setIconResource(int resId) {
        this.icon = getResources().getDrawable(resId);
        if (this.icon != null) {
            if (this.tint != null) {
                applyTintFilter(this.tint, this.icon);
            }
            Rect bounds = new Rect(0, 0, iconRadius * 3 / 2, iconRadius * 3 / 2);
            this.icon.setBounds(bounds);
        }
    }

    public void setRingVisible(boolean visible) {
        ringVisible = visible;
        invalidate();
    }

    /**
     * Stores text and visibility and cancels any running label animation; only a visible label
     * starts it again, while a hidden one makes onDraw skip the text and re-center the icon. The
     * listener may be null and receives the set's start, end and cancel.
     */
    public void showLabel(boolean visible, String label, AnimatorListenerAdapter listener) {
        labelText = label;
        labelVisible = visible;
        if (animating) {
            animSet.cancel();
        }
        if (visible) {
            startAnimation(listener);
        }
    }

    public void setProgress(float ratio) {
        // A ratio of 0..1 maps to degrees, e.g. 0.4 gives 144; the view redraws only when the
        // angle changes.
        float angle = ratio * 360;
        if (sweepAngle != angle) {
            sweepAngle = angle;
            invalidate();
        }
    }

    /**
     * Measure specs are ignored; the size comes only from the radius and verticalOffset.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        updateMeasuredSize();
    }

    private void updateMeasuredSize() {
        final int radius;
        if (canDrag()) {
            radius = expandedRadius;
        } else {
            radius = iconRadius;
        }
        // E.g. iconRadius 60 and no badge strip give 120 by 120; while dragging with
        // expandedRadius 68 it becomes 136.
        final int size = 2 * radius + verticalOffset;
        setMeasuredDimension(size, size);
    }

    /**
     * True only while dragging is enabled and the tracer reports an active drag; it chooses the
     * larger radius in measuring, drawing and animation setup.
     */
    private boolean canDrag() {
        return dragEnabled && touchTracer.isDragging();
    }

    public void setDragEnabled(boolean enabled) {
        this.dragEnabled = enabled;
    }

    public boolean isDragged() {
        return dragged;
    }

    /**
     * Empty hook for subclasses, called after each drag state change once the size has been
     * recomputed.
     */
    protected void onDragChanged(boolean dragging) {
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int bkcolor;
        if (nightMode) {
            bkcolor = nightBackgroundColor;
        } else {
            bkcolor = backgroundColor;
        }

        // The save covers the circle, ring, label and icon, which are shifted down by
        // verticalOffset; the badge is drawn after restore, so it stays in the top strip.
        canvas.save();
        if (verticalOffset > 0) {
            canvas.translate(0, verticalOffset);
        }

        //Background + Stroke
        final int radius;
        if (canDrag()) {
            radius = expandedRadius;
        } else {
            radius = iconRadius;
        }

        paint.setDither(true);
        paint.setAntiAlias(true);
        paint.setColor(bkcolor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(radius, radius, radius, paint);

        paint.setDither(true);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(1);
        paint.setColor(ringEdgeColor);
        paint.setStyle(Paint.Style.STROKE);
        // Radius minus one keeps the one-pixel outline inside the view.
        canvas.drawCircle(radius, radius, radius - 1, paint);

        //Ring
        if (ringVisible) {
            final int color = nightMode ? nightRingColor : ringColor;
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(ringStrokeWidth);
            paint.setStrokeCap(Paint.Cap.ROUND);

            // Inset by half the stroke so the stroke's outer edge sits ringPadding inside the
            // circle: padding 5 and stroke 10 give offset 10, so radius 60 gives arc bounds
            // 10..110, and the arc runs clockwise from -90 degrees, the top.
            float offset = ringPadding + ringStrokeWidth / 2f;
            arcBounds.set(offset, offset, radius * 2 - offset, radius * 2 - offset);
            canvas.drawArc(arcBounds, -90, sweepAngle, false, paint);
        }

        //Text
        if (labelVisible) {
            paint.setTextSize(textSize);
            paint.setColor(nightMode ? nightTextColor : textColor);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            // Centered horizontally on the circle; the baseline sits textSizeMax / 3 below the
            // center, e.g. 14 / 3 = 4 pixels, whatever the animated size.
            canvas.drawText(labelText, radius, radius + textSizeMax / 3, paint);
        } else {
            // Without a label the icon is centered: its top is radius minus three quarters of
            // iconRadius, e.g. 60 - 45 = 15, so a 90-pixel icon spans 15..105.
            iconOffset = radius - iconRadius * 3 / 4;
        }

        //Icon
        canvas.translate(radius - iconRadius * 3 / 4, iconOffset);
        icon.draw(canvas);
        canvas.restore();
        if (verticalOffset > 0 && this.badgeDrawable != null) {
            // These coordinates are on the unshifted canvas, so the badge's left edge starts
            // ringPadding before the circle's right edge and its top is ringPadding below the
            // view's top.
            canvas.translate(2 * radius - this.ringPadding, this.ringPadding);
            this.badgeDrawable.draw(canvas);
        }
    }

    /**
     * Builds the animators on the first call only, so their offsets keep the radius in effect
     * then. The sweep animators move iconOffset between radius - 3 * radius / 4 and radius + 3 *
     * radius / 4 (15 and 105 for radius 60), and the text animators move textSize between 0 and
     * textSizeMax, each over 1000 ms. Later calls only swap the outer listener and restart the
     * set.
     */
    public void startAnimation(final AnimatorListenerAdapter listener) {
        final int radius;
        if (canDrag()) {
            radius = expandedRadius;
        } else {
            radius = iconRadius;
        }

        if (animSweepIn == null) {
            animSweepIn = ValueAnimator.ofFloat(radius - 3 * radius / 4, radius + 3 * radius / 4);
            animSweepIn.setInterpolator(new LinearInterpolator());
            animSweepIn.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    iconOffset = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animSweepIn.setDuration(1000);
            animTextGrow = ValueAnimator.ofFloat(0, textSizeMax);
            animTextGrow.setInterpolator(new LinearInterpolator());
            animTextGrow.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    textSize = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animTextGrow.setDuration(1000);
            animTextShrink = ValueAnimator.ofFloat(textSizeMax, 0);
            animTextShrink.setInterpolator(new LinearInterpolator());
            animTextShrink.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    textSize = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animTextShrink.setDuration(1000);
            animSweepOut = ValueAnimator.ofFloat(radius + 3 * radius / 4, radius - 3 * radius / 4);
            animSweepOut.setInterpolator(new LinearInterpolator());
            animSweepOut.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    iconOffset = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animSweepOut.setDuration(1000);
            // The three 50 ms fade animators have no update listener; they serve only as steps in
            // the set's ordering.
            animFadeOutStart = ValueAnimator.ofFloat(1, 0);
            animFadeOutStart.setDuration(50);
            animFadeOutMid = ValueAnimator.ofFloat(1, 0);
            animFadeOutMid.setDuration(50);
            animFadeOutEnd = ValueAnimator.ofFloat(1, 0);
            animFadeOutEnd.setDuration(50);
            // Sweep-in and the first fade start together; after the first fade, text growth and
            // the second fade start; after the second, shrink and the third fade; after the third,
            // the sweep-out. Each step is 50 ms, so the four 1000 ms animators start 50 ms apart,
            // sweep-in first.
            animSet = new AnimatorSet();
            animSet.play(animSweepIn).with(animFadeOutStart);
            animSet.play(animFadeOutStart).before(animTextGrow);
            animSet.play(animFadeOutStart).before(animFadeOutMid);
            animSet.play(animFadeOutMid).with(animTextGrow);
            animSet.play(animFadeOutMid).before(animTextShrink);
            animSet.play(animFadeOutMid).before(animFadeOutEnd);
            animSet.play(animFadeOutEnd).with(animTextShrink);
            animSet.play(animFadeOutEnd).before(animSweepOut);
        }
        // The set is reused, so the listener of an earlier call is removed before this one is
        // added.
        animSet.removeAllListeners();
        // This wrapper keeps animating true from start until end or cancel, which showLabel and
        // playAnimation read to decide whether to cancel first.
        animSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
                if (listener != null) {
                    listener.onAnimationStart(animation);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                if (listener != null) {
                    listener.onAnimationEnd(animation);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                animating = false;
                if (listener != null) {
                    listener.onAnimationCancel(animation);
                }
            }
        });
        playAnimation();
    }

    /**
     * Cancels a running set before restarting it, and delays each start by 500 ms, so the first
     * frame comes half a second after the call.
     */
    private void playAnimation() {
        if (animating) {
            animSet.cancel();
        }
        animSet.setStartDelay(500);
        animSet.start();
    }

    /**
     * Written only by the animation set's listener.
     */
    private boolean animating;
    private ValueAnimator animSweepIn;
    private ValueAnimator animTextGrow;
    private ValueAnimator animTextShrink;
    private ValueAnimator animSweepOut;
    private ValueAnimator animFadeOutStart;
    private ValueAnimator animFadeOutMid;
    private ValueAnimator animFadeOutEnd;
    private AnimatorSet animSet;

    /**
     * Re-reads the night setting on each attach, except in layout previews. The tracer is attached
     * and given its drag listener only when dragEnabled is already true here, so setDragEnabled
     * must be called before attachment.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode()) {
            setNightMode(SettingsManager.getInstance().isNightMode());
        }
        if (dragEnabled) {
            this.touchTracer.attach(this);
            this.touchTracer.setOnDragListener(new ViewTouchTracer.OnDragListener() {
                @Override
                public void onDragStateChanged(boolean dragging) {
                    // Latches dragged on the first drag, recomputes the size so it switches
                    // between iconRadius and expandedRadius, runs the subclass hook and passes the
                    // view's current left and top to the tracer.
                    if (!dragged && dragging) {
                        dragged = true;
                    }
                    updateMeasuredSize();
                    onDragChanged(dragging);
                    touchTracer.setPosition(getLeft(), getTop());
                }
            });
        }
    }

    /**
     * Returns early when the mode is unchanged; otherwise re-tints icon and badge for the new
     * state and redraws with the matching colors.
     */
    @Override
    public void setNightMode(boolean nightMode) {
        if (nightMode == this.nightMode) {
            return;
        }
        this.nightMode = nightMode;
        applyTint();
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaches the tracer under the same flag that attached it.
        if (dragEnabled) {
            this.touchTracer.attach(null);
        }
    }

    /**
     * The badge gesture detector sees every event first, whatever follows. With dragging enabled
     * the tracer gets the event, and normal dispatch runs only if the tracer does not consume it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(event);
        }
        if (!dragEnabled) {
            return super.dispatchTouchEvent(event);
        }
        return this.touchTracer.onTouchEvent(event) || super.dispatchTouchEvent(event);
    }

    /**
     * Does nothing when no badge is configured, keeping any earlier detector; null removes the
     * detector. onDown claims only touches inside badgeBounds, and a single tap there calls the
     * listener with this view.
     */
    public void setOnBadgeClickListener(final View.OnClickListener listener) {
        if ((this.badgeDrawable == null) || (this.verticalOffset <= 0)) {
            return;
        }

        if (listener == null) {
            gestureDetector = null;
            return;
        }

        gestureDetector = new GestureDetector(getContext(),
                new GestureDetector.SimpleOnGestureListener() {

                    @Override
                    public boolean onDown(MotionEvent e) {
                        return badgeBounds.contains((int)e.getX(), (int)e.getY());
                    }

                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        if (badgeBounds.contains((int)e.getX(), (int)e.getY())) {
                            listener.onClick(RewardProgressView.this);
                            return true;
                        }
                        return false;
                    }
                });
    }
}
