/*
 * Contract for a guide screen that can be shown or hidden inside a container and later destroyed.
 */
package com.opera.android;

import android.view.ViewGroup;

public interface GuidePage
{
    public static enum GuideVisibility
    {
        VISIBLE_FIRST_TIME, VISIBLE, HIDDEN
    }
    
    public abstract void updateVisibility(ViewGroup group, GuideVisibility visibility);

    public abstract GuideVisibility getVisibility();

    public abstract void destroy();
}
