package com.opera.newsflow.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.opera.android.nightmode.NightModeImageView;

/**
 * One picture of a news or ad card's three-picture row.
 */
public class NewsInfoImageView extends NightModeImageView {
    public NewsInfoImageView(Context context) {
        super(context);
    }

    public NewsInfoImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
