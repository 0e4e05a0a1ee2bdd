/*
 * A start-page tab strip with no minimum tab width that swaps its text and indicator colours from
 * resources whenever night mode flips.
 */
package com.opera.android.startpage;

import android.content.Context;
import android.util.AttributeSet;

import com.opera.android.nightmode.NightModeCustomPagerTabStrip;

public class StartPagePagerTabStrip extends NightModeCustomPagerTabStrip {

    public StartPagePagerTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);

        minTabWidth = 0;
    }

    @Override
    public void setNightMode(boolean nightMode) {
        // Compared before super.setNightMode, which overwrites this.nightMode and would make the
        // test always false.
        final boolean invalidate = nightMode != this.nightMode;
        super.setNightMode(nightMode);
        if (invalidate) {
            int id =
                    nightMode ? 2131361812
                            : 2131361811;
            this.setTextColor(getResources().getColor(id));
            this.setIndicatorColor(nightMode ? 2131361810
                    : 2131361809);
        }
    }

}
