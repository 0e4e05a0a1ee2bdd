/*
 * Single-method click callback, registered through BannerAd.setInteractionListener.
 */
package com.mob.adsdk.msad.banner;

public interface BannerAd$InteractionListener
{
  void onAdClicked();
}
