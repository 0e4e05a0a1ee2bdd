package com.opera.android.favorites;

/**
 * Hears the outermost beginBatch and endBatch of the favorite manager.
 */
public interface FavoriteManager$BatchProcessingListener {
    void onBatchProcessingStarted();

    void onBatchProcessingEnded();
}
