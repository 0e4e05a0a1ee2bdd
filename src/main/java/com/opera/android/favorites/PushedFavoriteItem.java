/*
 * Leaf form of a pushed favorite, adding a URL and an extra string to the id and title; it never
 * reports itself as a folder.
 */
package com.opera.android.favorites;

class PushedFavoriteItem extends PushedFavorite {
    public final String extra;
    public final String url;

    PushedFavoriteItem(int favoriteId, String title, String url, String extra) {
        super(favoriteId, title);
        this.url = url;
        this.extra = extra;
    }

    @Override
    boolean isFolder() {
        return false;
    }
}
