/*
 * A check box whose label can carry a second status line under its main text, drawn smaller and in
 * a state-dependent color. On each night mode change the label is rebuilt, either as the bare main
 * text or with the stored status line.
 */
package com.opera.android.custom_views;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

public class StatusCheckBox extends CheckBox {

    private final String mainText;
    private String statusText;

    public StatusCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Keeps the label first set from the layout attributes as the fixed first line.
        mainText = super.getText().toString();
    }

    public StatusCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mainText = super.getText().toString();
    }

    @Override
    public final void onNightModeChanged(boolean enabled) {
        if (enabled == nightMode) {
            return;
        }
        super.onNightModeChanged(enabled);
        if (TextUtils.isEmpty(statusText)) {
            setText(mainText);
        } else {
            setStatusText(statusText);
        }
    }

    // Update/set the status text and refresh the view
    private void setStatusText(String statusText) {
        this.statusText = statusText;
        SpannableString spannable = new SpannableString(mainText + "\n" + statusText);
        setLineSpacing(0.0f, 3.0f);
        int statusSize = getContext().getResources().getDimensionPixelSize(2131492902);
        // Both spans start at the newline: for "Sync" and "On" the text is "Sync\nOn" and they
        // cover offsets 4 to 7.
        spannable.setSpan(new AbsoluteSizeSpan(statusSize, false), mainText.length(), spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The color is resolved once for the current drawable state, so it only changes when the
        // text is rebuilt.
        int statusTextColor = getContext().getResources().getColorStateList(2131362337).getColorForState(getDrawableState(), 0);
        spannable.setSpan(new ForegroundColorSpan(statusTextColor), mainText.length(), spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        setText(spannable);
    }
}
