/*
 * Stand-in for the GDT (Tencent) ad SDK, which no registry serves: the express ad loader.
 * A load hands the listener the ads that the run or test gave with giveAds, as views, and
 * otherwise ends in onNoAD, so the app's own no-fill path runs. Callbacks come on the main thread.
 */
package com.qq.e.ads.nativ;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qq.e.comm.pi.AdData;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

public class NativeExpressAD {
    /** The SDK's code for a request that no ad fills. */
    public static final int NO_AD_ERROR_CODE = 5004;

    private static final List<AdData> GIVEN = new ArrayList<AdData>();

    private final Context context;
    private final ADSize adSize;
    private final NativeExpressADListener listener;

    public NativeExpressAD(Context context, ADSize adSize, String posId, NativeExpressADListener listener) {
        this.context = context;
        this.adSize = adSize;
        this.listener = listener;
    }

    /** The ads that later loads hand out, in order; none by default. */
    public static void giveAds(List<? extends AdData> ads) {
        synchronized (GIVEN) {
            GIVEN.clear();
            GIVEN.addAll(ads);
        }
    }

    public void loadAD(final int count) {
        final List<NativeExpressADView> views = new ArrayList<NativeExpressADView>();
        synchronized (GIVEN) {
            while (!GIVEN.isEmpty() && views.size() < count) {
                views.add(new NativeExpressADView(context, GIVEN.remove(0), adSize, listener));
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (views.isEmpty()) {
                    listener.onNoAD(new AdError(NO_AD_ERROR_CODE, "no ad"));
                } else {
                    listener.onADLoaded(views);
                }
            }
        });
    }

    public interface NativeExpressADListener {
        void onNoAD(AdError adError);

        void onADLoaded(List<NativeExpressADView> list);

        void onRenderFail(NativeExpressADView adView);

        void onRenderSuccess(NativeExpressADView adView);

        void onADExposure(NativeExpressADView adView);

        void onADClicked(NativeExpressADView adView);

        void onADClosed(NativeExpressADView adView);

        void onADCloseOverlay(NativeExpressADView adView);

        void onADLeftApplication(NativeExpressADView adView);

        void onADOpenOverlay(NativeExpressADView adView);
    }
}
