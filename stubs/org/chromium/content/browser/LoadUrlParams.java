/*
 * Stand-in for the Chromium content engine, a renderer that is not rebuilt (its native library is
 * not shipped): what a page load asks for.
 */
package org.chromium.content.browser;

public class LoadUrlParams {
    private final String url;
    private int transitionType;

    public LoadUrlParams(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /** setTransitionType */
    public void a(int transitionType) {
        this.transitionType = transitionType;
    }
}
