package com.opera.newsflow.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.LinearLayout;

/**
 * The refresh part of the pull-down header: a progress that follows the pull, a spinning
 * progress while refreshing and the result text afterwards.
 */
public class SmartHeaderViewRefresh extends LinearLayout {

    private final ProgressBar progressBar;
    private final TextView resultText;

    public SmartHeaderViewRefresh(Context context) {
        this(context, null);
    }

    public SmartHeaderViewRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        resultText = new TextView(context);
        addView(progressBar);
        addView(resultText);
    }

    /** The pull progress, 0 to 1. */
    public void setProgress(float progress) {
        progressBar.setIndeterminate(false);
        progressBar.setProgress((int) (Math.max(0f, Math.min(1f, progress)) * 100));
    }

    public void setResultText(String text) {
        resultText.setText(text);
    }

    public void setState(SmartHeaderView.HeaderState state) {
        switch (state) {
            case REFRESHING:
                progressBar.setVisibility(VISIBLE);
                progressBar.setIndeterminate(true);
                resultText.setVisibility(GONE);
                break;
            case REFRESH_SUCCESS:
            case REFRESH_FAIL:
                progressBar.setVisibility(GONE);
                resultText.setVisibility(VISIBLE);
                break;
            case PULL_TO_REFRESH:
            case RELEASE_TO_REFRESH:
                progressBar.setVisibility(VISIBLE);
                resultText.setVisibility(GONE);
                break;
            default:
                progressBar.setVisibility(INVISIBLE);
                resultText.setVisibility(GONE);
                break;
        }
    }
}
