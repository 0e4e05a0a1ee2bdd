package com.opera.android.favorites;

/**
 * Reason given when a favorite view is reset. It is handed to FavoriteAdapterUI.reset.
 */
public enum FavoritesAdapter$ResetReason
{
	UNKNOWN,
	SCROLLED_OUT_OF_VIEW
}
