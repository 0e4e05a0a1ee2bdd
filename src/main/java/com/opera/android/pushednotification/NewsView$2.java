package com.opera.android.pushednotification;

import android.view.KeyEvent;
import android.view.View;

class NewsView$2 implements View.OnKeyListener {
    final NewsView view;

    NewsView$2(NewsView view) {
        this.view = view;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only KEYCODE_BACK with ACTION_UP hides the view and consumes the event. Every other key
        // goes on to normal handling.
        if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_UP) {
            return false;
        }
        this.view.hide();
        return true;
    }
}
