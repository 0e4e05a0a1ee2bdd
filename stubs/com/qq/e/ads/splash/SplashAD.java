/*
 * Stand-in for the GDT (Tencent) ad SDK, which no registry serves: the splash ad. Fetching
 * ends in onNoAD unless the run or test gave a splash with giveSplash; a given splash is shown in
 * the container as its title, presented, exposed, and dismissed when its time is up.
 */
package com.qq.e.ads.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qq.e.comm.util.AdError;

public class SplashAD {
    private static String givenTitle;

    private final Activity activity;
    private final SplashADListener listener;
    private final int fetchDelay;

    public SplashAD(Activity activity, View skipContainer, String posId, SplashADListener listener,
            int fetchDelay) {
        this.activity = activity;
        this.listener = listener;
        this.fetchDelay = fetchDelay;
    }

    /** The title of the splash that later fetches show; null (the default) for none. */
    public static synchronized void giveSplash(String title) {
        givenTitle = title;
    }

    private static synchronized String takeSplash() {
        String title = givenTitle;
        givenTitle = null;
        return title;
    }

    public void fetchAndShowIn(final ViewGroup container) {
        final String title = takeSplash();
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (title == null) {
                    listener.onNoAD(new AdError(5004, "no ad"));
                    return;
                }
                TextView view = new TextView(activity);
                view.setText(title);
                container.addView(view);
                listener.onADPresent();
                listener.onADExposure();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listener.onADDismissed();
                    }
                }, 3000);
            }
        });
    }
}
