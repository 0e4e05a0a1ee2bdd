/*
 * Folder form of a pushed favorite that collects items through addItem and answers whether an id
 * is among them.
 */
package com.opera.android.favorites;

import java.util.ArrayList;
import java.util.List;

class PushedFavoriteFolder extends PushedFavorite {
    private final List children;

    PushedFavoriteFolder(int favoriteId, String title) {
        super(favoriteId, title);
        this.children = new ArrayList();
    }

    void addItem(PushedFavoriteItem item) {
        this.children.add(item);
    }

    /**
     * Checks direct children only, by linear scan; an empty folder returns false.
     */
    boolean containsFavorite(int favoriteId) {
        for (PushedFavorite favorite : (List<PushedFavorite>) this.children) {
            if (favorite.favoriteId == favoriteId) {
                return true;
            }
        }

        return false;
    }

    int getChildCount() {
        return this.children.size();
    }

    /**
     * Returns the folder's own list, so changes made through it change the folder.
     */
    List getChildren() {
        return this.children;
    }

    @Override
    boolean isFolder() {
        return true;
    }
}
