/*
 * Stand-in for the GDT (Tencent) ad SDK, which no registry serves: the events of a unified
 * native ad.
 */
package com.qq.e.ads.nativ;

import com.qq.e.comm.util.AdError;

public interface NativeADEventListener {
    void onADExposed();

    void onADClicked();

    void onADError(AdError adError);

    void onADStatusChanged();
}
