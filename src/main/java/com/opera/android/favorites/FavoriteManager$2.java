package com.opera.android.favorites;

/**
 * Stops at the first favorite whose url matches; a folder matches only when canBeFolder is set.
 */
class FavoriteManager$2 implements FavoriteManager$ItemIterator {
    private final String url;
    private final boolean canBeFolder;

    FavoriteManager$2(FavoriteManager manager, String url, boolean canBeFolder) {
        this.url = url;
        this.canBeFolder = canBeFolder;
    }

    @Override
    public boolean visit(Favorite favorite) {
        return (canBeFolder || !favorite.isContainer()) && favorite.matchesUrl(url);
    }
}
