package com.opera.android.favorites;

/**
 * Posted when a favorites folder popup opens.
 */
public class FavoriteFolderOpenEvent {
}
