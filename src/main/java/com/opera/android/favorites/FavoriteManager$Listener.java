package com.opera.android.favorites;

/**
 * Hears favorites being added, removed and updated in the favorite manager.
 */
public interface FavoriteManager$Listener {
    void onFavoriteAdded(Favorite favorite);

    void onFavoriteRemoved(Favorite favorite);

    void onFavoriteUpdated(Favorite favorite);
}
