package com.opera.android.favorites;

/**
 * Turns the favorites' manage mode on or off.
 */
public class FavoritesManageEvent {
    public final boolean enabled;

    public FavoritesManageEvent(boolean enabled) {
        this.enabled = enabled;
    }
}
