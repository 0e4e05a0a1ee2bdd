/*
 * Stand-in for the Chromium content engine, a renderer that is not rebuilt (its native library is
 * not shipped): the surface that content
 * views are drawn on: an empty frame here.
 */
package org.chromium.content.browser;

import android.content.Context;
import android.widget.FrameLayout;

public class ContentViewRenderView extends FrameLayout {
    private ContentView currentContentView;

    public ContentViewRenderView(Context context) {
        super(context);
    }

    public void setCurrentContentView(ContentView contentView) {
        currentContentView = contentView;
    }
}
