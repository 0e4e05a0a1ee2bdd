package com.opera.android.search;

import android.content.Context;
import android.util.AttributeSet;

import com.opera.android.nightmode.NightModeImageView;

/**
 * The icon of one engine in the search engine grid; it follows night mode like the grid's titles.
 */
public class SearchEngineItemImageView extends NightModeImageView {
    public SearchEngineItemImageView(Context context) {
        super(context);
    }

    public SearchEngineItemImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
