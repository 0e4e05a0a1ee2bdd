package com.opera.android.utilities;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Lets the user drag a view around with a finger. The view hands each touch event to the tracer
 * first; once the finger has moved further than the touch slop the touch is a drag, the view
 * follows the finger, and the tracer takes the events (returns true) until the finger lifts, so
 * that the view's children see no click.
 */
public class ViewTouchTracer {

    /**
     * Told when a drag starts and when it ends.
     */
    public interface OnDragListener {
        void onDragStateChanged(boolean dragging);
    }

    public OnDragListener listener;

    private View view;
    private int touchSlop;
    private boolean touching;
    private boolean dragging;
    private float downX;
    private float downY;
    private float startTranslationX;
    private float startTranslationY;

    /**
     * Traces touches on view; null stops tracing.
     */
    public void attach(View view) {
        this.view = view;
        touching = false;
        dragging = false;
        if (view != null) {
            touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        }
    }

    public void setView(View view) {
        attach(view);
    }

    public void setOnDragListener(OnDragListener listener) {
        this.listener = listener;
    }

    /**
     * Places the view with its top left corner at left, top of its parent.
     */
    public void setPosition(int left, int top) {
        if (view != null) {
            view.setTranslationX(left - view.getLeft());
            view.setTranslationY(top - view.getTop());
        }
    }

    public boolean isTouching() {
        return touching;
    }

    public boolean isDragging() {
        return dragging;
    }

    /**
     * Returns true when the event belongs to a drag and the view's children must not get it.
     */
    public boolean handleTouchEvent(MotionEvent event) {
        if (view == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                downX = event.getRawX();
                downY = event.getRawY();
                startTranslationX = view.getTranslationX();
                startTranslationY = view.getTranslationY();
                return false;
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                if (!dragging && touching && Math.hypot(dx, dy) > touchSlop) {
                    setDragging(true);
                }
                if (dragging) {
                    view.setTranslationX(startTranslationX + dx);
                    view.setTranslationY(startTranslationY + dy);
                }
                return dragging;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                touching = false;
                boolean wasDragging = dragging;
                if (dragging) {
                    setDragging(false);
                }
                return wasDragging;
            }
            default:
                return dragging;
        }
    }

    public boolean interceptTouchEvent(MotionEvent event) {
        return handleTouchEvent(event);
    }

    public boolean onTouchEvent(MotionEvent event) {
        return handleTouchEvent(event);
    }

    private void setDragging(boolean dragging) {
        this.dragging = dragging;
        if (listener != null) {
            listener.onDragStateChanged(dragging);
        }
    }
}
