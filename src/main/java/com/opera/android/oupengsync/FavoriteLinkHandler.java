/*
 * Synchronizes favorites held in the Bream VM and FavoriteManager with remote link data through
 * GenericLinkHandler. buildRequest walks the favorite tree, emits a FavoriteData or
 * FavoriteFolderData record for each recorded modification, and then adds deletions.
 * applyRemoteChanges creates unknown items, applies titles, urls and moves, then applies
 * additions, all inside nested FavoriteManager and VM batches. Pinned root containers are locked
 * while items are moved or cleared and unlocked afterwards. Type 1 marks favorites and type 2
 * marks folders, on both the channels and the records.
 */
package com.opera.android.oupengsync;

import android.text.TextUtils;
import android.util.SparseArray;

import com.opera.android.EventDispatcher;
import com.opera.android.favorites.Favorite;
import com.opera.android.favorites.FavoriteContainer;
import com.opera.android.favorites.FavoriteManager;
import com.opera.android.favorites.FavoritesChangedEvent;

import java.util.List;
import java.util.Locale;

class FavoriteLinkHandler extends GenericLinkHandler {
    private final FavoriteLinkHandler$FavoriteLocalDataListener localDataListener3 =
            new FavoriteLinkHandler$FavoriteLocalDataListener(this);

    /**
     * Package-visible so the listener can query the delegate directly.
     */
    final FavoriteLinkHandler$FavoriteLocalDelegate localDelegate3 =
            new FavoriteLinkHandler$FavoriteLocalDelegate();

    @Override
    protected int getHandlerType() {
        return 1;
    }

    @Override
    public String getDisplayName(String name) {
        // The lookup result goes straight into the title call, including a negative miss.
        final int index = findItemIndex(name);
        return localDelegate3.getFavoriteTitle(index);
    }

    @Override
    protected GenericLinkHandler.LocalDelegate createLocalDelegate() {
        return localDelegate3;
    }

    /**
     * Type tag 2 for folders and 1 for favorites; isFolder reads 2 back from incoming data.
     */
    int getModificationFlag(boolean folder) {
        return folder ? 2 : 1;
    }

    /**
     * Favorite records also carry the item's protected state, sent as isOpenInSpeedDial.
     */
    private void applyModification(LinkData link, LinkLocalState.Modification local, boolean folder) {
        fillLinkData(link, local);
        link.handlerType = getModificationFlag(folder);
        if (!folder) {
            FavoriteData favorite = (FavoriteData) link;
            favorite.isOpenInSpeedDial = localDelegate3.isItemProtected(local.index);
        }
    }

    /**
     * Depth-first walk from folderIndex that emits one record per modified child and descends into
     * every folder. Flag bits: 1 sends the current parent's name as folderUuid, 2 sends the next
     * visible sibling's name as parentUuid, 4 title, 8 url, 0x10 nickname. Folders honor only bits
     * 2 and 4. Example: flags 6 on a favorite fill title and parentUuid.
     */
    private void addModifiedItems(LinkRequestBuilder out, int folderIndex) {
        SparseArray<LinkLocalState.Modification> changes = localState.getModifications();

        for (int childIndex : localDelegate3.getChildIds(folderIndex)) {
            LinkLocalState.Modification local = changes.get(childIndex);
            if (local != null) {
                if (localDelegate3.isFolder(local.index)) {
                    FavoriteFolderData link = new FavoriteFolderData();
                    applyModification(link, local, true);

                    if ((local.flags & 4) != 0)
                        link.title = localDelegate3.getFavoriteTitle(local.index);
                    if ((local.flags & 2) != 0) {
                        final int nextLocalId = localDelegate3.findNextSibling(local.index);
                        link.parentUuid = getItemName(nextLocalId);
                    }
                    out.addData(link);
                } else {
                    FavoriteData link = new FavoriteData();
                    applyModification(link, local, false);
                    if ((local.flags & 1) != 0) {
                        final int parentLocalId = localDelegate3.getParentId(local.index);
                        link.folderUuid = getItemName(parentLocalId);
                    }
                    if ((local.flags & 2) != 0) {
                        final int nextLocalId = localDelegate3.findNextSibling(local.index);
                        link.parentUuid = getItemName(nextLocalId);
                    }
                    if ((local.flags & 4) != 0)
                        link.title = localDelegate3.getFavoriteTitle(local.index);
                    if ((local.flags & 8) != 0)
                        link.url = localDelegate3.getFavoriteUrl(local.index);
                    if ((local.flags & 0x10) != 0)
                        link.nickname = localDelegate3.getFavoriteNickname(local.index);
                    out.addData(link);
                }
            }

            // The recursion runs after the child's own record, so each folder precedes its
            // contents.
            if (localDelegate3.isFolder(childIndex))
                addModifiedItems(out, childIndex);
        }
    }

    private boolean isFolder(LinkData data) {
        return data.handlerType == 2;
    }

    /**
     * Creates only items with no local match. Both kinds are placed at root (-1); a non-null
     * parent uuid is applied later by the move in the second pass.
     */
    private void applyRemoteItem(LinkData data) throws OutOfSyncException {
        final int id = findItemIndex(data.name);

        if (id < 0) {
            warnUnknownModify(id, data);

            int localId;

            if (isFolder(data)) {
                FavoriteFolderData link = (FavoriteFolderData) data;

                final String title = link.title != null ? link.title : "";
                localId = localDelegate3.addFavoriteFolder(-1, title);
            } else {
                FavoriteData link = (FavoriteData) data;
                final String title = link.title != null ? link.title : "";

                // A new favorite with an empty or null url goes to throwOutOfSync.
                if (TextUtils.isEmpty(link.url))
                    throwOutOfSync(String.format(Locale.US, "New favorite %s (%s) without url",
                            data.name, title));

                localId = localDelegate3.addFavorite(-1, -1, title, link.url);
            }

            // Writes the remote name onto the new item as its key after creation; the display
            // title was already passed to addFavorite.
            localDelegate3.setFavoriteKey(localId, data.name);
        }
    }

    /**
     * Maps a remote uuid to a local id. An empty or null uuid is not reported, while a non-empty
     * uuid with no local match goes to throwOutOfSync.
     */
    private int findLocalId(String uuid) throws OutOfSyncException {
        final int localId = findItemIndex(uuid);
        if (!TextUtils.isEmpty(uuid) && localId < 0)
            throwOutOfSync(
                    String.format(Locale.US, "A remote uuid %s not found in client", uuid));
        return localId;
    }

    /**
     * Walks the root's direct children, with the loop bound taken from notifyVisualStateChanged's
     * return value. Every pinned child is cast to FavoriteContainer and locked when the argument
     * is true, unlocked when it is false.
     */
    private static void setContainersExpanded(boolean lockAsExpand) {
        final FavoriteManager _fm = FavoriteManager.getInstance();
        final FavoriteContainer _root = _fm.getRoot();

        final int count = _root.notifyVisualStateChanged();
        for (int i = 0; i < count; ++i) {
            Favorite f = _root.getFavorite(i);
            if (f.isPinned()) {
                FavoriteContainer fc = (FavoriteContainer) f;
                if (lockAsExpand)
                    fc.lock();
                else
                    fc.unlock();
            }
        }
    }

    @Override
    protected void buildRequest(LinkRequestBuilder out) {
        // The order is fixed: base fields first, then modified items in tree order, then
        // deletions.
        super.buildRequest(out);
        addModifiedItems(out, localDelegate3.getRootId());
        addDeletions(out);
    }

    /**
     * Runs inside a FavoriteManager batch with pinned containers locked. When partial, every
     * top-level item is removed. Otherwise unprotected non-folders go first, then folders left
     * empty, protected ones included. The event is posted only outside a remote apply;
     * applyRemoteChanges posts its own event in its finally block.
     */
    @Override
    protected void clearLocalItems(boolean partial) {
        final FavoriteManager fm = FavoriteManager.getInstance();
        fm.beginBatch();
        setContainersExpanded(true);

        if (partial) {
            // remove every top-level item
            final List<Integer> rootChildren = localDelegate3.getRootDescendants();
            for (int index : rootChildren)
                localDelegate3.removeItem(index);
        } else {
            // clear un-protected (fav not in speed dial)
            for (int item : localDelegate3.getItemIndices()) {
                if (!localDelegate3.isFolder(item) &&
                        !localDelegate3.isItemProtected(item))
                    localDelegate3.removeItem(item);
            }
            // clear empty folder (includes protected)
            for (int item : localDelegate3.getItemIndices()) {
                if (localDelegate3.isFolder(item) &&
                        localDelegate3.getChildIds(item).length == 0)
                    localDelegate3.removeItem(item);
            }
        }

        setContainersExpanded(false);
        fm.endBatch();

        if (!applyingRemote)
            EventDispatcher.post(new FavoritesChangedEvent());
    }

    @Override
    protected boolean shouldSendReset() {
        return true;
    }

    @Override
    protected void beginSync() {
        // Opens both channels, 1 and 2, matching the type tags on outgoing records.
        delegate.startSync(1);
        delegate.startSync(2);
    }

    @Override
    protected void sendSyncRequest() {
        delegate.sendRequest(1, responseHandler);
        delegate.sendRequest(2, responseHandler);
    }

    @Override
    protected void applyRemoteChanges() throws OutOfSyncException {
        boolean containersLocked = false;
        final FavoriteManager fm = FavoriteManager.getInstance();
        fm.beginBatch();
        localDelegate3.beginBatch();
        try {
            super.applyRemoteChanges();

            for (LinkData remote : (List<LinkData>) responseHandler.items) {
                if (!isAddition(remote))
                    applyRemoteItem(remote);
            }

            // Locking comes after creation and before the update pass, so every move runs with
            // pinned containers locked.
            setContainersExpanded(true);
            containersLocked = true;

            for (LinkData remote : (List<LinkData>) responseHandler.items) {
                if (!isAddition(remote)) {
                    final int id = findItemIndex(remote.name);
                    assert id >= 0;
                    if (isFolder(remote)) {
                        FavoriteFolderData folder = (FavoriteFolderData) remote;

                        if (folder.title != null)
                            localDelegate3.updateFavorite(id, folder.title, null, null);

                        if (folder.parentUuid != null) {
                            int dstParentId = findLocalId(folder.parentUuid);
                            // A folder may move only to root or to a folder directly under root; a
                            // deeper target is reported and the item skipped.
                            if (dstParentId != -1 &&
                                    localDelegate3.getParentId(dstParentId) != -1) {
                                throwOutOfSync(
                                        String.format(Locale.US,
                                                "The folder %s try to move to another folder %s",
                                                remote.name, folder.parentUuid));
                                continue;
                            }
                            localDelegate3.moveFavorite(id, -1, dstParentId);
                        }
                    } else {
                        FavoriteData favorite = (FavoriteData) remote;

                        if (favorite.title != null || favorite.url != null ||
                                favorite.nickname != null)
                            localDelegate3.updateFavorite(id, favorite.title, favorite.url,
                                    favorite.nickname);

                        // Either uuid triggers a move. A null or empty one resolves through
                        // findLocalId without a report.
                        if (favorite.parentUuid != null || favorite.folderUuid != null) {
                            int srcId = findLocalId(favorite.folderUuid);
                            int dstParentId = findLocalId(favorite.parentUuid);
                            // A negative destination skips the check. Example: srcId 4 with a
                            // destination whose parent is 4 passes, while a destination whose
                            // parent is 5 is reported.
                            if (dstParentId >= 0 && localDelegate3.getParentId(dstParentId) != srcId) {
                                throwOutOfSync(String.format(Locale.US,
                                        "%s is not parent of %s when move %s",
                                        favorite.folderUuid, favorite.parentUuid, favorite.name));
                            }
                            localDelegate3.moveFavorite(id, srcId, dstParentId);
                        }
                    }
                }
            }

            // Additions are applied last, after existing items have been updated and moved.
            applyRemoteAdds();

            // Reached only when every earlier pass succeeds, so a failed apply keeps the recorded
            // local modifications.
            localState.clear();
        } finally {
            if (containersLocked)
                setContainersExpanded(false);

            localDelegate3.endBatch();
            fm.endBatch();

            EventDispatcher.post(new FavoritesChangedEvent());
        }
    }

    @Override
    public int getForcedFlags() {
        return 3;
    }

    FavoriteLinkHandler(LinkHandlerDelegate delegate) {
        super(delegate);
        // Registers the listener with the favorite manager so that local edits are recorded from
        // construction on.
        FavoriteManager.getInstance().setLinkLocalListener(localDataListener3);
    }
}
