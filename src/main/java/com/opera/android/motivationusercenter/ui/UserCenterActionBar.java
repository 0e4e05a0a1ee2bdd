/*
 * Action bar with a back button, a title, an optional operation button and a thin progress bar,
 * all wired up after inflation. Clicks on the two buttons are forwarded to an optional Listener.
 * setProgress takes a percentage and scales it onto the bar's 0 to 10000 range, hiding the bar at
 * the ends.
 */
package com.opera.android.motivationusercenter.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.opera.android.R;
import com.opera.android.custom_views.LoadingProgressBar;
import com.opera.android.nightmode.NightModeRelativeLayout;
import com.opera.android.utilities.ViewUtils;

public class UserCenterActionBar extends NightModeRelativeLayout {

    private TextView title;
    private TextView operationButton;
    private LoadingProgressBar progressBar;

    private Listener listener;

    public UserCenterActionBar(Context context) {
        super(context);
    }

    public UserCenterActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UserCenterActionBar(Context context, AttributeSet attrs, int defStyleAttr) {
        // defStyleAttr is dropped; this just runs the two-argument constructor.
        this(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // Back clicks are handled only through the listener; with none set, they do nothing.
        findViewById(R.id.back_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackClicked();
            }
        });

        title = (TextView)findViewById(R.id.title);
        operationButton = (TextView)findViewById(R.id.operation_button);
        operationButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onOperationClicked();
            }
        });

        progressBar = (LoadingProgressBar)findViewById(R.id.loading_progressbar);
        // A maximum of 10000 gives hundredths of a percent per step. The setProgress(0) call
        // starts the bar hidden and empty.
        progressBar.setMax(10000);
        setProgress(0);
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void setOperationText(String text) {
        // Null or empty text hides the button with GONE, so it frees its space; any other text
        // shows it.
        if(TextUtils.isEmpty(text)) {
            operationButton.setText("");
            ViewUtils.setVisibility(operationButton, View.GONE);
        } else {
            operationButton.setText(text);
            ViewUtils.setVisibility(operationButton, View.VISIBLE);
        }
    }

    public void setProgress(int progress) {
        // Values at or below 0, or at or above 95, reset the bar and hide it with INVISIBLE, which
        // keeps its space in the layout.
        if(progress<=0 || progress>=95) {
            progressBar.setProgress(0);
            ViewUtils.setVisibility(progressBar, View.INVISIBLE);
        } else {
            int val = progressBar.getMax()*progress/100;
            // The bar only moves forward: after 40 (4000), a later 30 (3000) leaves it at 4000.
            if(val > progressBar.getProgress()) {
                progressBar.setProgress(val);
            }
            ViewUtils.setVisibility(progressBar, View.VISIBLE);
        }
    }

    /**
     * 设置外部监听。
     *
     * @param listener 监听者
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private void onBackClicked() {
        // Copying to a local means a setListener call between the null check and the call cannot
        // cause a NullPointerException.
        Listener l = this.listener;
        if(l != null) {
            l.onBack();
        }
    }

    private void onOperationClicked() {
        Listener l = this.listener;
        if(l != null) {
            l.onOperation();
        }
    }

    public interface Listener {

        /**
         * 返回按钮的点击事件。
         */
        void onBack();

        /**
         * 操作按钮的点击事件。
         */
        void onOperation();
    }
}
