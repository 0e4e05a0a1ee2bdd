package com.opera.android.ime;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.opera.android.EventDispatcher;
import com.opera.android.R;
import com.opera.android.nightmode.NightModeLinearLayout;


/**
 * Shows a close button that hides the bar. The close button is looked up after inflation, so the
 * layout must contain toolbar_ime_close.
 */
public class BrowserIMEToolBar extends NightModeLinearLayout implements View.OnClickListener {
    public BrowserIMEToolBar(Context context) {
        super(context);
    }

    public BrowserIMEToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.toolbar_ime_close) {
            // Listeners hear about the hide (visible stays false) before it happens. View.GONE: the
            // bar also gives up its layout space.
            EventDispatcher.post(new IMEToolBarVisibilityChangedEvent());
            setVisibility(View.GONE);
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // Child views exist only once inflation finishes, so the listener is attached here rather
        // than in a constructor.
        findViewById(R.id.toolbar_ime_close).setOnClickListener(this);
    }
}
