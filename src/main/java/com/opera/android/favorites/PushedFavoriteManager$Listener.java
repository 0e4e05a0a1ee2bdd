package com.opera.android.favorites;

import java.util.List;

/**
 * Receives the parsed pushed favorites as a read-only list.
 */
public interface PushedFavoriteManager$Listener {
    void onFavoritesLoaded(List favorites);
}
