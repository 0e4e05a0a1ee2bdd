package com.opera.android.favorites;

/**
 * Root folder of favorites.
 */
public class DrarinoFavoriteRoot extends BreamFavoriteRoot {

	private final DrarinoFavoritePlus plusFavorite;

	public DrarinoFavoriteRoot() {
		super();
		// A single instance, reused by addPlus.
		plusFavorite = new DrarinoFavoritePlus();
		addFavorite(plusFavorite);
	}

	private Favorite getLastFavorite() {
		return notifyVisualStateChanged() == 0 ? null :
				getFavorite(notifyVisualStateChanged() - 1);
	}

	private boolean isLastPlus() {
		return getLastFavorite() instanceof DrarinoFavoritePlus;
	}

	public void removePlus() {
		// Removes only when plus is last, so a moved plus stays.
		if (isLastPlus()) {
			// Remove plus if it's last now
			removeFavorite(getLastFavorite());
		}
	}

	public void addPlus() {
		if (!isLastPlus()) {
			// Add plus if it's not last now
			addFavorite(plusFavorite);
		}
	}

	public DrarinoFavoritePlus getPlus() {
		return plusFavorite;
	}

	@Override
	public void insertFavorite(int location, Favorite favorite) {
		// Keep the plus item at the end
		int size = notifyVisualStateChanged();
		// Keeps plus last: with 5 items and plus at index 4, an insert at 5 goes to 4.
		super.insertFavorite(isLastPlus() && location >= size ? size - 1 : location, favorite);
	}
}
