/*
 * Stand-in for the GDT (Tencent) ad SDK, which no registry serves: the video callbacks of a
 * native media ad.
 */
package com.qq.e.ads.nativ;

import com.qq.e.comm.util.AdError;

public interface MediaListener {
    void onVideoError(AdError error);
}
