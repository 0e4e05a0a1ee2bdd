/*
 * Top-level container with id -1 and no bream; its title is fixed.
 */
package com.opera.android.favorites;

public class BreamFavoriteRoot extends BreamFavoriteContainer {
    public BreamFavoriteRoot() {
        super(null, -1);
    }

    @Override
    public String getTitle() {
        return "[root]";
    }
}
