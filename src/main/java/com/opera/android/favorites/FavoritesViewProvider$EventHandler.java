/*
 * EventDispatcher subscriber for FavoritesViewProvider: trash events carrying a Favorite go to the
 * grid, and manage events switch the provider into or out of manage mode.
 */
package com.opera.android.favorites;

import com.opera.android.TrashEvent;

class FavoritesViewProvider$EventHandler
{
    final FavoritesViewProvider provider;
	private final FavoriteGridView grid;

	public FavoritesViewProvider$EventHandler(FavoritesViewProvider provider, FavoriteGridView favoritegridview)
	{
		this.provider = provider;
		grid = favoritegridview;
	}

	public void onTrash(TrashEvent trashevent)
	{
		if (trashevent.item instanceof Favorite)
			grid.onItemTrashed(trashevent.item);
	}

    public void onManage(FavoritesManageEvent favoritesmanageevent)
    {
        if(favoritesmanageevent.enabled)
            provider.enterManageMode();
        else
            provider.exitManageMode();
    }
}
