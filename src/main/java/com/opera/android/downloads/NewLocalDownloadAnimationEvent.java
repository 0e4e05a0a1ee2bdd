package com.opera.android.downloads;

import android.view.View;

/**
 * Event used to start the animation of a new item added to the local downloads list
 */
public class NewLocalDownloadAnimationEvent
{
    /**
     * The view to animate
     */
    public final View animationView;
    
    /**
     * The view is stored as given and the field is final.
     */
    public NewLocalDownloadAnimationEvent(View animationView)
    {
        this.animationView = animationView;
    }
}
