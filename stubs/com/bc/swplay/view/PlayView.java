/*
 * Stand-in for the trial-play view of the bc ad library, which streams a remote run of the ad's
 * app (its player engine is absent from the sources). There is no play service here: a start
 * ends at once in onPlayError, and the view stays hidden.
 */
package com.bc.swplay.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.bc.swplay.PlayInfo;
import com.bc.swplay.listener.PlayViewCallback;

public class PlayView extends FrameLayout {
    public static final int ERROR_NO_PLAY_SERVICE = -1;

    private PlayViewCallback callback;

    public PlayView(Context context) {
        this(context, null);
    }

    public PlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    public void setPlayViewListener(PlayViewCallback callback) {
        this.callback = callback;
    }

    public void startPlay(Activity activity, PlayInfo playInfo, String adUuid) {
        if (callback != null) {
            callback.onPlayError(ERROR_NO_PLAY_SERVICE, "no trial play service");
        }
    }

    public void showPlayView(boolean fullScreen) {
    }

    public void scheduleRefresh() {
    }

    /** Nothing plays, so back is never taken here. */
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void onDestroy() {
        callback = null;
    }
}
