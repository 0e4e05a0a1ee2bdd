/*
 * Adapts GenericLinkHandler's local-item interface to the shared BookmarkManager held statically
 * in BookmarkLinkHandler. Tree walks start from root id -1. collectDescendants recurses through
 * folders: getItemIndices takes the whole tree, and getRootDescendants takes only the top level.
 * beginBatch and endBatch do nothing here, so every write reaches the manager at once.
 */
package com.opera.android.oupengsync;

import com.opera.android.bookmarks.BookmarkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

class BookmarkLinkHandler$BookmarkLocalDelegate extends GenericLinkHandler.LocalDelegate {
    /**
     * Appends the children of parent in the manager's order. When deep is set, each child's
     * subtree follows right after it, giving a depth-first pre-order list. A non-folder parent or
     * a null child array adds nothing.
     */
    private void collectDescendants(int parent, List out, boolean deep) {
        if (isBookmarkFolder(parent)) {
            final int[] children = getChildIds(parent);
            if (children != null) {
                for (int id : children) {
                    out.add(id);
                    if (deep)
                        collectDescendants(id, out, deep);
                }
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

    int addBookmark(int parent, String name, int index, String title, String url) {
        // Passes -1 as the position and 0 as the last argument, whatever index the caller gave.
        return BookmarkLinkHandler.bookmarkManager.addBookmark(parent, name,
                -1, title, url, 0L);
    }

    int addBookmarkFolder(int parent, String name, String title) {
        return BookmarkLinkHandler.bookmarkManager.addFolder(parent, name,
                -1, title, 0L);
    }

    @Override
    int findIndex(String name) {
        return BookmarkLinkHandler.bookmarkManager.findIdByTitle(name);
    }

    @Override
    void removeItem(int id) {
        // Wraps the single id in a one-element list because the manager's removal takes a list.
        List<Integer> ids = Arrays.asList(id);
        BookmarkLinkHandler.bookmarkManager.removeEntries(ids);
    }

    void moveBookmark(int id, int src, int dst) {
        BookmarkLinkHandler.bookmarkManager.setEntryIndex(id, src, dst);
    }

    void updateBookmark(int id, String title, String url) {
        BookmarkLinkHandler.bookmarkManager.updateEntry(id, title, url, 0L);
    }

    boolean isBookmarkFolder(int id) {
        BookmarkInfo bi = BookmarkLinkHandler.bookmarkManager.getBookmarkInfo(id);
        // The info object is dereferenced directly, so a null result from the manager would throw
        // here.
        return bi.folder;
    }

    @Override
    int[] getItemIndices() {
        ArrayList items = new ArrayList();
        collectDescendants(getRootId(), items, true);
        return toIntArray(items);
    }

    List getRootDescendants() {
        ArrayList items = new ArrayList();
        collectDescendants(getRootId(), items, false);
        return items;
    }

    int[] getChildIds(int parent) {
        return BookmarkLinkHandler.bookmarkManager.getChildIds(parent);
    }

    int getParentId(int index) {
        return BookmarkLinkHandler.bookmarkManager.getParentId(index);
    }

    void beginBatch() {
        // do nothing
    }

    int getFolderId(int id) {
        return BookmarkLinkHandler.bookmarkManager.getEntryType(id);
    }

    void endBatch() {
        // do nothing
    }

    @Override
    boolean hasItem(int id) {
        return true;
    }

    @Override
    String getItemKey(int index) {
        // Root id -1 maps to an empty key. Any other id uses that entry's title.
        return index == -1 ? "" : BookmarkLinkHandler.bookmarkManager.getBookmarkInfo(index).title;
    }
}
