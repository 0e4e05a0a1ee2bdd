package com.opera.android.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A list view that tells its listener when a tap lands on its blank area, below the rows, so that
 * a popup holding it can close.
 */
public class OperaListView extends ListView {

    public interface OnBlankAreaClickListener {
        void onBlankAreaClick();
    }

    private OnBlankAreaClickListener blankAreaClickListener;

    public OperaListView(Context context) {
        super(context);
    }

    public OperaListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OperaListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnBlankAreaClickListener(OnBlankAreaClickListener listener) {
        this.blankAreaClickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (blankAreaClickListener != null && event.getAction() == MotionEvent.ACTION_UP
                && pointToPosition((int) event.getX(), (int) event.getY()) == INVALID_POSITION) {
            blankAreaClickListener.onBlankAreaClick();
            return true;
        }
        return super.onTouchEvent(event);
    }
}
