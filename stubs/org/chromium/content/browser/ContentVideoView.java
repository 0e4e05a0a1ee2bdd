/*
 * Stand-in for the Chromium content engine, a renderer that is not rebuilt (its native library is
 * not shipped): the full-screen video view.
 */
package org.chromium.content.browser;

public final class ContentVideoView {
    private static ActivityContentVideoViewDelegate delegate;

    private ContentVideoView() {
    }

    /** registers the delegate that shows full-screen video */
    public static void a(ActivityContentVideoViewDelegate videoViewDelegate) {
        delegate = videoViewDelegate;
    }
}
