/*
 * Forwards bookmark-manager callbacks into the change tracking that this listener inherits from
 * GenericLinkHandler. BookmarkLinkHandler's constructor registers it with the shared bookmark
 * manager, so local edits are recorded from construction on.
 */
package com.opera.android.oupengsync;

import com.opera.android.link.LinkLocalBookmarkListener;

class BookmarkLinkHandler$BookmarkLocalDataListener extends GenericLinkHandler.GenericLocalDataListener
        implements LinkLocalBookmarkListener {
    final BookmarkLinkHandler handler2;

    BookmarkLinkHandler$BookmarkLocalDataListener(BookmarkLinkHandler handler) {
        // Binds the inherited inner listener to the given handler as its enclosing instance.
        handler.super();
        this.handler2 = handler;
    }

    @Override
    public void onBookmarkRemoved(int id) {
        recordModification(id, 17);
    }

    @Override
    public void onSyncError(String uuid) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onBookmarkAdded(String uuid, boolean isRealFolder) {
        // The value recorded is the handler's type tag: 5 for a real folder and 4 otherwise.
        recordDeletion(uuid, handler2.getModificationFlag(isRealFolder));
    }

    @Override
    public void onItemRemoved(int index) {
        recordRemoval(index);
    }
}
