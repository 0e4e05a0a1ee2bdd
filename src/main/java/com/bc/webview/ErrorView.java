/*
 * Inflates an error panel into this FrameLayout that shows one of two icon-and-message pairs, one
 * for a network failure and one for a failed request. Tapping anywhere on the panel calls the
 * RetryListener. The show methods make the panel visible and give it focus, and hide() removes it
 * from layout.
 */
package com.bc.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bc.loader.R;

public class ErrorView extends FrameLayout {


    RetryListener retryListener;

    private ImageView icon;
    private TextView reasonText;

    public ErrorView(Context context) {
        this(context, null);
    }

    public ErrorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ErrorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout is attached with this view as its root, so the lookups in initViews find the
        // inflated icon and text; initViews must therefore run after this line.
        inflater.inflate(R.layout.bcad_webview_layout_area_error, this);

        initViews();
    }

    private void initViews() {
        icon = (ImageView) findViewById(R.id.imgIcon);
        reasonText = (TextView) findViewById(R.id.txtReason);

        // The click handler covers the whole panel, not one button; with no listener set, a tap
        // does nothing.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (retryListener != null) {
                    retryListener.onRetry();
                }

            }
        });
    }

    /**
     * Returns this so construction and listener setup can be chained.
     */
    public ErrorView setRetryListener(RetryListener retryListener) {
        this.retryListener = retryListener;
        return this;
    }

    public void showBadNet() {
        setVisibility(VISIBLE);
        requestFocus();

        reasonText.setText(getContext().getString(R.string.bcad_tips_error_bad_net));
        icon.setImageResource(R.drawable.bcad_webview_icon_bad_net);
    }

    public void showBadRequest() {
        setVisibility(VISIBLE);
        requestFocus();

        reasonText.setText(getContext().getString(R.string.bcad_tips_error_bad_request));
        icon.setImageResource(R.drawable.bcad_webview_icon_request_failed);
    }

    public void hide() {
        setVisibility(GONE);
    }


}
