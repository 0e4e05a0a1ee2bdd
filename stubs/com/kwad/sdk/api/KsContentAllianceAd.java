/*
 * Stand-in for the Kuaishou ad SDK, which no registry serves: the content feed as a
 * fragment.
 */
package com.kwad.sdk.api;

import android.support.v4.app.Fragment;

public interface KsContentAllianceAd {
    Fragment getFragment();
}
