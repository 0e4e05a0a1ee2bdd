/*
 * Listener handed to ThumbnailIcon by its helper: it stores a ready thumbnail bitmap on the
 * helper, and in both callbacks it asks the helper's view to redraw.
 */
package com.opera.android.favorites;

import android.graphics.Bitmap;

class DrarinoFavoriteView$ViewHelper$1 implements ThumbnailIcon$ThumbnailIconListener {
    final DrarinoFavoriteView$ViewHelper helper;

    DrarinoFavoriteView$ViewHelper$1(DrarinoFavoriteView$ViewHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onInvalidated() {
        this.helper.view.invalidate();
    }

    @Override
    public void onThumbnailReady(Bitmap bitmap) {
        this.helper.thumbnailBitmap = bitmap;
        this.helper.view.invalidate();
    }
}
