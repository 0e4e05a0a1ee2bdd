package com.opera.android.favorites;

/**
 * One thumbnail to fetch: favorite id and full URL.
 */
class PushedFavoriteManager$DownloadParam {
    final int id;
    final String url;

    PushedFavoriteManager$DownloadParam(int id, String url) {
        this.id = id;
        this.url = url;
    }
}
