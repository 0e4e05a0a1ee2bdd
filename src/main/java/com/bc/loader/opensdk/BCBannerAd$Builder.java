/*
 * Configuration contract for a banner ad. Callers set the placement id, host activity, container,
 * timeout, size and listener, then call build to obtain a BCBannerAd.
 */
package com.bc.loader.opensdk;

import android.app.Activity;
import android.view.ViewGroup;

import com.bc.loader.listener.BannerAdListener;

public interface BCBannerAd$Builder {

        void setPosId(String posId);

        void setActivity(Activity activity);

        void setContainer(ViewGroup container);

        void setTimeout(long timeoutMillis);

        void setAdSize(int width, int height);

        void setListener(BannerAdListener listener);

        BCBannerAd build();

    }
