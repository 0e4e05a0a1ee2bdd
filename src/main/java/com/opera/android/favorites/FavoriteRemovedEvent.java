package com.opera.android.favorites;

/**
 * Posted when a favorite leaves the favorites.
 */
public class FavoriteRemovedEvent {
    public final Favorite favorite;

    public FavoriteRemovedEvent(Favorite favorite) {
        this.favorite = favorite;
    }
}
