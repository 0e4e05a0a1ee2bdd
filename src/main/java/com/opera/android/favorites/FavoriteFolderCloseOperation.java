package com.opera.android.favorites;

/**
 * Asks the open favorites folder popup to close, animated or not.
 */
public class FavoriteFolderCloseOperation {
    public final boolean animate;

    public FavoriteFolderCloseOperation(boolean animate) {
        this.animate = animate;
    }
}
