/*
 * Runs after the bookmark editor closes and compares the entry's current index in the shown folder
 * with the index recorded when editing began.
 */
package com.opera.android.bookmarks;

class RestoreRunnable implements Runnable {

    final BookmarkResourceProvider provider;
    final BookmarkEntry entry;
    final int position;

    RestoreRunnable(BookmarkResourceProvider provider, BookmarkEntry entry, int position) {
        this.provider = provider;
        this.entry = entry;
        this.position = position;
    }

    @Override
    public void run() {
        BookmarkFolder folder = provider.listAdapter.getFolder();
        int cur = folder.indexOfEntry(entry);

        // A changed index, such as -1 after the entry moved to another folder, drops the state at
        // the old position. The list is redrawn either way.
        if (cur != position) {
            provider.listAdapter.removeChecked(position);
            provider.updateEmptyState();
        }
        provider.listAdapter.notifyDataSetChanged();
    }
}
