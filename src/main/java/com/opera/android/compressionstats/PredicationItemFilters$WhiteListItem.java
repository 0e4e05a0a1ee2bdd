package com.opera.android.compressionstats;

import android.graphics.drawable.Drawable;

/**
 * A whitelist item, holding icon, title, host and score.
 */
class PredicationItemFilters$WhiteListItem extends TrafficPredicationEngine.TrafficDataItem {
    /**
     * The score is kept as a string, and the icon may be null.
     */
    public PredicationItemFilters$WhiteListItem(Drawable icon, String title, String host, String score) {
        super(icon, title, host, score);
    }
}
