package com.mob.adsdk.interstitial;

import com.mob.tools.proguard.ClassKeeper;
import com.mob.tools.proguard.PublicMemberKeeper;

public final class InterstitialOption$Builder implements ClassKeeper, PublicMemberKeeper
{
  boolean autoPlayMuted;
  int autoPlayPolicy = 0;
  int maxVideoDuration = 0;
  
  public InterstitialOption$Builder()
  {
    // Video starts muted unless setAutoPlayMuted(false) is called.
    this.autoPlayMuted = true;
  }
  
  public final InterstitialOption build()
  {
    return new InterstitialOption(this, (byte) 0);
  }
  
  public final InterstitialOption$Builder setAutoPlayMuted(boolean muted)
  {
    this.autoPlayMuted = muted;
    return this;
  }
  
  public final InterstitialOption$Builder setAutoPlayPolicy(int policy)
  {
    // Stored without any range check.
    this.autoPlayPolicy = policy;
    return this;
  }
  
  public final InterstitialOption$Builder setMaxVideoDuration(int duration)
  {
    // Durations outside 5..60 are ignored and the previous value kept; e.g.
    // setMaxVideoDuration(90) on a new builder leaves 0.
    if ((duration >= 5) && (duration <= 60)) {
      this.maxVideoDuration = duration;
    }
    return this;
  }
}
