/*
 * Lets the user drag the button pair and, when not dragging, posts page scroll events. A click
 * sends one event, while a long press sends one at once and then repeats every 100 ms until the
 * finger lifts. Touch events go first to the ViewTouchTracer. The shared pressCount tells the
 * first send apart from repeats and is reset when the touch ends.
 */
package com.opera.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.opera.android.utilities.ViewTouchTracer;

import unnamed.PageScrollEvent;

/**
 * A draggable pair of buttons that posts page scroll events
 */
public class DraggablePageScrollButton extends LinearLayout {
    private final ViewTouchTracer touchTracer = new ViewTouchTracer();
    private View upButton, downButton;
    /**
     * Zero for a plain click. It is raised by the long press and by each repeat, and cleared in
     * cancelRepeat.
     */
    private int pressCount = 0;
    private final Repeater repeater = new Repeater();

    class Repeater implements Runnable {
        private boolean scrollUp;
        public void run() {
            // A drag that starts during a repeat ends the chain, because no further run is
            // scheduled.
            if (!touchTracer.isDragging()) {
                sendScroll(scrollUp, pressCount);
                scheduleRepeat();
            }
        }
    };

    private static void sendScroll(boolean up, int step) {
        EventDispatcher.post(
                new PageScrollEvent(false, !up, (step > 0)));
    }

    public DraggablePageScrollButton(Context context, AttributeSet set) {
        super(context, set);
    }
    public DraggablePageScrollButton(Context context) {
        super(context);
    }
    public DraggablePageScrollButton(Context context, AttributeSet set, int defaultStyle) {
        super(context, set, defaultStyle);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // When the tracer handles the event, the buttons never receive it.
        boolean retval = !touchTracer.handleTouchEvent(event) && super.dispatchTouchEvent(event);
        // Whatever the tracer did, lifting or cancelling stops any repeat and clears both buttons'
        // pressed state. This relies on onFinishInflate having found both buttons.
        if (event.getAction() == MotionEvent.ACTION_UP ||
            event.getAction() == MotionEvent.ACTION_CANCEL) {
            cancelRepeat();
            upButton.setPressed(false);
            downButton.setPressed(false);
        }
        return retval;
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        final ClickHandler clickHandler = new ClickHandler();
        upButton = findViewById(R.id.page_scroll_up);
        downButton = findViewById(R.id.page_scroll_down);
        upButton.setOnClickListener(clickHandler);
        upButton.setOnLongClickListener(clickHandler);
        downButton.setOnClickListener(clickHandler);
        downButton.setOnLongClickListener(clickHandler);
        touchTracer.attach(this);
    }


    private void scheduleRepeat() {
        pressCount++;
        postDelayed(repeater, 100);
    }

    private void cancelRepeat() {
        removeCallbacks(repeater);
        pressCount = 0;
    }

    class ClickHandler implements View.OnClickListener, View.OnLongClickListener {
        @Override
        public void onClick(View v) {
            if (!touchTracer.isDragging()) {
                sendScroll(v.getId() == R.id.page_scroll_up, pressCount);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            boolean enabled = !touchTracer.isDragging();
            if (enabled) {
                ++pressCount;
                // The direction is stored on the shared Repeater before its first run. Returning
                // true consumes the long press, so no click follows on release.
                repeater.scrollUp = (v.getId() == R.id.page_scroll_up);
                repeater.run();
            }
            return enabled;
        }
    };
}
