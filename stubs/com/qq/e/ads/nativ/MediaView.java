/*
 * Stand-in for the GDT (Tencent) ad SDK, which no registry serves: the view that plays a
 * native ad's video. It keeps the ratio it is given.
 */
package com.qq.e.ads.nativ;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {
    private int ratioWidth;
    private int ratioHeight;

    public MediaView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setRatio(int width, int height) {
        ratioWidth = width;
        ratioHeight = height;
    }
}
