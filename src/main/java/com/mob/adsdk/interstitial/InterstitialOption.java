/*
 * Holds three interstitial video settings: muted autoplay, autoplay policy and maximum video
 * duration. Its fields are final, so the settings are fixed once the object is built. Builder
 * collects values through chained setters, and build copies them into a new instance, so later
 * builder changes do not alter options that were already built.
 */
package com.mob.adsdk.interstitial;

import com.mob.tools.proguard.ClassKeeper;
import com.mob.tools.proguard.PublicMemberKeeper;

/**
 * Immutable interstitial video settings, created through Builder.
 */
public class InterstitialOption implements ClassKeeper, PublicMemberKeeper {
    private final boolean autoPlayMuted;            // 视频在自动播放的时候，是否静音。
    /**
     * Meant to hold one of the AutoPlayPolicy values; the builder stores any int without checking
     * it.
     */
    private final int autoPlayPolicy;            // 视频在自动播放的策略
    private final int maxVideoDuration;            // 插屏的视频资源，允许的最大时长
    /**
     * Inclusive bounds that setMaxVideoDuration accepts.
     */
    public static final int VIDEO_DURATION_SETTING_MIN = 5;
    public static final int VIDEO_DURATION_SETTING_MAX = 60;

    private InterstitialOption(final Builder builder) {
        this.autoPlayMuted = builder.autoPlayMuted;
        this.maxVideoDuration = builder.maxVideoDuration;
        this.autoPlayPolicy = builder.autoPlayPolicy;
    }

    // Package-level entry point used by the builder; the byte argument is ignored
    InterstitialOption(final Builder builder, byte accessMarker) {
        this(builder);
    }

    public int getAutoPlayPolicy() {
        return autoPlayPolicy;
    }

    public int getMaxVideoDuration() {
        return maxVideoDuration;
    }

    public boolean isAutoPlayMuted() {
        return autoPlayMuted;
    }

    public static final class AutoPlayPolicy implements ClassKeeper, PublicMemberKeeper {
        public static final int ALWAYS = 1;    // 无论在任何的网络环境下，都会自动播放视频
        public static final int WIFI = 0;    // 只在 wifi 环境下，才会自动播放视频
        public static final int NEVER = 2;    // 从不自动播放
    }

    public static final class Builder implements ClassKeeper, PublicMemberKeeper
    {
      boolean autoPlayMuted;
      /**
       * Defaults are policy 0, which equals AutoPlayPolicy.WIFI, and duration 0 until a valid
       * duration is set.
       */
      int autoPlayPolicy = 0;
      int maxVideoDuration = 0;

      public Builder()
      {
        // Autoplay stays muted unless setAutoPlayMuted(false) is called.
        this.autoPlayMuted = true;
      }

      public final InterstitialOption build()
      {
        return new InterstitialOption(this, (byte) 0);
      }

      public final Builder setAutoPlayMuted(boolean muted)
      {
        this.autoPlayMuted = muted;
        return this;
      }

      public final Builder setAutoPlayPolicy(int policy)
      {
        this.autoPlayPolicy = policy;
        return this;
      }

      public final Builder setMaxVideoDuration(int duration)
      {
        // Values outside 5 to 60 are dropped and the previous value stays. For example,
        // setMaxVideoDuration(3) leaves 0, while setMaxVideoDuration(30) stores 30.
        if ((duration >= VIDEO_DURATION_SETTING_MIN) && (duration <= VIDEO_DURATION_SETTING_MAX)) {
          this.maxVideoDuration = duration;
        }
        return this;
      }
    }
}
