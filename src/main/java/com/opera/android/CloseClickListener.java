package com.opera.android;

import android.view.View;

/**
 * The close button of an AdMarvelBanner: marks the banner closed and hides it.
 */
final class CloseClickListener implements View.OnClickListener {
    private final AdMarvelBanner banner;

    CloseClickListener(AdMarvelBanner banner) {
        this.banner = banner;
    }

    @Override
    public void onClick(View v) {
        banner.closed = true;
        banner.setVisibility(View.GONE);
    }
}
