package com.opera.android.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.opera.android.utilities.ViewTouchTracer;

/**
 * An image that the user can drag around its parent with a finger and that reports a tap as a
 * click. When a drag ends the view is laid out where it was dropped and adjustPosition is told
 * whether it lies in the left half of its parent, so that a subclass can move it back into place.
 */
public class DraggableImageView extends ImageView {

    public interface ClickListener {
        void onClick(View view);
    }

    private final ViewTouchTracer touchTracer = new ViewTouchTracer();
    private boolean draggable = true;
    private boolean dragged;
    private ClickListener clickListener;

    public DraggableImageView(Context context) {
        super(context);
        init();
    }

    public DraggableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DraggableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        touchTracer.attach(this);
        touchTracer.setOnDragListener(new ViewTouchTracer.OnDragListener() {
            @Override
            public void onDragStateChanged(boolean dragging) {
                if (dragging) {
                    dragged = true;
                    setPressed(false);
                } else {
                    onDrop();
                }
            }
        });
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onClick(v);
                }
            }
        });
    }

    private void onDrop() {
        int left = getLeft() + Math.round(getTranslationX());
        int top = getTop() + Math.round(getTranslationY());
        setTranslationX(0);
        setTranslationY(0);
        layout(left, top, left + getWidth(), top + getHeight());
        ViewGroup parent = (ViewGroup) getParent();
        boolean onLeft = parent == null || (getLeft() + getRight()) / 2 < parent.getWidth() / 2;
        adjustPosition(onLeft);
    }

    /**
     * Called when a drag ends; left tells whether the view's centre is in the left half of its
     * parent. Returns true when the view was moved.
     */
    public boolean adjustPosition(boolean left) {
        return false;
    }

    public void setClickListener(ClickListener listener) {
        this.clickListener = listener;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    /**
     * True once the user has dragged the view.
     */
    public boolean isDragged() {
        return dragged;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (draggable && touchTracer.onTouchEvent(event)) {
            return true;
        }
        return super.dispatchTouchEvent(event);
    }
}
