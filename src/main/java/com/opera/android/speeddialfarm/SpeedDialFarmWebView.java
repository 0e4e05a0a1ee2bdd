package com.opera.android.speeddialfarm;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The web view of the speed dial farm page. It tells its callback about configuration changes,
 * and its content can be hidden while a page loads (night mode) and faded in afterwards.
 */
public class SpeedDialFarmWebView extends WebView {

    public interface Callback {
        void onConfigurationChanged(Configuration newConfig);
    }

    private Callback callback;
    private int progress;

    public SpeedDialFarmWebView(Context context) {
        super(context);
    }

    public SpeedDialFarmWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpeedDialFarmWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (callback != null) callback.onConfigurationChanged(newConfig);
    }

    public void setContentVisible(boolean visible) {
        animate().cancel();
        setAlpha(visible ? 1f : 0f);
    }

    /**
     * Fades the content in over duration ms, after delay ms.
     */
    public void scheduleReveal(int delay, long duration) {
        animate().alpha(1f).setStartDelay(delay).setDuration(duration).start();
    }

    public void updateProgress(int progress) {
        this.progress = progress;
    }

    @Override
    public int getProgress() {
        return progress;
    }
}
