package com.opera.android.favorites;

/**
 * Asks for a favorites folder to be opened.
 */
public class FavoriteContainerActivateOperation {
    public final FavoriteContainer container;

    public FavoriteContainerActivateOperation(FavoriteContainer container) {
        this.container = container;
    }
}
