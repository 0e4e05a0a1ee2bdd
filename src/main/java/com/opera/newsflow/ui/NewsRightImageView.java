package com.opera.newsflow.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.opera.android.nightmode.NightModeImageView;

/**
 * The single picture on the right of a news or ad card.
 */
public class NewsRightImageView extends NightModeImageView {
    public NewsRightImageView(Context context) {
        super(context);
    }

    public NewsRightImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
