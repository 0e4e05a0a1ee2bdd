/*
 * Keeps the favorites tree in step with a remote change stream. FavoriteStore wraps the
 * RecordFacade singleton and hides entries that fail isSyncable. FavoriteSyncListener is
 * registered with FavoriteManager and records each local add, move or removal in the inherited
 * model, also flagging the neighbouring folder or sibling. Outgoing, writeItems walks the tree
 * depth-first and writes one change per flagged entry, filling only the fields whose flag bits are
 * set. Incoming, applyChanges runs two passes inside a FavoriteManager batch: the first creates
 * missing records and gives them uuids, and the second updates fields and moves items, so every
 * uuid a move names already resolves.
 */
package unnamed;

import android.text.TextUtils;
import android.util.SparseArray;

import com.opera.android.EventDispatcher;
import com.opera.android.settings.SettingsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class FavoriteSync extends FavoriteSyncBase {
    private final FavoriteSyncListener favoriteListener;
    /**
     * The same instance is handed to the base class by loadLocalState, so base Store calls and the
     * calls made only here use one wrapper.
     */
    private final FavoriteStore favoriteStore;

    /**
     * Every accessor delegates to RecordFacade; -1 serves as both the root id and the "no sibling"
     * result.
     */
    static class FavoriteStore extends Store {
        private final RecordFacade facade;

        private FavoriteStore() {
            this.facade = RecordFacade.getInstance();
        }

        @Override
        void remove(int id) {
            this.facade.removeById(id);
        }

        void move(int folderId, int before, int id) {
            this.facade.setTriple(folderId, before, id);
        }

        int addItem(int id, String uuid) {
            return this.facade.findRecord(id, uuid);
        }

        int addItemDetailed(int parent, int index, String title, String uuid) {
            return this.facade.addRecord(parent, index, title, uuid);
        }

        void updateItem(int folderId, String url, String notes, String id) {
            this.facade.setPair(folderId, url, notes);
        }

        String getUuid(int id) {
            return this.facade.getHost(id);
        }

        String getUrl(int id) {
            return this.facade.getPath(id);
        }

        int getParentId(int id) {
            return this.facade.getStatus(id);
        }

        /**
         * Follows facade.getSize links past entries that are not syncable, stopping at the first
         * syncable one or at -1; for a chain 7 → 5 (an action entry) → 3, the result is 3.
         */
        int getPreviousSibling(int sibling) {
            int sibling2 = this.facade.getSize(sibling);
            while (sibling2 != -1 && !isSyncable(sibling2)) {
                sibling2 = this.facade.getSize(sibling2);
            }
            return sibling2;
        }

        /**
         * Same walk as getPreviousSibling, but following facade.getKind links.
         */
        int getNextSibling(int sibling) {
            int sibling2 = this.facade.getKind(sibling);
            while (sibling2 != -1 && !isSyncable(sibling2)) {
                sibling2 = this.facade.getKind(sibling2);
            }
            return sibling2;
        }

        boolean isFolder(int id) {
            return this.facade.isLocked(id);
        }

        List<Integer> getChildren(int folderId) {
            return this.facade.getRecordIds(folderId);
        }

        @Override
        boolean isLocked(int id) {
            return this.facade.isHidden(id);
        }

        @Override
        boolean isSyncable(int id) {
            // The id equal to facade.count() is never syncable; a null path falls through to true.
            if (id == this.facade.count()) {
                return false;
            }
            String url = this.facade.getPath(id);
            if (url != null) {
                // Built-in action entries are never synced
                switch (url) {
                    case "action://download":
                    case "action://hab":
                        return false;
                    default:
                        break;
                }
            }
            return true;
        }

        @Override
        String getTitle(int id) {
            return this.facade.getRecordName(id);
        }

        @Override
        int findIdByUuid(String uuid) {
            return this.facade.countKey(uuid);
        }

        void setUuid(int id, String uuid) {
            this.facade.setRecordName(id, uuid);
        }

        @Override
        int[] getAllIds() {
            List<Integer> ids = new ArrayList<>();
            collectIds(getNullId(), ids, true);
            return toIntArray(ids);
        }

        List<Integer> getRootChildren() {
            List<Integer> ids = new ArrayList<>();
            collectIds(getNullId(), ids, false);
            return ids;
        }

        /**
         * Adds nothing when folderId is not a folder; a child that is not syncable is neither
         * added nor descended into. Example: root [A folder holding x, a download action] gives
         * [A, x] when recursive, [A] when not.
         */
        private void collectIds(int folderId, List<Integer> allIds, boolean recursive) {
            if (isFolder(folderId)) {
                for (Integer id : getChildren(folderId)) {
                    int child = id;
                    if (isSyncable(child)) {
                        allIds.add(Integer.valueOf(child));
                        if (recursive) {
                            collectIds(child, allIds, true);
                        }
                    }
                }
            }
        }

        private static int[] toIntArray(List<Integer> ids) {
            int[] array = new int[ids.size()];
            int i = 0;
            for (Integer value : ids) {
                array[i] = value.intValue();
                i++;
            }
            return array;
        }

        /**
         * Called before applyChanges touches the store; save is its partner in the finally block.
         */
        void load() {
            this.facade.flush();
        }

        void save() {
            this.facade.release();
        }

        void setDirty(int id) {
            this.facade.touch(id);
        }

        int getNullId() {
            return -1;
        }

        /**
         * Returns an empty string for every column; addChildren uses it for bookmark notes.
         */
        String getDefaultValue(int column) {
            return "";
        }
    }

    /**
     * Overrides the base callbacks so that each local edit also marks the affected folder or
     * neighbour with step 2.
     */
    class FavoriteSyncListener extends BaseListener implements DownloadProgressListener {
        private FavoriteSyncListener() {
            super();
        }

        @Override
        public void onMessage(String message) {
            throw new UnsupportedOperationException();
        }

        /**
         * An unsyncable id is replaced by its previous syncable sibling, and the result is flagged
         * with step 2 through onProgress; -1 at either stage flags nothing.
         */
        private void resolveFolder(int folderId) {
            if (folderId != -1) {
                if (!FavoriteSync.this.favoriteStore.isSyncable(folderId)) {
                    folderId = FavoriteSync.this.favoriteStore.getPreviousSibling(folderId);
                }
                if (folderId != -1) {
                    onProgress(folderId, 2);
                }
            }
        }

        @Override
        public void onComplete(String uuid, boolean isFolder, int nextId, int parentId) {
            // The uuid is stored with kind 2 for a folder, 1 otherwise; the parent is flagged only
            // when addUuid accepted the change, that is when no remote apply is running.
            if (addUuid(uuid, FavoriteSync.this.toItemType(isFolder))) {
                resolveFolder(parentId);
                FavoriteSync.this.removeHandler();
            }
        }

        @Override
        public void onSpeed(int flags, int folderId, int nextId) {
            // Step gets bit 1 when folderId differs from the item's current parent, and always bit
            // 2; since getSyncFlags is 3, moveItem widens either result to 3, e.g. 2 | 3 = 3.
            if (moveItem(flags, (folderId != FavoriteSync.this.favoriteStore.getParentId(flags) ? 1 : 0) | 2)) {
                resolveFolder(nextId);
                // The item's new next sibling and its previous syncable sibling are flagged with
                // step 2 as well.
                resolveFolder(FavoriteSync.this.favoriteStore.getPreviousSibling(flags));
                FavoriteSync.this.removeHandler();
            }
        }

        @Override
        public void onErrorCode(int errorCode) {
            // removeItem records flag -1 for this id; the previous syncable sibling is then
            // flagged with step 2.
            if (removeItem(errorCode)) {
                resolveFolder(FavoriteSync.this.favoriteStore.getPreviousSibling(errorCode));
                FavoriteSync.this.removeHandler();
            }
        }
    }

    /**
     * The store exists before the listener is registered, because listener callbacks read it; the
     * base only receives it later through attach.
     */
    FavoriteSync(HandlerManager manager) {
        super(manager);
        this.favoriteStore = new FavoriteStore();
        this.favoriteListener = new FavoriteSyncListener();
        FavoriteManager.getInstance().setListener(this.favoriteListener);
    }

    @Override
    protected Store loadLocalState() {
        return this.favoriteStore;
    }

    @Override
    public void onSyncStarting(ChangeWriter writer) {
        // The clear is written before the base writes its items.
        if (SettingsManager.getInstance().isSyncDeletePushedFavorite()) {
            writer.writeClear(this.handlerId);
        }
        super.onSyncStarting(writer);
    }

    @Override
    public void onSyncDone(boolean selectionOnly) {
        // Nothing runs unless a sync is pending; resetting the setting after a selection-only sync
        // stops the next onSyncStarting from writing the clear again.
        if (this.pending) {
            if (selectionOnly) {
                SettingsManager.getInstance().setBoolean("sync_delete_pushed_favorite", false);
            }
            super.onSyncDone(selectionOnly);
        }
    }

    /**
     * The base fills dataType with getType(), which is overwritten here with 2 for a folder or 1
     * for a bookmark; only BookmarkEntry2 carries pinned.
     */
    private void initItem(Change info, ChangeStore.FlagEntry entry, boolean isFolder) {
        bindItem(info, entry);
        info.dataType = toItemType(isFolder);
        if (!isFolder) {
            ((BookmarkEntry2) info).pinned = this.favoriteStore.isLocked(entry.id);
        }
    }

    /**
     * Children without a FlagEntry are not written but are still descended into if they are
     * folders. Bookmark bits: 1 parent, 2 next sibling, 4 getUuid, 8 getUrl, 16 notes; folder
     * bits: 4 title, 2 next sibling. Flags 3 on a bookmark fill parentUuid and title only, while
     * -1 has every bit set and fills all fields.
     */
    private void addChildren(ChangeWriter writer, int parentId) {
        SparseArray<ChangeStore.FlagEntry> index = this.model.getFlagEntries();
        for (Integer id : this.favoriteStore.getChildren(parentId)) {
            int child = id;
            ChangeStore.FlagEntry entry = index.get(child);
            if (entry != null) {
                if (this.favoriteStore.isFolder(entry.id)) {
                    BookmarkLink link = new BookmarkLink();
                    initItem(link, entry, true);
                    if ((entry.flags & 4) != 0) {
                        link.title = this.favoriteStore.getUuid(entry.id);
                    }
                    if ((entry.flags & 2) != 0) {
                        link.url = getTitle(this.favoriteStore.getNextSibling(entry.id));
                    }
                    writer.writeItem(link);
                } else if (this.favoriteStore.isSyncable(entry.id)) {
                    BookmarkEntry2 bookmark = new BookmarkEntry2();
                    initItem(bookmark, entry, false);
                    if ((entry.flags & 1) != 0) {
                        bookmark.parentUuid = getTitle(this.favoriteStore.getParentId(entry.id));
                    }
                    if ((entry.flags & 2) != 0) {
                        bookmark.title = getTitle(this.favoriteStore.getNextSibling(entry.id));
                    }
                    if ((entry.flags & 4) != 0) {
                        bookmark.url = this.favoriteStore.getUuid(entry.id);
                    }
                    if ((entry.flags & 8) != 0) {
                        bookmark.remoteParentUuid = this.favoriteStore.getUrl(entry.id);
                    }
                    if ((entry.flags & 16) != 0) {
                        bookmark.notes = this.favoriteStore.getDefaultValue(entry.id);
                    }
                    writer.writeItem(bookmark);
                }
            }
            if (this.favoriteStore.isFolder(child)) {
                addChildren(writer, child);
            }
        }
    }

    @Override
    protected void writeItems(ChangeWriter writer) {
        // The base writes nothing, so flagged entries go out in tree order, followed by the named
        // entries from addAllItems.
        super.writeItems(writer);
        addChildren(writer, this.favoriteStore.getNullId());
        addAllItems(writer);
    }

    private boolean isRemoteItem(Change item) {
        // 2 is the folder type from toItemType, so such changes are BookmarkLink instances.
        return item.dataType == 2;
    }

    /**
     * Creates a record only for a uuid with no local id. A folder is added with its title or an
     * empty string. A bookmark needs a non-empty remoteParentUuid, else fail is called, and is
     * added with -1 as parent and index. The new id then receives the remote uuid.
     */
    private void pushItem(Change item) throws InvalidDataException {
        int id = findIdByUuid(item.name);
        if (id < 0) {
            checkModify(id, item);
            if (isRemoteItem(item)) {
                String title;
                BookmarkLink bl = (BookmarkLink) item;
                if (bl.title != null) {
                    title = bl.title;
                } else {
                    title = "";
                }
                id = this.favoriteStore.addItem(-1, title);
            } else {
                BookmarkEntry2 ee = (BookmarkEntry2) item;
                String url = "";
                if (ee.url != null) {
                    url = ee.url;
                }
                if (TextUtils.isEmpty(ee.remoteParentUuid)) {
                    fail(String.format(Locale.US, "New favorite %s (%s) without url", new Object[]{item.name, url}));
                }
                id = this.favoriteStore.addItemDetailed(-1, -1, url, ee.remoteParentUuid);
            }
            this.favoriteStore.setUuid(id, item.name);
        }
    }

    /**
     * An empty or null uuid returns -1 without failing; only a non-empty uuid missing locally
     * triggers fail.
     */
    private int findItemIndex(String uuid) throws InvalidDataException {
        int index = findIdByUuid(uuid);
        if (!TextUtils.isEmpty(uuid) && index < 0) {
            fail(String.format(Locale.US, "A remote uuid %s not found in client", new Object[]{uuid}));
        }
        return index;
    }

    @Override
    protected void beforeApply() {
        // Both item types are activated, unlike the base, which activates only getType().
        this.manager.activate(1);
        this.manager.activate(2);
    }

    @Override
    protected void afterSync() {
        this.manager.registerSink(1, this.changes);
        this.manager.registerSink(2, this.changes);
    }

    @Override
    protected void applyChanges() throws InvalidDataException {
        int folderId;
        // The batch is opened before anything changes and is closed in finally, so a failure still
        // ends it.
        FavoriteManager.getInstance().beginBatch();
        this.favoriteStore.load();
        // Folders are only unlocked again if locking them was reached
        boolean foldersExpanded = false;
        try {
            super.applyChanges();
            // First pass: make sure every referenced item exists before any move refers to it.
            for (Change item : this.changes.items) {
                if (!isSkipped(item)) {
                    pushItem(item);
                }
            }
            // Pinned root folders are locked for the second pass; the flag lets finally unlock
            // only if this was reached.
            setFoldersExpanded(true);
            foldersExpanded = true;
            for (Change item2 : this.changes.items) {
                if (!isSkipped(item2)) {
                    folderId = findIdByUuid(item2.name);
                    if (isRemoteItem(item2)) {
                        BookmarkLink bl = (BookmarkLink) item2;
                        if (bl.title != null) {
                            this.favoriteStore.updateItem(folderId, bl.title, null, null);
                        }
                        if (bl.url != null) {
                            // A folder's url carries its parent uuid; the move is allowed only to
                            // the root (-1) or to a folder whose parent is -1, so a target 12
                            // whose parent is 4 fails.
                            int parent = findItemIndex(bl.url);
                            if (!(parent == -1 || this.favoriteStore.getParentId(parent) == -1)) {
                                fail(String.format(Locale.US, "The folder %s try to move to another folder %s", new Object[]{bl.name, bl.url}));
                                continue;
                            }
                            this.favoriteStore.move(folderId, -1, parent);
                        }
                    } else {
                        BookmarkEntry2 ee = (BookmarkEntry2) item2;
                        // Fields are written only if at least one of url, remoteParentUuid or
                        // notes is present.
                        if (!(ee.url == null && ee.remoteParentUuid == null && ee.notes == null)) {
                            this.favoriteStore.updateItem(folderId, ee.url, ee.remoteParentUuid, ee.notes);
                        }
                        if (ee.pinned) {
                            this.favoriteStore.setDirty(folderId);
                        }
                        // parentUuid names the target folder and title the item to place before;
                        // that item must already sit in the target folder, e.g. before-item 9 with
                        // parent 4 while the target is 6 fails.
                        if (!(ee.title == null && ee.parentUuid == null)) {
                            int targetFolderIndex = findItemIndex(ee.parentUuid);
                            int beforeIndex = findItemIndex(ee.title);
                            if (beforeIndex >= 0 && this.favoriteStore.getParentId(beforeIndex) != targetFolderIndex) {
                                fail(String.format(Locale.US, "%s is not parent of %s when move %s", new Object[]{ee.parentUuid, ee.title, ee.name}));
                            }
                            this.favoriteStore.move(folderId, targetFolderIndex, beforeIndex);
                        }
                    }
                }
            }
            // Deletes the items skipped above, then clears the model, which now matches the store.
            removeStale();
            this.model.clear();
        } finally {
            // The save, the empty pushed-folder cleanup, the batch end and the completion event
            // run even if a pass failed.
            if (foldersExpanded) {
                setFoldersExpanded(false);
            }
            this.favoriteStore.save();
            FavoriteManager.getInstance().removeEmptyPushedFolders();
            FavoriteManager.getInstance().endBatch();
            EventDispatcher.post(new SyncCompletedEvent());
        }
    }

    /**
     * The same predicate removeStale uses, so items skipped in both passes are the ones deleted.
     */
    private boolean isSkipped(Change item) {
        return isNormal(item);
    }

    @Override
    protected void applyState(boolean clearAll) {
        FavoriteManager.getInstance().beginBatch();
        setFoldersExpanded(true);
        // clearAll removes only the root's syncable children; otherwise unlocked non-folders go
        // first, then a fresh id list finds folders left empty. An outer folder whose only child
        // was an empty folder is checked before that child is removed, so it stays.
        if (clearAll) {
            for (Integer id : this.favoriteStore.getRootChildren()) {
                this.favoriteStore.remove(id.intValue());
            }
        } else {
            for (int id : this.favoriteStore.getAllIds()) {
                if (!(this.favoriteStore.isFolder(id) || this.favoriteStore.isLocked(id))) {
                    this.favoriteStore.remove(id);
                }
            }
            for (int id : this.favoriteStore.getAllIds()) {
                if (this.favoriteStore.isFolder(id) && this.favoriteStore.getChildren(id).isEmpty()) {
                    this.favoriteStore.remove(id);
                }
            }
        }
        setFoldersExpanded(false);
        FavoriteManager.getInstance().endBatch();
        // The completion event is posted only when this runs outside a remote apply.
        if (!this.applyingRemote) {
            EventDispatcher.post(new SyncCompletedEvent());
        }
    }

    /**
     * Counts the root's children with isRecentlyClicked and locks or unlocks each pinned one as a
     * FavoriteFolder; callers pair true with false.
     */
    private static void setFoldersExpanded(boolean expanded) {
        FavoriteFolder rootFolder = FavoriteManager.getInstance().getRootFolder();
        int count = rootFolder.isRecentlyClicked();
        for (int i = 0; i < count; i++) {
            BaseGridItem item = rootFolder.getChild(i);
            if (item.isPinned()) {
                FavoriteFolder folder = (FavoriteFolder) item;
                if (expanded) {
                    folder.lock();
                } else {
                    folder.unlock();
                }
            }
        }
    }

    @Override
    public String describe(String id) {
        // Maps a uuid to its local id, then reads getUuid; an empty uuid gives id -1.
        return this.favoriteStore.getUuid(findIdByUuid(id));
    }

    private int toItemType(boolean isFolder) {
        return isFolder ? 2 : 1;
    }

    @Override
    protected int getType() {
        return 1;
    }

    @Override
    protected boolean shouldRemove() {
        return true;
    }

    @Override
    public int getSyncFlags() {
        return 3;
    }
}
