/*
 * Syncs the local BookmarkManager2 tree with remote Change records in both directions. Outgoing,
 * writeItems walks the tree from the root and, for each child with a pending flag entry, writes a
 * BookmarkFolder2 or BookmarkItem2 filled only with the fields whose flag bits are set. Incoming,
 * applyChanges first creates every missing item and then applies title, url and parent updates, so
 * later entries can resolve uuids created anywhere in the list. The nested BookmarkModel maps
 * store operations onto the shared static bookmarkStore. SyncListener is registered at
 * construction and turns store and download callbacks into base-class bookkeeping.
 */
package unnamed;

import android.text.TextUtils;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

class BookmarkSync extends FavoriteSyncBase {
    /**
     * Static, so every BookmarkSync instance and the nested model act on the same store.
     */
    private static final BookmarkManager2 bookmarkStore = BookmarkManager2.getInstance();
    private final SyncListener listener3 = new SyncListener();
    private final BookmarkModel model2 = new BookmarkModel();

    BookmarkSync(HandlerManager hm) {
        super(hm);
        // Registering here means store events reach the listener from construction on.
        bookmarkStore.addListener(listener3);
    }

    /**
     * Adapter between FavoriteSyncBase.Store calls and bookmarkStore, with -1 as the id of the top
     * level.
     */
    static class BookmarkModel extends FavoriteSyncBase.Store {
        private BookmarkModel() {
        }

        @Override
        void remove(int localId) {
            // removeItems takes a list, so the single id is wrapped in one.
            bookmarkStore.removeItems(Arrays.asList(localId));
        }

        void moveItem(int localId, int parentId, int remoteId) {
            bookmarkStore.moveItem(localId, parentId, remoteId);
        }

        /**
         * Arguments pass by position to addFolder, with -1 third and 0 last; createLocal calls it
         * with (parent id, remote uuid, title).
         */
        int addItem(int localId, String parentId, String type) {
            return bookmarkStore.addFolder(localId, parentId, -1, type, 0);
        }

        int addItemFull(int localId, String parentId, int remoteId, String type, String title) {
            // addBookmark gets -1 in its third position and 0 last; createLocal passes (parent id,
            // remote uuid, -1, title, url).
            return bookmarkStore.addBookmark(localId, parentId, -1, type, title, 0);
        }

        void updateItem(int localId, String type, String title) {
            bookmarkStore.updateItemFields(localId, type, title, 0);
        }

        boolean isFolderId(int localId) {
            // The record's selected flag marks a folder; addChildren uses the same test to choose
            // between folder and item records.
            return bookmarkStore.getItemInfo(localId).selected;
        }

        int[] getChildIds(int localId) {
            // collectChildren and addChildren iterate this array as the children of localId.
            return bookmarkStore.getPathIds(localId);
        }

        int getParentId(int localId) {
            return bookmarkStore.getParentId(localId);
        }

        int getRemoteId(int localId) {
            // addChildren passes this result to getTitle to fill remoteParentUuid.
            return bookmarkStore.getItemType(localId);
        }

        int getRootId() {
            // -1 stands for the top level: getTitle maps it to "" and folder moves target it as
            // the parent.
            return -1;
        }

        /**
         * Empty here; applyChanges still brackets its work between this and endBatch in a
         * try/finally.
         */
        void beginBatch() {
        }

        void endBatch() {
        }

        @Override
        boolean isSyncable(int localId) {
            // Every item counts as syncable.
            return true;
        }

        @Override
        String getTitle(int localId) {
            // The root has no record, so -1 yields the empty string instead of a lookup.
            if (localId == -1) {
                return "";
            }
            // The uuid, not the display title, is returned.
            return bookmarkStore.getItemInfo(localId).uuid;
        }

        @Override
        int[] getAllIds() {
            // Pre-order list of every descendant of the root, excluding the root itself; for a
            // root holding folder A (children x, y) and item b the result is [A, x, y, b].
            List<Integer> list = new ArrayList<Integer>();
            collectChildren(getRootId(), list, true);
            return toIntArray(list);
        }

        List<Integer> getRootChildren() {
            List<Integer> list = new ArrayList<Integer>();
            // Only direct children of the root; applyState removes these.
            collectChildren(getRootId(), list, false);
            return list;
        }

        private void collectChildren(int id, List<Integer> list, boolean deep) {
            // A non-folder ends the recursion, and each id is added before its own subtree.
            if (!isFolderId(id)) {
                return;
            }

            for (int childId : getChildIds(id)) {
                list.add(childId);
                if (deep) {
                    collectChildren(childId, list, deep);
                }
            }
        }

        private static int[] toIntArray(List<Integer> list) {
            int[] result = new int[list.size()];

            int index = 0;
            for (int element : list) {
                result[index++] = element;
            }

            return result;
        }

        @Override
        int findIdByUuid(String uuid) {
            // The uuid is resolved through findIdByUrl.
            return bookmarkStore.findIdByUrl(uuid);
        }
    }

    @Override
    protected FavoriteSyncBase.Store loadLocalState() {
        // The same model2 instance comes back on every call; nothing is reloaded.
        return model2;
    }

    /**
     * Receives both store and download callbacks and forwards them to the base-class bookkeeping
     * calls.
     */
    class SyncListener extends BaseListener implements DownloadStateListener, BookmarkManager2.BookmarkListener {
        private SyncListener() {
        }

        @Override
        public void onLoaded() {
        }

        // A new item is recorded with every field flagged (-1), so it is sent whole.
        @Override
        public void onItemAdded(BookmarkEntry item) {
            removeItem(item.getId());
        }

        // The store reports title and url edits here; 2 and 4 flag those two fields.
        @Override
        public void onItemMoved(BookmarkEntry oldItem, BookmarkEntry newItem) {
            moveItem(newItem.getId(), 2 | 4);
        }

        // A removed item is recorded by its uuid.
        @Override
        public void onItemRemoved(BookmarkEntry item) {
            // Going through onFinished means the uuid reaches addUuid tagged 5 for a folder and 4
            // otherwise.
            onFinished(item.getUuid(), item.isFolder());
        }

        @Override
        public void onMessage(String message) {
            // Every call throws UnsupportedOperationException, so no caller may deliver messages
            // here.
            throw new UnsupportedOperationException();
        }

        @Override
        public void onFinished(String url, boolean isDir) {
            // toType turns the folder flag into the data type code, 5 or 4.
            addUuid(url, toType(isDir));
        }

        @Override
        public void onStateChanged(int errorState) {
            // 17 is 1 | 16, the bits addChildren reads to fill parentUuid and remoteParentUuid.
            moveItem(errorState, 17);
        }

        @Override
        public void onErrorCode(int errorCode) {
            // The code is passed unchanged to removeItem as an id.
            removeItem(errorCode);
        }
    }

    /**
     * dataType is set after bindItem so the receiving side can tell folders (5) from items (4).
     */
    private void fillCommonFields(Change change, ChangeStore.FlagEntry pending, boolean isFolder) {
        bindItem(change, pending);
        change.dataType = toType(isFolder);
    }

    /**
     * Depth-first walk that writes a change for each child that has a pending FlagEntry, holding
     * only the flagged fields: bit 1 parentUuid, 2 title, 4 url, 16 remoteParentUuid. With flags
     * 6, a bookmark carries only its title and url. Folders read only bits 2 and 16.
     */
    private void addChildren(ChangeWriter bookmarkWriter, int localId) {
        int[] childIds = this.model2.getChildIds(localId);
        SparseArray<ChangeStore.FlagEntry> entries = this.model.getFlagEntries();
        for (int layerId : childIds) {
            ChangeStore.FlagEntry pending = entries.get(layerId);
            // A child without an entry has no pending change and writes nothing, but its subtree
            // is still visited below.
            if (pending != null) {
                BookmarkRecord localItem = bookmarkStore.getItemInfo(pending.id);
                if (localItem.selected) {
                    BookmarkFolder2 bookmarkFolder = new BookmarkFolder2();
                    fillCommonFields(bookmarkFolder, pending, true);
                    if ((pending.flags & 2) != 0) {
                        bookmarkFolder.title = localItem.title;
                    }
                    if ((pending.flags & 16) != 0) {
                        bookmarkFolder.remoteParentUuid = getTitle(this.model2.getRemoteId(pending.id));
                    }
                    bookmarkWriter.writeItem(bookmarkFolder);
                } else {
                    BookmarkItem2 bookmark = new BookmarkItem2();
                    fillCommonFields(bookmark, pending, false);
                    if ((pending.flags & 1) != 0) {
                        bookmark.parentUuid = getTitle(localItem.id);
                    }
                    if ((pending.flags & 16) != 0) {
                        bookmark.remoteParentUuid = getTitle(this.model2.getRemoteId(pending.id));
                    }
                    if ((pending.flags & 2) != 0) {
                        bookmark.title = localItem.title;
                    }
                    if ((pending.flags & 4) != 0) {
                        bookmark.url = localItem.url;
                    }
                    bookmarkWriter.writeItem(bookmark);
                }
            }
            // Recursion runs for every folder, pending or not, so changes deep in unchanged
            // folders are still found.
            if (this.model2.isFolderId(layerId)) {
                addChildren(bookmarkWriter, layerId);
            }
        }
    }

    @Override
    protected void writeItems(ChangeWriter writer) {
        // Output order: base entries first, then the tree walk, then addAllItems.
        super.writeItems(writer);
        addChildren(writer, this.model2.getRootId());
        addAllItems(writer);
    }

    private boolean isFolder(Change data) {
        // 5 matches toType(true); every other type is handled as a BookmarkItem2.
        return data.dataType == 5;
    }

    /**
     * Acts only when the uuid has no local id (negative lookup). A null title becomes "". A
     * non-empty parent uuid that isn't found fails through findLocalId, so in this first pass a
     * new parent must come before its children in the change list.
     */
    private void createLocal(Change data) throws InvalidDataException {
        int localId = findIdByUuid(data.name);
        if (localId < 0) {
            checkModify(localId, data);
            if (isFolder(data)) {
                BookmarkFolder2 folderData = (BookmarkFolder2) data;
                String title = folderData.title != null ? folderData.title : "";
                int parentId = findLocalId(folderData.remoteParentUuid);
                this.model2.addItem(parentId, data.name, title);
            } else {
                BookmarkItem2 itemData = (BookmarkItem2) data;
                String title = itemData.title != null ? itemData.title : "";
                // A null or empty url fails, because a new bookmark needs one.
                if (TextUtils.isEmpty(itemData.url)) {
                    fail(String.format(Locale.US, "New bookmark %s (%s) without url", data.name, title));
                }
                int parentId = findLocalId(itemData.remoteParentUuid);
                this.model2.addItemFull(parentId, data.name, -1, title, itemData.url);
            }
        }
    }

    /**
     * Only a non-empty uuid that resolves to a negative id fails; an empty or null uuid returns
     * its lookup result unchecked, and callers then compare that result against -1 or 0.
     */
    private int findLocalId(String remoteId) throws InvalidDataException {
        int localId = findIdByUuid(remoteId);
        if (!TextUtils.isEmpty(remoteId) && localId < 0) {
            fail(String.format(Locale.US, "A remote uuid %s not found in client", remoteId));
        }
        return localId;
    }

    @Override
    protected void beforeApply() {
        // 4 and 5 are the item and folder type codes that toType produces.
        this.manager.activate(4);
        this.manager.activate(5);
    }

    @Override
    protected void afterSync() {
        // changes becomes the sink for both bookmark type codes.
        this.manager.registerSink(4, this.changes);
        this.manager.registerSink(5, this.changes);
    }

    @Override
    protected void applyChanges() throws InvalidDataException {
        this.model2.beginBatch();
        try {
            super.applyChanges();
            for (Change data : this.changes.items) {
                if (!isNormal(data)) {
                    createLocal(data);
                }
            }
            for (Change data : this.changes.items) {
                if (!isNormal(data)) {
                    int localId = findIdByUuid(data.name);
                    if (isFolder(data)) {
                        BookmarkFolder2 folderData = (BookmarkFolder2) data;
                        if (folderData.title != null) {
                            // Only the title is changed; null goes in the slot that carries the
                            // url for items.
                            this.model2.updateItem(localId, folderData.title, null);
                        }
                        if (folderData.remoteParentUuid != null) {
                            int remoteParentId = findLocalId(folderData.remoteParentUuid);
                            // Folders may only be moved to the top level
                            if ((remoteParentId == -1 || this.model2.getParentId(remoteParentId) == -1) != false) {
                                this.model2.moveItem(localId, -1, remoteParentId);
                            } else {
                                fail(String.format(Locale.US, "The folder %s try to move to another folder %s", folderData.name, folderData.remoteParentUuid));
                            }
                        }
                    } else {
                        BookmarkItem2 itemData = (BookmarkItem2) data;
                        // Runs when at least one of title or url is present; the absent one is
                        // passed as null.
                        if (!(itemData.title == null && itemData.url == null)) {
                            this.model2.updateItem(localId, itemData.title, itemData.url);
                        }
                        // A move happens only when parentUuid is set. If remoteParentUuid resolves
                        // to an id of 0 or more, that id's parent must equal parentUuid's id: with
                        // parentUuid at 3 and remoteParentUuid at 9, the move passes if 9's parent
                        // is 3 and fails if it is 5.
                        if (itemData.parentUuid != null) {
                            int remoteParentId = findLocalId(itemData.parentUuid);
                            int localParentId = findLocalId(itemData.remoteParentUuid);
                            if (localParentId >= 0 && this.model2.getParentId(localParentId) != remoteParentId) {
                                fail(String.format(Locale.US, "%s is not parent of %s when move %s", itemData.parentUuid, itemData.remoteParentUuid, data.name));
                            }
                            this.model2.moveItem(localId, remoteParentId, localParentId);
                        }
                    }
                }
            }
            // These run only after both passes succeed; a fail earlier skips them, but the finally
            // still calls endBatch.
            removeStale();
            this.model.clear();
        } finally {
            this.model2.endBatch();
        }
    }

    @Override
    protected void applyState(boolean forceUpdate) {
        // Removes each direct child of the root; deeper ids are not visited here.
        for (int childId : this.model2.getRootChildren()) {
            this.model2.remove(childId);
        }
    }

    /**
     * The codes 5 and 4 must stay in step with isFolder, beforeApply and afterSync.
     */
    private int toType(boolean isFolder) {
        if (isFolder) {
            return 5;
        }
        return 4;
    }

    @Override
    protected int getType() {
        // Same code as a non-folder bookmark.
        return 4;
    }

    @Override
    public int getSyncFlags() {
        return 1;
    }

    @Override
    protected boolean shouldRemove() {
        return true;
    }

    @Override
    public String describe(String uuid) {
        // The uuid is resolved through findIdByUrl, and the record's display title is returned.
        int id = bookmarkStore.findIdByUrl(uuid);
        return bookmarkStore.getItemInfo(id).title;
    }
}
