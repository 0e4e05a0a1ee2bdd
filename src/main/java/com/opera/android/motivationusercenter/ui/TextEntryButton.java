/*
 * Relative layout with a main and a secondary text view, found after inflation and set through the
 * two setters. Both setters need onFinishInflate to have run first.
 */
package com.opera.android.motivationusercenter.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.opera.android.R;
import com.opera.android.nightmode.NightModeRelativeLayout;
import com.opera.android.nightmode.NightModeTextView;

public class TextEntryButton extends NightModeRelativeLayout {

    private NightModeTextView mainText;
    private NightModeTextView secondaryText;

    public TextEntryButton(Context context) {
        super(context);
    }

    public TextEntryButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextEntryButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        mainText = (NightModeTextView)findViewById(R.id.main_text);
        secondaryText = (NightModeTextView)findViewById(R.id.second_text);
    }

    public void setMainText(String text) {
        mainText.setText(text);
    }

    public void setSecondaryText(String text) {
        secondaryText.setText(text);
    }
}
