package com.opera.android.favorites;

/**
 * Called after the list has changed; oldPosition and index are positions before the change.
 */
public interface FavoriteContainer$ContainerListener {

    public void onFavoriteAdded(Favorite favorite);

    public void onFavoriteMoved(Favorite favorite, int oldPosition);

    public void onFavoriteRemoved(Favorite favorite, int index);
}
