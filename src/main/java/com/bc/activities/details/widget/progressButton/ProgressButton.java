package com.bc.activities.details.widget.progressButton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The download button of an ad: a label over a bar that fills with the download progress
 * (0 to 100). Its state number is the one ProgressButtonState sets (0 ready, 1 downloading,
 * 2 installing, 4 installed style, 5 paused, 6 open).
 */
public class ProgressButton extends TextView {
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float progress;
    private int state;

    public ProgressButton(Context context) {
        this(context, null);
    }

    public ProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        barPaint.setColor(Color.rgb(0x2a, 0x7d, 0xf0));
        setGravity(android.view.Gravity.CENTER);
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    /**
     * Sets the progress, and the label too when one is given.
     */
    public void setProgressWithText(CharSequence text, float progress) {
        if (text != null) {
            setText(text);
        }
        setProgress(progress);
    }

    public void setCurrentText(CharSequence text) {
        setText(text);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (progress > 0) {
            canvas.drawRect(0, 0, getWidth() * progress / 100f, getHeight(), barPaint);
        }
        super.onDraw(canvas);
    }
}
