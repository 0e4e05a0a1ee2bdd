package com.opera.android.favorites;

/**
 * Posted when an action favorite (an action:// url) is activated.
 */
public class FavoriteActionEvent {
    public final Favorite favorite;

    public FavoriteActionEvent(Favorite favorite) {
        this.favorite = favorite;
    }
}
