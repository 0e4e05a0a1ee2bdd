/*
 * Posted five seconds after a sync finishes. It returns syncState to ready-to-sync and redraws the
 * footer unless edit mode is showing its own labels.
 */
package com.opera.android.bookmarks;

class RefreshRunnable implements Runnable {

    final BookmarkResourceProvider provider;

    RefreshRunnable(BookmarkResourceProvider provider) {
        this.provider = provider;
    }

    @Override
    public void run() {
        provider.syncState = 4;
        if (!provider.editMode) {
            provider.updateActionBar(false);
        }
    }
}
