package com.opera.android.favorites;

/**
 * Delivers results when there were no thumbnails to download.
 */
class PushedFavoriteManager$1 implements Runnable {
    final PushedFavoriteManager manager;

    PushedFavoriteManager$1(PushedFavoriteManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        this.manager.deliverResults();
    }
}
