package com.opera.android.bookmarks;

import android.util.SparseArray;

import com.opera.android.EventDispatcher;

/**
 * Builds the manager's tree from the entries that the data store has loaded, on the main thread.
 */
class BookmarkManager$MainThreadDataStoreListener implements BookmarkDataStore.Listener {
    final BookmarkManager manager;

    BookmarkManager$MainThreadDataStoreListener(BookmarkManager manager) {
        this.manager = manager;
    }

    @Override
    public void onLoaded(SparseArray entries) {
        // The root folder is not stored; it joins the loaded entries so that top-level entries
        // find their parent.
        entries.put(manager.rootFolder.getId(), manager.rootFolder);
        manager.entries = entries;
        BookmarkManager.restoreEntries(entries);
    }

    @Override
    public void onReady() {
        manager.loadDefaultBookmarks();
        EventDispatcher.post(new BookmarksChangedEvent());
    }
}
