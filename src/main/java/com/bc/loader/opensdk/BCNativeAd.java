/*
 * Native ad handle with a single create operation, obtained from BCNativeAd$Builder.build.
 */
package com.bc.loader.opensdk;

public interface BCNativeAd {
    void create();
}
