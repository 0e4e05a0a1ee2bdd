package com.opera.android.favorites;

/**
 * Posted when a favorites folder popup closes.
 */
public class FavoriteFolderCloseEvent {
}
