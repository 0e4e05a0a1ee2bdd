package com.opera.android.favorites;

/**
 * Visits the leaves of the favorites tree; returning true stops the walk at that favorite.
 */
interface FavoriteManager$ItemIterator {
    boolean visit(Favorite favorite);
}
