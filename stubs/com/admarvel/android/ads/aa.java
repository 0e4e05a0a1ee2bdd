/*
 * Stand-in for the AdMarvel ad SDK: its ad listener, named by its obfuscated name; a(view, url)
 * reports a click on the ad.
 */
package com.admarvel.android.ads;

public interface aa {
    void a(AdMarvelView view, String url);
}
