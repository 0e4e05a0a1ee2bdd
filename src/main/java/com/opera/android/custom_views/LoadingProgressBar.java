/*
 * Draws a progress bar in one of two ways. If a loading drawable is set and max is nonzero, the
 * progress drawable is drawn as a strip pointHeight tall, centred vertically, with the loading
 * drawable ending at the progress position. Otherwise the parent draws the bar and a point slides
 * left, redrawn every 20 ms while the view is shown. The loading drawable is loaded from the
 * drawable attribute only when VisibilityWatcher reports the view shown. The compressed flag adds
 * an extra drawable state, which is forwarded to the loading drawable.
 */
package com.opera.android.custom_views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.opera.android.R;
import com.opera.android.nightmode.NightModeProgressBar;

import unnamed.VisibilityWatcher;

public class LoadingProgressBar extends NightModeProgressBar implements VisibilityWatcher.ShownCallback {

    /**
     * Extra drawable state appended by onCreateDrawableState while compressed.
     */
    private static final int[] COMPRESSION_STATE_SET = { R.attr.compression_mode };

    private VisibilityWatcher animationHelper;
    private final Rect paddingRect = new Rect();
    private final Rect boundsRect = new Rect();

    private boolean compressed;

    private int pointHeight = 0;
    private float pointX;
    private long lastFrameTime;
    /**
     * Redraws are posted to the main looper, and the runnable skips invalidate when the view is
     * not shown, so the point animation stops while hidden.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable invalidateRunnable = new Runnable() {
        @Override
        public void run() {
            if (isShown()) {
                invalidate();
            }
        }
    };
    /**
     * Static, so it is shared by all instances and set up once from the resources of the first
     * instance created.
     */
    private static Paint pointPaint;

    private Drawable loadingDrawable;
    private int drawableResId;

    public LoadingProgressBar(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public LoadingProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public LoadingProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LoadingProgressBar);
        int count = a.getIndexCount();
        for (int i = 0; i < count; ++i) {
            int atr = a.getIndex(i);
            switch (atr) {
                // Index 0 is the point height in pixels and index 1 is the loading drawable
                // resource id, which stays 0 if not given.
                case 0:
                    pointHeight = (int) a.getDimension(atr, 0);
                    break;
                case 1:
                    drawableResId = a.getResourceId(atr, 0);
                    break;
            }
        }
        a.recycle();

        animationHelper = new VisibilityWatcher();
        // The view is its own callback, so onShown runs when the watcher sees it shown.
        animationHelper.attach(this, this);

        setProgressDrawable(getResources().getDrawable(R.drawable.loading_progressbar));

        if (pointPaint == null) {
            pointPaint = new Paint();
            pointPaint.setColor(getContext().getResources().getColor(R.color.loading_progress_point_color));
            pointPaint.setStyle(Paint.Style.STROKE);
            pointPaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.loading_progress_bar_point_width));
        }
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        if (!compressed) {
            return super.onCreateDrawableState(extraSpace);
        }
        // Reserves room for the extra state before merging it into the array returned by the
        // parent.
        final int[] drawableState =
                super.onCreateDrawableState(extraSpace + COMPRESSION_STATE_SET.length);
        mergeDrawableStates(drawableState, COMPRESSION_STATE_SET);
        return drawableState;
    }

    public void setCompressed(boolean compressed) {
        if (this.compressed == compressed) {
            return;
        }
        this.compressed = compressed;
        // Rebuilding the drawable state reaches drawableStateChanged, which passes the new state
        // to the loading drawable.
        refreshDrawableState();
    }

    public void setLoadingDrawable(int resId) {
        Drawable d = getResources().getDrawable(resId);
        if (d != null) {
            // The drawable gets the current state before it is stored, so a compressed bar draws
            // it in the right state from the first frame.
            if (d.isStateful()) {
                d.setState(getDrawableState());
            }
            loadingDrawable = d;
            // The padding is copied into paddingRect for the alignment in onDraw; requestLayout
            // follows because onMeasure uses the drawable's intrinsic height.
            loadingDrawable.getPadding(paddingRect);
            requestLayout();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        Drawable d = loadingDrawable;
        if (d != null && d.isStateful()) {
            d.setState(getDrawableState());
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // The helper is only created in initAttributes, after the parent constructor, so the null
        // check covers calls made before then.
        if (animationHelper != null) {
            animationHelper.onWindowVisibility(changedView, visibility);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        animationHelper.recheck();
    }

    @Override
    public void onShown() {
        // A resource id of 0 means no drawable attribute was given, so the bar keeps drawing the
        // point.
        if (drawableResId != 0) {
            setLoadingDrawable(drawableResId);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (loadingDrawable == null || getMax() == 0) {
            super.onDraw(canvas);
        } else {
            Drawable progressDrawable = getProgressDrawable();
            if (progressDrawable == null) {
                return;
            }
            // Draw background
            int top = (getHeight() - pointHeight + 1) / 2;
            // Example: height 10 and pointHeight 3 give top = (10 - 3 + 1) / 2 = 4, so the strip
            // covers rows 4 to 7; the +1 rounds odd leftovers toward the bottom.
            progressDrawable.setBounds(0, top, getWidth(), top + pointHeight);
            progressDrawable.draw(canvas);

            // Restore bounds
            progressDrawable.setBounds(0, 0, getWidth(), getHeight());

            // Draw loading itself
            int x = getProgress() * getWidth() / getMax();
            // Example: progress 50 of 100 on a width of 400 gives x = 200; with w = 40 and right
            // padding 10, x becomes 200 - 30 = 170, so the drawable spans 170 to 210 and its
            // padded edge sits at 200.
            int w = loadingDrawable.getIntrinsicWidth();
            int h = loadingDrawable.getIntrinsicHeight();
            // Shift the drawable to the left so that it ends at the end of the progress,
            // minus its right padding
            x -= w - paddingRect.right;
            float y = top + (pointHeight - h) / 2f;
            // Bounds use the truncated y; the canvas is shifted by the fractional part so the
            // drawable lands at the exact centre.
            boundsRect.set(x, (int) y, x + w, (int) y + h);
            // Apply fractional part to canvas
            canvas.translate(0, y - (int) y);
            loadingDrawable.setBounds(boundsRect);
            loadingDrawable.draw(canvas);
            // Undoes the fractional shift so nothing else drawn on this canvas is offset.
            canvas.translate(0, -(y - (int) y));
            return;
        }
        if (getMax() == 0) {
            return;
        }
        // The point restarts 10 px left of the progress position once it reaches the left fifth,
        // or at the start when pointX is 0; with width 500 and progress 60 of 100 it restarts at
        // 290 once pointX is 100 or less.
        if (pointX <= getWidth() / 5) {
            pointX = getProgress() * getWidth() / getMax() - 10;
        } else {
            // Left 4 pixels every 8ms = 500px/s
            pointX -= (SystemClock.uptimeMillis() - lastFrameTime) * 500f / 1000;
        }
        canvas.drawPoint(pointX, getHeight() / 2, pointPaint);
        // The timestamp gives the elapsed time for the next frame's step.
        lastFrameTime = SystemClock.uptimeMillis();
        // Removing first keeps at most one redraw pending however often onDraw runs.
        handler.removeCallbacks(invalidateRunnable);
        handler.postDelayed(invalidateRunnable, 20);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (loadingDrawable == null) {
            // The height spec is ignored: the height is pointHeight with no loading drawable,
            // otherwise the drawable's intrinsic height, while the width takes the spec size as
            // given.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), pointHeight);
        } else {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), loadingDrawable.getIntrinsicHeight());
        }
    }
}
