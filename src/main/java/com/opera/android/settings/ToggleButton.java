package com.opera.android.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.drarino.browser.R;
import com.opera.android.custom_views.RoundedToggleSwitch;

/**
 * A settings row that holds its caption and a switch (id toggle); the row's tag names the boolean
 * setting that the switch writes.
 */
public class ToggleButton extends LinearLayout {

    public ToggleButton(Context context) {
        super(context);
    }

    public ToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isChecked() {
        return ((RoundedToggleSwitch) findViewById(R.id.toggle)).isChecked();
    }
}
