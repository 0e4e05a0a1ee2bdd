package com.opera.android.favorites;

/**
 * An addFavorite call made before the manager was initialized, replayed by init.
 */
class FavoriteManager$PendingFavCreate {
    final String title;
    final String url;
    final String preferredUrl;

    FavoriteManager$PendingFavCreate(String title, String url, String preferredUrl) {
        this.title = title;
        this.url = url;
        this.preferredUrl = preferredUrl;
    }
}
