/*
 * Synchronizes the bookmark tree with remote link data through GenericLinkHandler, using the local
 * delegate for reads and writes and the listener for tracking local edits. Outgoing, buildRequest
 * walks the tree depth-first and emits a BookmarkData or BookmarkFolderData record for each item
 * with a recorded modification, followed by deletions. Incoming, applyRemoteChanges makes three
 * passes over the response items: it creates unknown items, then applies titles, urls and moves,
 * then applies additions, and finally clears the local modification state. Channels and records
 * use type 4 for bookmarks and 5 for folders.
 */
package com.opera.android.oupengsync;

import android.text.TextUtils;
import android.util.SparseArray;

import com.opera.android.bookmarks.BookmarkInfo;
import com.opera.android.bookmarks.BookmarkManager;

import java.util.List;
import java.util.Locale;

class BookmarkLinkHandler extends GenericLinkHandler {

    /**
     * Singleton shared by this class and the local delegate, which reaches it through this static
     * field.
     */
    static final BookmarkManager bookmarkManager = BookmarkManager.getInstance();

    /**
     * Built at field initialization with this handler as its enclosing instance; the constructor
     * registers it.
     */
    private final BookmarkLinkHandler$BookmarkLocalDataListener localDataListener2 =
            new BookmarkLinkHandler$BookmarkLocalDataListener(this);

    private final BookmarkLinkHandler$BookmarkLocalDelegate localDelegate2 =
            new BookmarkLinkHandler$BookmarkLocalDelegate();

    @Override
    protected int getHandlerType() {
        return 4;
    }

    @Override
    public String getDisplayName(String name) {
        // Resolves the name through the manager's title lookup and returns the url field of that
        // entry.
        final int i = bookmarkManager.findIdByTitle(name);
        com.opera.android.bookmarks.BookmarkInfo info = bookmarkManager.getBookmarkInfo(i);
        return info.url;
    }

    @Override
    protected GenericLinkHandler.LocalDelegate createLocalDelegate() {
        return localDelegate2;
    }

    /**
     * Type tag for outgoing records: 5 for folders and 4 for bookmarks. isFolder reads 5 back from
     * incoming data.
     */
    int getModificationFlag(boolean folder) {
        return folder ? 5 : 4;
    }

    /**
     * Copies the common fields from the recorded modification, then sets handlerType from the
     * folder flag.
     */
    private void applyModification(LinkData link, LinkLocalState.Modification local, boolean folder) {
        fillLinkData(link, local);
        link.handlerType = getModificationFlag(folder);
    }

    /**
     * Recursive depth-first walk from folderIndex. Each child with an entry in the modification
     * map becomes one outgoing record, and every child that is a folder is descended into whether
     * or not it changed. Flag bits choose which fields are filled: 1 folder uuid, 2 title, 4 url,
     * 0x10 parent uuid; fields whose bits are clear stay null. Example: flags 0x12 on a bookmark
     * fill only title and parentUuid.
     */
    private void addModifiedItems(LinkRequestBuilder out, int folderIndex) {
        final int[] children = localDelegate2.getChildIds(folderIndex);
        if (children != null) {
            SparseArray<LinkLocalState.Modification> changes = localState.getModifications();
            for (int childIndex : children) {
                LinkLocalState.Modification local = changes.get(childIndex);
                if (local != null) {
                    BookmarkInfo bi = bookmarkManager.getBookmarkInfo(local.index);
                    if (bi.folder) {
                        BookmarkFolderData link = new BookmarkFolderData();
                        applyModification(link, local, true);
                        if ((local.flags & 2) != 0)
                            link.title = bi.url;
                        if ((local.flags & 0x10) != 0) {
                            final int parentLocalId = localDelegate2.getFolderId(local.index);
                            link.parentUuid = getItemName(parentLocalId);
                        }
                        out.addData(link);
                    } else {
                        BookmarkData link = new BookmarkData();
                        applyModification(link, local, false);
                        if ((local.flags & 1) != 0)
                            link.folderUuid = getItemName(bi.id);
                        if ((local.flags & 0x10) != 0) {
                            final int parentLocalId = localDelegate2.getFolderId(local.index);
                            link.parentUuid = getItemName(parentLocalId);
                        }
                        if ((local.flags & 2) != 0)
                            link.title = bi.url;
                        if ((local.flags & 4) != 0)
                            link.url = bi.description;
                        out.addData(link);
                    }
                }

                // The recursion runs after the child's own record is added, so each folder's
                // record precedes those of its contents.
                if (localDelegate2.isBookmarkFolder(childIndex))
                    addModifiedItems(out, childIndex);
            }
        }
    }

    private boolean isFolder(LinkData data) {
        return data.handlerType == 5;
    }

    /**
     * Creates only items the local store does not know, where findItemIndex is below zero; known
     * items are left for the second pass of applyRemoteChanges. Missing titles become empty
     * strings. A new bookmark also needs a non-empty url, otherwise throwOutOfSync is called.
     */
    private void applyRemoteItem(LinkData data) throws OutOfSyncException {
        final int id = findItemIndex(data.name);

        if (id < 0) {
            warnUnknownModify(id, data);

            if (isFolder(data)) {
                BookmarkFolderData link = (BookmarkFolderData) data;

                final String title = link.title != null ? link.title : "";
                final int parentId = findLocalId(link.parentUuid);
                localDelegate2.addBookmarkFolder(parentId, data.name, title);
            } else {
                BookmarkData link = (BookmarkData) data;
                final String title = link.title != null ? link.title : "";

                if (TextUtils.isEmpty(link.url))
                    throwOutOfSync(String.format(Locale.US, "New bookmark %s (%s) without url",
                            data.name, title));

                int parentId = findLocalId(link.parentUuid);
                localDelegate2.addBookmark(parentId, data.name, -1, title, link.url);
            }
        }
    }

    /**
     * Maps a remote uuid to a local id. An empty or null uuid is not reported and yields whatever
     * findItemIndex returns. A non-empty uuid with no local match goes to throwOutOfSync.
     */
    private int findLocalId(String uuid) throws OutOfSyncException {
        final int localId = findItemIndex(uuid);
        if (!TextUtils.isEmpty(uuid) && localId < 0)
            throwOutOfSync(
                    String.format(Locale.US, "A remote uuid %s not found in client", uuid));
        return localId;
    }

    @Override
    protected void buildRequest(LinkRequestBuilder out) {
        super.buildRequest(out);
        addModifiedItems(out, localDelegate2.getRootId());
        addDeletions(out);
    }

    @Override
    protected void clearLocalItems(boolean clearProtected) {
        // Removes each top-level child of the root. The clearProtected argument is not read here.
        final List<Integer> rootChildren = localDelegate2.getRootDescendants();
        for (int item : rootChildren)
            localDelegate2.removeItem(item);
    }

    @Override
    protected boolean shouldSendReset() {
        return true;
    }

    @Override
    protected void beginSync() {
        // Opens both channels, 4 and 5, matching the type tags used on outgoing records.
        delegate.startSync(4);
        delegate.startSync(5);
    }

    @Override
    protected void sendSyncRequest() {
        delegate.sendRequest(4, responseHandler);
        delegate.sendRequest(5, responseHandler);
    }

    @Override
    protected void applyRemoteChanges() throws OutOfSyncException {
        localDelegate2.beginBatch();
        try {
            super.applyRemoteChanges();

            for (LinkData remote : (List<LinkData>) responseHandler.items) {
                if (!isAddition(remote))
                    applyRemoteItem(remote);
            }

            for (LinkData remote : (List<LinkData>) responseHandler.items) {
                if (!isAddition(remote)) {
                    // The assert relies on the first pass having created every unknown
                    // non-addition item.
                    final int id = findItemIndex(remote.name);
                    assert id >= 0;
                    if (isFolder(remote)) {
                        BookmarkFolderData folder = (BookmarkFolderData) remote;
                        if (folder.title != null)
                            localDelegate2.updateBookmark(id, folder.title, null);
                        if (folder.parentUuid != null) {
                            int dstParentId = findLocalId(folder.parentUuid);
                            // A folder may move only to root (-1) or to a folder whose own parent
                            // is -1. Example: a target 7 whose parent is 3 is reported and the
                            // item skipped.
                            if (dstParentId != -1 &&
                                    localDelegate2.getParentId(dstParentId) != -1) {
                                throwOutOfSync(
                                        String.format(Locale.US,
                                                "The folder %s try to move to another folder %s",
                                                remote.name, folder.parentUuid));
                                continue;
                            }
                            localDelegate2.moveBookmark(id, -1, dstParentId);
                        }
                    } else {
                        BookmarkData bookmark = (BookmarkData) remote;
                        if (bookmark.title != null || bookmark.url != null)
                            localDelegate2.updateBookmark(id, bookmark.title, bookmark.url);
                        if (bookmark.folderUuid != null) {
                            int srcId = findLocalId(bookmark.folderUuid);
                            int dstParentId = findLocalId(bookmark.parentUuid);
                            // A negative destination skips the check. Otherwise the destination's
                            // parent must equal the source folder; for example, srcId 3 with a
                            // dstParentId whose parent is 3 passes.
                            if (dstParentId >= 0 && localDelegate2.getParentId(dstParentId) != srcId) {
                                throwOutOfSync(String.format(Locale.US,
                                        "%s is not parent of %s when move %s",
                                        bookmark.folderUuid, bookmark.parentUuid, remote.name));
                            }
                            localDelegate2.moveBookmark(id, srcId, dstParentId);
                        }
                    }
                }
            }

            // Additions are applied last, after existing items have been updated and moved.
            applyRemoteAdds();

            // Reached only when every earlier step succeeds, so a failed apply keeps the recorded
            // local modifications.
            localState.clear();
        } finally {
            localDelegate2.endBatch();
        }
    }

    @Override
    public int getForcedFlags() {
        return 1;
    }

    BookmarkLinkHandler(LinkHandlerDelegate delegate) {
        super(delegate);
        // Hooks the listener to the shared manager so that local edits are recorded from
        // construction on.
        BookmarkLinkHandler.bookmarkManager.setLinkListener(localDataListener2);
    }
}
