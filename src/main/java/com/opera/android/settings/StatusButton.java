package com.opera.android.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A settings row: its caption (android:text in a layout, or setCaption) over its status, the
 * setting's current value; the status line shows only when there is a status.
 */
public class StatusButton extends LinearLayout {

    private final TextView captionView;
    private final TextView statusView;

    public StatusButton(Context context) {
        this(context, null);
    }

    public StatusButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setClickable(true);
        captionView = new TextView(context);
        statusView = new TextView(context);
        statusView.setVisibility(View.GONE);
        addView(captionView);
        addView(statusView);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.text});
            captionView.setText(a.getText(0));
            a.recycle();
        }
    }

    public void setCaption(CharSequence caption) {
        captionView.setText(caption);
    }

    public void setCaption(int resId) {
        captionView.setText(resId);
    }

    public String getCaption() {
        return captionView.getText().toString();
    }

    public void setStatus(CharSequence status) {
        statusView.setText(status);
        statusView.setVisibility(TextUtils.isEmpty(status) ? View.GONE : View.VISIBLE);
    }

    public String getStatus() {
        return statusView.getText().toString();
    }
}
