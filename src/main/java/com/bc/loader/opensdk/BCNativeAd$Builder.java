/*
 * Configuration contract for native ads. Callers set the placement id, timeout, size, requested ad
 * count and listener, then call build to obtain a BCNativeAd.
 */
package com.bc.loader.opensdk;

import com.bc.loader.listener.NativeAdListener;

public interface BCNativeAd$Builder {
        void setPosId(String posId);

        void setTimeout(long timeoutMillis);

        void setAdSize(int width, int height);

        void setAdCount(int adCount);

        void setListener(NativeAdListener listener);

        BCNativeAd build();
    }
