package com.proxy.advert.gdtads.nativ;

import com.proxy.advert.gdtads.GdtAdError;

/**
 * Click, exposure, status and error events of a native ad, as GdtNativeUnifiedADData forwards
 * them.
 */
public interface GdtNativeADEventListener {
    void onADClicked();

    void onADError(GdtAdError error);

    void onADExposed();

    void onADStatusChanged();
}
