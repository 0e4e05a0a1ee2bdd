/*
 * Stand-in for the drag-and-drop library of the favourites grid (com.dragdrop.core; no registry
 * serves it): the frame over which items
 * are dragged. While a drag runs it takes the touch events, moves a picture of the dragged view
 * with the finger and reports to the drag's controller's listener (coordinates are the area's).
 */
package com.dragdrop.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class DragArea extends FrameLayout {
    /** How long the finger rests before the drag reports a pause. */
    static final long PAUSE_TIMEOUT = 500;

    private DragController controller;
    private Object dragObject;
    private View origin;
    private ImageView hoverView;
    private float lastX;
    private float lastY;
    private float restX;
    private float restY;
    private final Runnable pause = new Runnable() {
        @Override
        public void run() {
            if (controller != null) {
                controller.getDragListener().onDragPause(controller, dragObject, origin);
            }
        }
    };

    public DragArea(Context context) {
        super(context);
    }

    public DragArea(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragArea(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** What is being dragged, or null when no drag runs. */
    public Object getDragObject() {
        return dragObject;
    }

    void begin(DragController dragController, Object target, View dragOrigin) {
        if (controller != null) {
            end();
        }
        controller = dragController;
        dragObject = target;
        origin = dragOrigin;
        hoverView = new ImageView(getContext());
        if (dragOrigin.getWidth() > 0 && dragOrigin.getHeight() > 0) {
            Bitmap picture = Bitmap.createBitmap(dragOrigin.getWidth(), dragOrigin.getHeight(),
                    Bitmap.Config.ARGB_8888);
            dragOrigin.draw(new Canvas(picture));
            hoverView.setImageBitmap(picture);
        }
        addView(hoverView, new LayoutParams(dragOrigin.getWidth(), dragOrigin.getHeight()));
        placeHover(lastX, lastY);
        DragListener listener = controller.getDragListener();
        listener.onDragPrepare(controller, dragObject, hoverView);
        listener.onDragBegin(controller, dragObject, hoverView, lastX, lastY);
        restX = lastX;
        restY = lastY;
        postDelayed(pause, PAUSE_TIMEOUT);
    }

    void endIfOwnedBy(DragController dragController) {
        if (controller == dragController) {
            end();
        }
    }

    private void end() {
        removeCallbacks(pause);
        DragController ended = controller;
        Object target = dragObject;
        View dragOrigin = origin;
        controller = null;
        dragObject = null;
        origin = null;
        if (hoverView != null) {
            removeView(hoverView);
            hoverView = null;
        }
        ended.getDragListener().onDragEnd(ended, target, dragOrigin);
    }

    private void placeHover(float x, float y) {
        if (hoverView != null && origin != null) {
            hoverView.setTranslationX(x - origin.getWidth() / 2f);
            hoverView.setTranslationY(y - origin.getHeight() / 2f);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        lastX = event.getX();
        lastY = event.getY();
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return controller != null || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (controller == null) {
            return super.onTouchEvent(event);
        }
        float x = event.getX();
        float y = event.getY();
        DragListener listener = controller.getDragListener();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                placeHover(x, y);
                listener.onDragMove(controller, dragObject, hoverView, x, y);
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (controller != null && (Math.abs(x - restX) > slop || Math.abs(y - restY) > slop)) {
                    restX = x;
                    restY = y;
                    removeCallbacks(pause);
                    postDelayed(pause, PAUSE_TIMEOUT);
                }
                return true;
            case MotionEvent.ACTION_UP:
                listener.onDragRelease(controller, dragObject, hoverView, x, y);
                if (controller != null) {
                    end();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                end();
                return true;
            default:
                return true;
        }
    }
}
