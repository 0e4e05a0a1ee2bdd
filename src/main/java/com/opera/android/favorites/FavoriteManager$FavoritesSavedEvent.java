package com.opera.android.favorites;

/**
 * Posted after the favorites have been written.
 */
public class FavoriteManager$FavoritesSavedEvent {
}
