/*
 * Draws a drawable that, while rotating is set, spins around the view center at a rate taken from
 * uptime, so the angle follows the clock rather than the frame count. A draw can post another
 * redraw 50 ms later, which keeps the animation going while drawing continues. The drawable named
 * in the attributes is loaded only once the VisibilityWatcher reports the view shown. A tint from
 * the night mode attributes is multiplied onto the drawable whenever the drawable or its state
 * changes.
 */
package com.opera.android.custom_views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.opera.android.R;
import com.opera.android.nightmode.NightModeView;

import unnamed.VisibilityWatcher;

/**
 * A spinner view that can be rotated to indicate activity.
 */
public class Spinner extends NightModeView implements VisibilityWatcher.ShownCallback {

    private boolean rotating = true;
    private Drawable drawable;
    /**
     * Resource read from the attributes; onShown loads it lazily.
     */
    private int drawableResId;

    private ColorStateList tint;

    private long lastFrameTime;

    private VisibilityWatcher visibilityTracker;

    public Spinner(Context context) {
        super(context);
        readAttributes(context, null);
    }

    public Spinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public Spinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The measured size is settled by layout, so the drawable bounds are recomputed here.
        updateBounds();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (drawable == null)
            return;

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        if (rotating) {
            // One degree every 3 ms, around the view center
            long time = SystemClock.uptimeMillis();
            // At 1500 ms of uptime the angle is 500 % 360 = 140, applied as -140 degrees, which
            // turns the drawable counterclockwise.
            long rotation = (time / 3) % 360;

            canvas.save();
            // Moves the origin to the view center, around which updateBounds centers the drawable
            // while rotating.
            canvas.translate(width / 2F, height / 2F);
            canvas.rotate(-rotation);
            drawable.draw(canvas);
            canvas.restore();
        } else
            drawable.draw(canvas);

        long time = SystemClock.uptimeMillis();
        // Posts a redraw only when at least 50 ms have passed since the last posting; this also
        // happens when not rotating.
        if (time - lastFrameTime >= 50) {
            lastFrameTime = SystemClock.uptimeMillis();
            postInvalidateDelayed(50);
        }
    }


    public void setRotating(boolean rotating) {
        this.rotating = rotating;
        // The bounds layout differs between rotating and fixed drawing.
        updateBounds();
        invalidate();
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
        updateBounds();

        // A new drawable needs the tint for the current state.
        applyTint();
        invalidate();
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray attributeArray = context.obtainStyledAttributes(attrs, R.styleable.Spinner);
        int count = attributeArray.getIndexCount();

        for (int i = 0; i < count; i++) {
            int attribute = attributeArray.getIndex(i);
            // Only the drawable's resource id is kept here; loading waits for onShown.
            switch (attribute) {
                case 4:
                    drawableResId = attributeArray.getResourceId(attribute, 0);
                    break;
            }
        }

        attributeArray.recycle();

        TypedArray nightModeAttributes = context.obtainStyledAttributes(attrs, R.styleable.NightMode);
        int nightModeCount = nightModeAttributes.getIndexCount();

        for (int i = 0; i < nightModeCount; i++) {
            int attribute = nightModeAttributes.getIndex(i);
            switch (attribute) {
                case 4:
                    tint = nightModeAttributes.getColorStateList(attribute);
                    break;
            }
        }

        nightModeAttributes.recycle();

        visibilityTracker = new VisibilityWatcher();
        visibilityTracker.attach(this, this);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // The tracker is null until readAttributes creates it in the constructor.
        if (visibilityTracker != null)
            visibilityTracker.onWindowVisibility(changedView, visibility);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Visibility may have changed while the view was detached.
        visibilityTracker.recheck();
    }

    @Override
    public void onShown() {
        // Loads at most once: after setDrawable the drawable is non-null, and an id of 0 means
        // there is nothing to load.
        if (drawable == null && drawableResId > 0)
            setDrawable(getResources().getDrawable(drawableResId));
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        applyTint();
    }

    private void applyTint() {
        if (drawable != null && tint != null) {
            // MULTIPLY scales the drawable's colors by the tint color for the current state.
            int color = tint.getColorForState(getDrawableState(), -1);
            drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        }
    }

    private void updateBounds() {
        if (drawable == null)
            return;

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        // While rotating, the bounds straddle the origin so the translate and rotate in onDraw
        // spin the drawable about its center; otherwise the drawable fills the view.
        if (rotating)
            drawable.setBounds(-(width / 2), -(height / 2), width / 2, height / 2);
        else
            drawable.setBounds(0, 0, width, height);
    }

}
