/*
 * Base of pushed favorites, holding the id and title every entry has; subclasses say whether they
 * are folders.
 */
package com.opera.android.favorites;

abstract class PushedFavorite {
    public final int favoriteId;
    public final String title;

    PushedFavorite(int favoriteId, String title) {
        super();
        this.favoriteId = favoriteId;
        this.title = title;
    }

    abstract boolean isFolder();
}
