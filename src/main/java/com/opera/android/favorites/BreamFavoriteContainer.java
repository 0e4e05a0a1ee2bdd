/*
 * Folder counterpart of BreamFavorite: title, order, URL and thumbnail are fetched from the bream
 * bridge by container id, with the same default-thumbnail fallback and URL resolution. bindView
 * adds the stat overlay after the parent class fills the view.
 */
package com.opera.android.favorites;

import android.content.Context;
import android.view.View;

import com.opera.android.bream.Bream;

public class BreamFavoriteContainer extends FavoriteContainer {
    private final Bream bream;
    private final int containerId;

    public BreamFavoriteContainer(Bream bream, int containerId) {
        this.bream = bream;
        this.containerId = containerId;
    }

    @Override
    public void bindView(Context context, View view) {
        super.bindView(context, view);
        bindStatOverlay(view);
    }

    @Override
    public void setTitle(String title) {
        bream.bridge.setFavoriteTitle(containerId, title, null);
    }

    @Override
    public String getTitle() {
        return bream.bridge.getFavoriteTitle(containerId);
    }

    @Override
    public int getId() {
        return containerId;
    }

    @Override
    public int getOrder() {
        return bream.bridge.getFavoriteOrder(containerId);
    }

    @Override
    public String getThumbnailUrl() {
        // When both lookups give null, null is returned as is, telling callers there is no
        // thumbnail to load.
        String url = bream.bridge.getFavoriteThumbnail(containerId);
        if (url == null)
            url = bream.bridge.getFavoriteDefaultThumbnail(containerId);

        if (url != null) {
            return bream.resolveUrl(url);
        } else {
            return url;
        }
    }

    @Override
    public String getUrl() {
        return bream.bridge.getFavoriteUrl(containerId);
    }
}
