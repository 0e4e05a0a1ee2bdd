package com.opera.android.link;

/**
 * Adds callbacks for a favorite being added, with its position and parent, and for a favorite
 * being changed.
 */
public interface LinkLocalFavoriteListener extends LinkLocalDataListener {
    void onFavoriteAdded(String title, boolean isFolder, int position, int parent);
    void onFavoriteChanged(int id, int parent, int position);
}
