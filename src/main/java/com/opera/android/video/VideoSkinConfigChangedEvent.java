/*
 * Carries no data; posting it signals that the video skin configuration changed.
 */
package com.opera.android.video;

public class VideoSkinConfigChangedEvent {

    public VideoSkinConfigChangedEvent()
    {
        return;
    }
}
