/*
 * Stand-in for the AdMarvel ad SDK, which no registry serves: its banner view. It fetches no ad,
 * so it stays empty and its listener is not called (the app's no-fill path).
 */
package com.admarvel.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdMarvelView extends FrameLayout {
    private boolean enableClickRedirect;
    private boolean disableAnimation;
    private boolean enableAutoScaling;
    private aa listener;

    public AdMarvelView(Context context) {
        super(context);
    }

    public AdMarvelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEnableClickRedirect(boolean enable) {
        enableClickRedirect = enable;
    }

    public void setDisableAnimation(boolean disable) {
        disableAnimation = disable;
    }

    public void setEnableAutoScaling(boolean enable) {
        enableAutoScaling = enable;
    }

    public void setListener(aa listener) {
        this.listener = listener;
    }
}
