package com.opera.newsflow.photoview;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Watches a PhotoView's touches and reports confirmed single taps, with the tap's position in
 * the view, to the view's tap listener.
 */
public class PhotoViewAttacher extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {
    /** Tap listener: onViewTap(view, x, y) is called once a single tap is confirmed. */
    public interface OnViewTapListener {
        void onViewTap(View view, float x, float y);
    }

    private final View view;
    private final GestureDetector detector;
    private OnViewTapListener tapListener;

    public PhotoViewAttacher(View view) {
        this.view = view;
        this.detector = new GestureDetector(view.getContext(), this);
        view.setOnTouchListener(this);
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        tapListener = listener;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (tapListener != null) {
            tapListener.onViewTap(view, e.getX(), e.getY());
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return detector.onTouchEvent(event);
    }
}
