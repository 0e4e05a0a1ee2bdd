/*
 * Favorite whose data lives behind the bream bridge and is addressed by an integer index: every
 * getter and setTitle forwards that index to the bridge, and thumbnail paths fall back to a
 * default before being resolved through bream. Activation is throttled by a click time shared by
 * all instances, then forwarded to the bridge and, for non-action favorites, followed by a
 * FavoriteActivateOperation event. bindView fills a grid cell's thumbnail, title and stat overlay.
 */
package com.opera.android.favorites;

import android.content.Context;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.opera.android.EventDispatcher;
import com.opera.android.bream.Bream;
import com.opera.android.custom_views.ThumbnailImageView;
import com.drarino.browser.R;

public class BreamFavorite extends Favorite {
    protected final Bream bream;
    protected final int favoriteIndex;

    // Time of the last accepted activation, shared by all favorites
    private static long lastClickTime = 0;

    protected BreamFavorite(Bream bream, int favoriteIndex) {
        this.bream = bream;
        this.favoriteIndex = favoriteIndex;
    }

    private static String lookupKey(Bream bream, int favoriteIndex) {
        return bream.bridge.getFavoriteUrl(favoriteIndex);
    }

    @Override
    public void activate() {
        // Uptime milliseconds keep the gap independent of wall-clock changes. Example: with the
        // last accepted click at 1000 and a new one at 1500, delta is 500, not above 600, so the
        // tap is dropped and lastClickTime stays 1000; a tap at 1601 would pass.
        long clickTime = SystemClock.uptimeMillis();
        long delta = clickTime - lastClickTime;

        // Ignore activations that follow the previous one too closely
        if (delta > 600) {
            // Updated only on accepted clicks, so a burst of taps is measured from the last
            // accepted one, not from the latest tap.
            lastClickTime = clickTime;

            bream.bridge.activateFavorite(favoriteIndex);
            // Action favorites skip this event; ActionFavorite posts its own event after calling
            // this method.
            if (!isAction()) {
                EventDispatcher.post(new FavoriteActivateOperation(this));
            }
        }
    }

    @Override
    public void bindView(Context context, View view) {
        final ThumbnailImageView image = (ThumbnailImageView) view.findViewById(R.id.grid_image);
        loadThumbnail(image);

        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(getTitle());

        bindStatOverlay(view);
    }

    @Override
    public void recycleView(View view) {
    }

    protected void loadThumbnail(ThumbnailImageView image) {
        String thumbnailUrl = getThumbnailUrl();
        final int thumbnailResource = FavoriteManager.getInstance().getPlaceholderResId();
        if (thumbnailUrl != null) {
            image.loadImage(thumbnailUrl, thumbnailResource);
        } else {
            image.setSize(thumbnailResource);
        }
    }

    @Override
    public void setTitle(String title) {
        bream.bridge.setFavoriteTitle(favoriteIndex, title, null);
    }

    @Override
    public String getTitle() {
        return bream.bridge.getFavoriteTitle(favoriteIndex);
    }

    @Override
    public int getId() {
        return favoriteIndex;
    }

    @Override
    public int getOrder() {
        return bream.bridge.getFavoriteOrder(favoriteIndex);
    }

    @Override
    public String getThumbnailUrl() {
        // A custom thumbnail wins over the default one; only a non-null path is resolved, so null
        // means there is no thumbnail.
        String url = bream.bridge.getFavoriteThumbnail(favoriteIndex);
        if (url == null)
            url = bream.bridge.getFavoriteDefaultThumbnail(favoriteIndex);

        if (url != null) {
            return bream.resolveUrl(url);
        } else {
            return url;
        }
    }

    @Override
    public FavoriteAdapterUI.Type getViewType() {
        return FavoriteAdapterUI.Type.SINGLE_FAVORITE_VIEW_TYPE;
    }

    @Override
    public String getUrl() {
        return lookupKey(bream, favoriteIndex);
    }

    @Override
    public int getBadgeCount() {
        return bream.bridge.getFavoriteBadgeCount(getId(), getUrl());
    }

    @Override
    public DrarinoFavNotification.NotifyType getNotifyType() {
        DrarinoFavNotification.NotifyType result = DrarinoFavNotification.NotifyType.UNKNOWN;
        // Here the bridge is reached through Bream.instance; code 1 maps to COUNTER, 2 to NEW, and
        // any other code leaves UNKNOWN.
        switch (Bream.instance.bridge.getFavoriteNotifyType(getId(), getUrl())) {
            case 1:
                result = DrarinoFavNotification.NotifyType.COUNTER;
                break;
            case 2:
                result = DrarinoFavNotification.NotifyType.NEW;
                break;
        }
        return result;
    }
}
