package com.proxy.advert.gdtads.splash;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import com.proxy.advert.gdtads.GdtAdError;
import com.qq.e.ads.splash.SplashAD;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * A splash through the GDT wrapper: a given splash is presented and dismissed in the container;
 * no fill reaches the wrapper's listener as a GdtAdError with the SDK's code and message.
 */
@RunWith(RobolectricTestRunner.class)
public class GdtSplashAdListenerTest {
    private final List<String> events = new ArrayList<>();
    private GdtAdError error;

    private final GdtSplashAdListener listener = new GdtSplashAdListener() {
        @Override
        public void newOnNoAD(GdtAdError e) {
            error = e;
            events.add("noAd");
        }

        @Override
        public void onADDismissed() {
            events.add("dismissed");
        }

        @Override
        public void onADPresent() {
            events.add("present");
        }

        @Override
        public void onADClicked() {
        }

        @Override
        public void onADTick(long millisUntilFinished) {
        }

        @Override
        public void onADExposure() {
            events.add("exposure");
        }

        @Override
        public void onADLoaded(long expireTimestamp) {
        }
    };

    @Test
    public void givenSplashIsShownThenDismissed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        SplashAD.giveSplash("Spring sale");

        new SplashAD(activity, null, "pos", listener, 3000).fetchAndShowIn(container);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, container.getChildCount());
        assertEquals("[present, exposure]", events.toString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("[present, exposure, dismissed]", events.toString());
    }

    @Test
    public void noFillIsHandedOnAsGdtAdError() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);

        new SplashAD(activity, null, "pos", listener, 3000).fetchAndShowIn(container);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[noAd]", events.toString());
        assertEquals(5004, error.getErrorCode());
        assertEquals("no ad", error.getErrorMsg());
        assertEquals(0, container.getChildCount());
    }
}
