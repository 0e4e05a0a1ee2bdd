package com.mob.adsdk.interstitial;

import com.mob.tools.proguard.ClassKeeper;
import com.mob.tools.proguard.PublicMemberKeeper;

/**
 * Immutable interstitial video settings, created through InterstitialOption$Builder.
 */
public class InterstitialOption implements ClassKeeper, PublicMemberKeeper {
    private final boolean autoPlayMuted;            // 视频在自动播放的时候，是否静音。
    private final int autoPlayPolicy;            // 视频在自动播放的策略
    private final int maxVideoDuration;            // 插屏的视频资源，允许的最大时长
    public static final int VIDEO_DURATION_SETTING_MIN = 5;
    public static final int VIDEO_DURATION_SETTING_MAX = 60;

    /**
     * Fields are copied once, so later builder changes do not affect this option.
     */
    private InterstitialOption(final InterstitialOption$Builder builder) {
        this.autoPlayMuted = builder.autoPlayMuted;
        this.maxVideoDuration = builder.maxVideoDuration;
        this.autoPlayPolicy = builder.autoPlayPolicy;
    }

    // Package-level entry point used by the builder; the byte argument is ignored
    InterstitialOption(final InterstitialOption$Builder builder, byte accessMarker) {
        this(builder);
    }

    public int getAutoPlayPolicy() {
        return autoPlayPolicy;
    }

    /**
     * 0 when never set on the builder, otherwise a value from 5 to 60.
     */
    public int getMaxVideoDuration() {
        return maxVideoDuration;
    }

    public boolean isAutoPlayMuted() {
        return autoPlayMuted;
    }
}
