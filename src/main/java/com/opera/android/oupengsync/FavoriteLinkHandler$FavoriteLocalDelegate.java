/*
 * Adapts GenericLinkHandler's local-item interface to the Bream VM entry, which addresses
 * favorites by integer index. hasItem filters out the trash folder, the keyring folder and the
 * keyring's direct children. The tree walks and sibling searches skip whatever hasItem rejects.
 * beginBatch and endBatch are forwarded to the VM.
 */
package com.opera.android.oupengsync;

import com.opera.android.bream.Bream;
import com.opera.android.bream.VMEntry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class FavoriteLinkHandler$FavoriteLocalDelegate extends GenericLinkHandler.LocalDelegate {
    private final VMEntry bream = Bream.instance.vmEntry;

    /**
     * Depth-first pre-order collection from parent; a rejected item is skipped along with its
     * subtree. The child array is iterated without a null check, so every folder reached must
     * return an array.
     */
    private void collectDescendants(int parent, List out, boolean deep) {
        if (isFolder(parent)) {
            final int[] children = getChildIds(parent);
            for (int id : children) {
                if (!hasItem(id))
                    continue;

                out.add(id);
                if (deep)
                    collectDescendants(id, out, deep);
            }
        }
    }

    /**
     * Unboxes the Integer list into an array of the same length and order.
     */
    private static int[] toIntArray(List l) {
        int[] ret = new int[l.size()];

        int i = 0;
        for (Iterator e = l.iterator(); e.hasNext(); )
            ret[i++] = ((Integer) e.next());
        return ret;
    }

    int getRootId() {
        return -1;
    }

    int addFavorite(int parent, int index, String title, String url) {
        return bream.addFavorite(parent, index, title, url);
    }

    int addFavoriteFolder(int parent, String title) {
        return bream.addFolder(parent, title);
    }

    @Override
    int findIndex(String name) {
        return bream.findFavorite(name);
    }

    @Override
    void removeItem(int index) {
        bream.removeFavorite(index);
    }

    void moveFavorite(int id, int src, int dst) {
        bream.moveFavorite(id, src, dst);
    }

    void updateFavorite(int index, String title, String url, String nickname) {
        // the nickname is not stored
        bream.updateFavorite(index, title, url);
    }

    String getFavoriteTitle(int index) {
        return bream.getTitle(index);
    }

    void setFavoriteTitle(int index, String title) {
        bream.setTitle(index, title);
    }

    void setFavoriteKey(int index, String key) {
        bream.setKey(index, key);
    }

    @Override
    int[] getItemIndices() {
        ArrayList items = new ArrayList();
        collectDescendants(getRootId(), items, true);
        return toIntArray(items);
    }

    String getFavoriteUrl(int index) {
        return bream.getUrl(index);
    }

    List getRootDescendants() {
        ArrayList items = new ArrayList();
        collectDescendants(getRootId(), items, false);
        return items;
    }

    /**
     * Returns an empty string for every index, so flag 0x10 sends an empty nickname.
     */
    String getFavoriteNickname(int Index) {
        return "";
    }

    void beginBatch() {
        bream.beginBatch();
    }

    int getParentId(int id) {
        return bream.getParent(id);
    }

    void endBatch() {
        bream.endBatch();
    }

    @Override
    boolean hasItem(int index) {
        // A trash index of -1 skips the trash test.
        int defTrash = bream.getTrashFolder();
        if (defTrash != -1 && index == defTrash)
            return false;

        int defKeyring = bream.getKeyringFolder();
        if (defKeyring != -1) {
            // Only the keyring itself and its direct children are excluded; deeper descendants
            // still pass.
            if (index == defKeyring || getParentId(index) == defKeyring)
                return false;
        }

        return true;
    }

    @Override
    String getItemKey(int index) {
        return bream.getKey(index);
    }

    /**
     * Steps back with getPrevious until it reaches an item that hasItem accepts, or -1 when there
     * is none.
     */
    int findPreviousSibling(int item) {
        do {
            item = bream.getPrevious(item);
        } while (item != -1 && !hasItem(item));
        return item;
    }

    /**
     * Steps forward with getNext in the same way, returning -1 past the last accepted sibling.
     */
    int findNextSibling(int item) {
        do {
            item = bream.getNext(item);
        } while (item != -1 && !hasItem(item));
        return item;
    }

    boolean isFolder(int index) {
        return bream.isFolder(index);
    }

    int[] getChildIds(int folderIndex) {
        return bream.getChildren(folderIndex);
    }

    @Override
    boolean isItemProtected(int index) {
        return bream.isProtected(index);
    }
}
