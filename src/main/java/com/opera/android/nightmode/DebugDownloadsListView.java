/*
 * A NightModeListView subclass whose constructors and onTouchModeChanged override just call the
 * parent, leaving every behaviour exactly as NightModeListView defines it.
 */
package com.opera.android.nightmode;

import android.content.Context;
import android.util.AttributeSet;

public class DebugDownloadsListView extends NightModeListView {
    public DebugDownloadsListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DebugDownloadsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onTouchModeChanged(boolean isInTouchMode) {
        super.onTouchModeChanged(isInTouchMode);
    }
}
