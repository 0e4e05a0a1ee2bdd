package com.opera.android.favorites;

/**
 * Asks for a favorite to be opened.
 */
public class FavoriteActivateOperation {
    public final Favorite favorite;

    public FavoriteActivateOperation(Favorite favorite) {
        this.favorite = favorite;
    }
}
