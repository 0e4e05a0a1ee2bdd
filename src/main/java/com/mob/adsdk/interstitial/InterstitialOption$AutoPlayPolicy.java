package com.mob.adsdk.interstitial;

import com.mob.tools.proguard.ClassKeeper;
import com.mob.tools.proguard.PublicMemberKeeper;

public final class InterstitialOption$AutoPlayPolicy implements ClassKeeper, PublicMemberKeeper {
    public static final int ALWAYS = 1;    // 无论在任何的网络环境下，都会自动播放视频
    /**
     * WIFI is 0, which is also the builder's default policy.
     */
    public static final int WIFI = 0;    // 只在 wifi 环境下，才会自动播放视频
    public static final int NEVER = 2;    // 从不自动播放
}
