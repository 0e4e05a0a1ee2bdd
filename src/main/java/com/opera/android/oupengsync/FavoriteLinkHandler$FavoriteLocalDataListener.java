/*
 * Turns favorite-manager callbacks into recorded local modifications on the handler. When a record
 * is made, it also marks neighbouring items as changed and calls notifyLocalChange. Neighbours are
 * marked with flag 2, which addModifiedItems reads as a request to send the item's next visible
 * sibling name as parentUuid.
 */
package com.opera.android.oupengsync;

import com.opera.android.link.LinkLocalFavoriteListener;

class FavoriteLinkHandler$FavoriteLocalDataListener extends GenericLinkHandler.GenericLocalDataListener
        implements LinkLocalFavoriteListener {
    final FavoriteLinkHandler handler3;

    FavoriteLinkHandler$FavoriteLocalDataListener(FavoriteLinkHandler handler) {
        handler.super();
        handler3 = handler;
    }

    /**
     * Index -1 is ignored. An index that hasItem rejects is replaced by its nearest accepted
     * previous sibling, and nothing is recorded if there is none.
     */
    private void notifyParentChanged(int index) {
        if (index != -1) {
            if (!handler3.localDelegate3.hasItem(index))
                index = handler3.localDelegate3.findPreviousSibling(index);
            if (index != -1)
                recordModification(index, 2);
        }
    }

    @Override
    public void onFavoriteChanged(int index, int oldParentIndex, int newParentIndex) {
        int flags = 2;
        // Adds flag 1 when the reported old parent differs from the current parent. Example: old
        // parent 3 and current parent 7 give flags 3.
        if (oldParentIndex != handler3.localDelegate3.getParentId(index))
            flags |= 1;
        // The new parent and the previous sibling are marked only when recordModification returns
        // true.
        if (recordModification(index, flags)) {
            notifyParentChanged(newParentIndex);
            notifyParentChanged(handler3.localDelegate3.findPreviousSibling(index));
            handler3.notifyLocalChange();
        }
    }

    @Override
    public void onSyncError(String uuid) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onFavoriteAdded(String uuid, boolean isRealFolder, int index, int parentIndex) {
        if (recordDeletion(uuid, handler3.getModificationFlag(isRealFolder))) {
            notifyParentChanged(parentIndex);
            handler3.notifyLocalChange();
        }
    }

    @Override
    public void onItemRemoved(int index) {
        if (recordRemoval(index)) {
            // The previous sibling is looked up after removal has been recorded, so its ordering
            // field is resent.
            notifyParentChanged(handler3.localDelegate3.findPreviousSibling(index));
            handler3.notifyLocalChange();
        }
    }
}
