package com.opera.android.favorites;

/**
 * Posted when the favorites have changed.
 */
public class FavoritesChangedEvent {
}
