/*
 * Banner ad handle with a single create operation, obtained from BCBannerAd$Builder.build.
 */
package com.bc.loader.opensdk;

public interface BCBannerAd {
    void create();
}
