package com.opera.android.ongoing;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * A layout that hands the hardware keys it receives (back, menu) to a listener first; the listener
 * returns true for a key it consumed.
 */
public class HardwareKeyDetectRelativeLayout extends RelativeLayout {
    public interface KeyEventListener {
        boolean onKeyEvent(View v, KeyEvent event);
    }

    private KeyEventListener keyEventListener;

    public HardwareKeyDetectRelativeLayout(Context context) {
        super(context);
    }

    public HardwareKeyDetectRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setKeyEventListener(KeyEventListener listener) {
        keyEventListener = listener;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (keyEventListener != null && keyEventListener.onKeyEvent(this, event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
