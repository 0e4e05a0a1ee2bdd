package com.opera.android.link;

/**
 * Adds callbacks for a bookmark being added or removed to the sync listener callbacks.
 */
public interface LinkLocalBookmarkListener extends LinkLocalDataListener {
    void onBookmarkAdded(String title, boolean isFolder);
    void onBookmarkRemoved(int position);
}
