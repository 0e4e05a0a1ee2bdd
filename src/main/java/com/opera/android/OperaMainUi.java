/*
 * Root layout of the main screen: it posts StartupCompleteEvent after its first draw and
 * initialises the action bar once inflation finishes.
 */
package com.opera.android;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.opera.android.actionbar.ActionBar;

import unnamed.KeyboardDetectLayout;
import unnamed.StartupCompleteEvent;

public class OperaMainUi extends KeyboardDetectLayout {
    private boolean firstDrawDone;
    private boolean visible = true;
    private boolean enabled = true;

    public OperaMainUi(Context context) {
        super(context);
    }

    public OperaMainUi(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OperaMainUi(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // firstDrawDone makes the event fire only once per view instance, after the children have
        // drawn.
        if (!firstDrawDone) {
            firstDrawDone = true;
            EventDispatcher.post(new StartupCompleteEvent());
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            // Default sizes are set first so that a measured size exists even if the parent
            // measure throws and the exception is swallowed.
            int w = getDefaultSize(getSuggestedMinimumWidth(),
                    widthMeasureSpec);
            int h = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
            setMeasuredDimension(w, h);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } catch (Exception e) {
            // measuring errors are ignored
        }
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Children exist only after inflation finishes, so the action bar is looked up here; the
        // layout must contain R.id.action_bar.
        final ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
        actionBar.init();
    }

}
