package com.opera.android.browser;

/**
 * Posted when a page reports a video that it plays.
 */
public class VideoDetectedEvent {
    public final String pageUrl;
    public final String videoUrl;
    public final String type;
    public final boolean autoRun;

    public VideoDetectedEvent(String pageUrl, String videoUrl, String type, boolean autoRun) {
        this.pageUrl = pageUrl;
        this.videoUrl = videoUrl;
        this.type = type;
        this.autoRun = autoRun;
    }
}
