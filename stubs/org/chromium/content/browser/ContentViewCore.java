/*
 * Stand-in for the Chromium content engine, a renderer that is not rebuilt (its native library is
 * not shipped): the core of a content view.
 * With no engine it renders nothing; its calls change nothing.
 */
package org.chromium.content.browser;

public class ContentViewCore {
    ContentViewCore() {
    }

    /** sets the size of the frame to capture */
    public void e(int width, int height) {
    }

    /** asks for a frame */
    public void u() {
    }

    /** sets the viewport size and offset */
    public void a(int width, int height, int offsetX, int offsetY) {
    }

    /** sets the scrolling and top-controls behaviour */
    public void a(boolean verticalScrollEnabled, boolean topControlsShown, boolean topControlsScrollEnabled,
            boolean animate) {
    }

    /** adds a JavaScript interface */
    public void a(Object object, String name) {
    }

    /** evaluates JavaScript */
    public void a(String script, String callback) {
    }
}
