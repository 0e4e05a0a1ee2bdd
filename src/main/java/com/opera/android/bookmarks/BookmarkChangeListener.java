/*
 * Keeps the bookmark list in step with BookmarkManager: when an entry is added to the folder the
 * adapter shows, an unchecked state is inserted at the entry's index and the empty view is
 * refreshed.
 */
package com.opera.android.bookmarks;

class BookmarkChangeListener implements BookmarkManager.Listener{

    final BookmarkResourceProvider provider;

    BookmarkChangeListener(BookmarkResourceProvider provider) {
        this.provider = provider;
    }

    @Override
    public void onEntryAdded(BookmarkEntry entry) {
        BookmarkFolder folder = provider.listAdapter.getFolder();
        // Entries added to other folders give a negative index and are ignored.
        int i = folder.indexOfEntry(entry);
        if (i >= 0) {
            provider.listAdapter.insertChecked(i, false);
            provider.updateEmptyState();
        }
    }

    @Override
    public void onEntryRemoved(BookmarkEntry entry) {
    }

    @Override
    public void onEntryChanged(BookmarkEntry entry, BookmarkEntry entry1) {
    }
}
