package com.opera.android.favorites;

/**
 * Receives changes to an adapter's container. The batch callbacks bracket a group of changes.
 */
public interface FavoritesAdapter$FavoritesAdapterListener
{

	void onBatchStarted();

	void onFavoriteRemoved(FavoriteContainer favoritecontainer, int index);

	void onFavoriteAdded(FavoriteContainer favoritecontainer, Favorite favorite, int index);

	void onFavoriteUpdated(FavoriteContainer favoritecontainer, Favorite favorite, Favorite.UpdateReason updatereason);

	void onBatchEnded();

	void onFavoriteDeleted(FavoriteContainer favoritecontainer, Favorite favorite, int index);

}
