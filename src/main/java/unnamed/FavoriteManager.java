/*
 * Keeps an in-memory tree of favorites (a root folder whose children are items or folders) in step
 * with records held by RecordFacade, and merges favorites pushed through FavoritesManager into
 * that tree. Changes are requested from RecordFacade through calls such as setTriple and
 * removeById. NativeEventHandler receives the resulting record events and updates the tree, the
 * title index, registered listeners and the event bus. Pushed entries are matched to local records
 * by push id and tracked in idByPushId, titlesByPushId, deletedPushIds and a saved order; the last
 * two are persisted in files under pushedFavoritesDir. init must run before pushed entries are
 * merged, since it sets that directory, registers the handler and callback, and loads the deleted
 * ids.
 */
package unnamed;

import com.opera.android.favorites.FavoritesChangedEvent;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.opera.android.EventDispatcher;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.Check;
import com.opera.android.utilities.DisplayUtil;
import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.Index;
import com.opera.android.utilities.SystemUtil;
import com.opera.base.PathUtils;
import com.tencent.mtt.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton reached through getInstance; init registers it as the FavoritesManager callback, so
 * onEntriesLoaded receives pushed entries only after init.
 */
public class FavoriteManager implements FavoritesManager.Callback {
    /**
     * Created lazily by getInstance and never replaced afterwards.
     */
    private static FavoriteManager instance;
    private NativeEventHandler eventHandler;
    /**
     * Nesting depth of beginBatch/endBatch; sync callbacks fire only when it moves from 0 to 1 and
     * from 1 back to 0.
     */
    private int batchDepth;
    /**
     * Pixel size read from resources in updateSizes; stays 0 until init has run.
     */
    private int thumbnailSize;
    private String savedPagesPath;
    private DownloadProgressListener listener;
    /**
     * Set only in init; the order file and the deleted-ids file live here, so every method
     * touching them depends on init having run.
     */
    private String pushedFavoritesDir;
    /**
     * Push id to local record id, rebuilt by collectPushIds and extended by onRecordAdded; a push
     * id missing from it makes isLocal return true.
     */
    protected final Map<Integer, Integer> idByPushId = new HashMap<>();
    /**
     * Guarded by synchronizing on the map itself; values are record titles stored through
     * putSavedTitle and later compared by isTitleChanged.
     */
    protected final Map<Integer, String> titlesByPushId = new HashMap<>();
    private final List<FavoriteListener> listeners = new ArrayList<>();
    private final List<SyncCallback> syncCallbacks = new ArrayList<>();
    /**
     * Drained once at the end of init by addPendingFavorites.
     */
    private final List<PendingFavorite> pendingFavorites = new LinkedList<>();
    /**
     * Snapshot of push ids found on root items and on the direct children of root folders, rebuilt
     * by collectLocalPushIds.
     */
    private final List<Integer> localPushIds = new ArrayList<>();
    /**
     * Last order produced by buildOrder, mirrored in the order file and compared against a fresh
     * build by orderChanged.
     */
    private List<Integer> savedOrder = new ArrayList<>();
    /**
     * Push ids whose local entries the user removed, guarded by its own lock and persisted so
     * onEntriesLoaded skips them instead of re-adding them.
     */
    private final List<Integer> deletedPushIds = new ArrayList<>();
    protected final FavoriteFolder rootFolder;
    /**
     * Title index of tree items; the event handler adds and removes entries as records change.
     */
    private final Index<BaseGridItem> index;

    /**
     * init and createRootFavorite cast rootFolder to FavoritesPager, so the root passed here must
     * be one; the no-arg constructor supplies it.
     */
    private FavoriteManager(RootFolder root) {
        rootFolder = root;
        index = new Index<>();
    }

    private FavoriteManager() {
        this(new FavoritesPager());
    }

    private void putSavedTitle(int pushId, String title) {
        synchronized (titlesByPushId) {
            titlesByPushId.put(pushId, title);
        }
    }

    void clearTitles() {
        synchronized (titlesByPushId) {
            titlesByPushId.clear();
        }
    }

    public void addListener(FavoriteListener favoriteListener) {
        listeners.add(favoriteListener);
    }

    public void setListener(DownloadProgressListener listener) {
        this.listener = listener;
    }

    /**
     * Order matters here: pushedFavoritesDir must be set before loadDeletedPushIds reads from it,
     * and the handler is registered with RecordFacade before any records are added by
     * addPendingFavorites.
     */
    public void init(Context context) {
        FavoriteAddItem addItem = ((FavoritesPager) rootFolder).getAddItem();
        addItem.setTitle(context.getString(R.string.favorite_plus_title));
        // The add item gets its title before it is indexed, so it is stored under the localized
        // string.
        getIndex().add(addItem.getTitle(), addItem);
        updateSizes(context.getResources());
        savedPagesPath = PathUtils.getDataDirectory(context) + File.separator + "saved_pages";
        File savedPages = new File(savedPagesPath);
        if (!savedPages.exists()) {
            savedPages.mkdirs();
        }
        eventHandler = new NativeEventHandler();
        RecordFacade.getInstance().setCallback(eventHandler);
        RecordFacade.getInstance().setChangeListener(DisplayUtil.getDensity());
        // Context.getDir creates the private directory when absent and returns it.
        pushedFavoritesDir = context.getDir("pushed_favorites", Context.MODE_PRIVATE).getAbsolutePath();
        // An existing callback is left in place; only a missing one is filled with this manager.
        if (FavoritesManager.getInstance().getCallback() == null) {
            FavoritesManager.getInstance().setCallback(this);
        }
        loadDeletedPushIds();
        addPendingFavorites();
    }

    /**
     * Adds each entry whose URL findByUrl does not match, then groups the added ids in the folder
     * titled by mini_migration_flag; everything runs inside one batch, so sync callbacks see a
     * single start and finish.
     */
    public void importMigrated(List<MiniMigrationHelper.UrlEntry> entries) {
        beginBatch();
        ArrayList<Integer> imported = new ArrayList<>(entries.size());
        for (MiniMigrationHelper.UrlEntry entry : entries) {
            // Duplicates are judged against the tree as it stands, so two entries with the same
            // URL in one list can both be added.
            if (findByUrl(entry.url) == null) {
                imported.add(addFavorite(entry.title, null, entry.url));
            }
        }
        int size = imported.size();
        String flag = SystemUtil.getContext().getResources().getString(R.string.mini_migration_flag);
        BaseGridItem migratedFolder = rootFolder.findFolderByTitle(flag);
        int folderId = migratedFolder != null ? migratedFolder.getId() : -1;
        // Two or more imports go into the flag folder, creating one when missing; a single import
        // is moved only if that folder already exists. Example: 3 new ids and no folder create the
        // folder, then move all three; 1 new id and no folder leaves it at root.
        if (size > 1) {
            if (folderId == -1) {
                // The root's getIntField value is passed to getKind, and the result plus the flag
                // title go to findRecord, whose return value is then used as the folder id.
                int position = RecordFacade.getInstance().getIntField(getRootFolder().getId());
                folderId = RecordFacade.getInstance().findRecord(RecordFacade.getInstance().getKind(position), flag);
            }
            // Walks the imported ids from last to first, passing -1 as the third setTriple
            // argument for each.
            for (int i = size - 1; i >= 0; i--) {
                RecordFacade.getInstance().setTriple(imported.get(i), folderId, -1);
            }
        } else if (size == 1 && folderId != -1) {
            RecordFacade.getInstance().setTriple(imported.get(0), folderId, -1);
        }
        endBatch();
    }

    /**
     * Sends both the favicon size and the thumbnail size to RecordFacade; only the thumbnail size
     * is kept here for getThumbnailSize.
     */
    private void updateSizes(Resources res) {
        thumbnailSize = res.getDimensionPixelSize(R.dimen.favorite_image_size);
        RecordFacade.getInstance().onPairChanged(res.getDimensionPixelSize(R.dimen.favicon_size), thumbnailSize);
    }

    public int getThumbnailSize() {
        return thumbnailSize;
    }

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized FavoriteManager getInstance() {
        if (instance == null) {
            instance = new FavoriteManager();
        }
        return instance;
    }

    public FavoriteFolder getRootFolder() {
        return rootFolder;
    }

    public Index<BaseGridItem> getIndex() {
        return index;
    }

    /**
     * isPinned items are cast to FavoriteFolder throughout, so the three cases are folder onto
     * folder (merge), item onto folder (insert), and anything onto an item (new folder holding
     * both).
     */
    public void moveFavorite(BaseGridItem src, BaseGridItem dst) {
        if (dst.isPinned()) {
            if (src.isPinned()) {
                FavoriteFolder dstFolder = (FavoriteFolder) dst;
                FavoriteFolder srcFolder = (FavoriteFolder) src;
                dstFolder.lock();
                // Each pass moves child 0, so the loop ends only once every move has taken the
                // child out of dstFolder before the count is checked again; dstFolder is locked
                // for the whole drain.
                while (dstFolder.isRecentlyClicked() > 0) {
                    moveIntoFolder(dstFolder.getChild(0), srcFolder);
                }
                dstFolder.unlock();
                String srcTitle = srcFolder.getTitle();
                String dstTitle = dstFolder.getTitle();
                // The merged folder keeps its own title unless it has none and the absorbed folder
                // has one.
                if (srcTitle.length() == 0 && dstTitle.length() > 0) {
                    srcFolder.setTitle(dstTitle);
                }
                deleteFavorite(dstFolder);
            } else {
                FavoriteFolder dstFolder = (FavoriteFolder) dst;
                // insertId starts as the getKind value of src; when that is dst itself, dst's own
                // getKind value is used instead, so dst is never placed relative to itself.
                int insertId = RecordFacade.getInstance().getKind(src.getId());
                if (insertId == dst.getId()) {
                    insertId = RecordFacade.getInstance().getKind(dst.getId());
                }
                int parentFolderId = src.getParentNode().getId();
                // src goes into dstFolder with -1 as the next id, then dst is placed in src's
                // former parent at the slot src occupied.
                insertFavorite(src, dstFolder, null);
                RecordFacade.getInstance().setTriple(dst.getId(), parentFolderId, insertId);
            }
        } else {
            // A new folder titled favorite_new_folder is found or made from src's getKind value;
            // dst is moved in before src.
            int addFolderId = RecordFacade.getInstance().findRecord(RecordFacade.getInstance().getKind(src.getId()),
                    SystemUtil.getContext().getResources().getString(R.string.favorite_new_folder));
            RecordFacade.getInstance().setTriple(dst.getId(), addFolderId, -1);
            RecordFacade.getInstance().setTriple(src.getId(), addFolderId, -1);
        }
    }

    /**
     * A folder with 0 children is removed; with exactly 1 its child is moved to root (folder -1)
     * using the folder's getKind value, then the folder is removed; 2 or more children, or an id
     * of -1, leave it unchanged.
     */
    public void removeEmptyFolder(FavoriteFolder srcFolder) {
        if (srcFolder.isRecentlyClicked() == 0 && srcFolder.getId() != -1) {
            RecordFacade.getInstance().removeById(srcFolder.getId());
        } else if (srcFolder.isRecentlyClicked() == 1 && srcFolder.getId() != -1) {
            BaseGridItem src = srcFolder.getChild(0);
            RecordFacade.getInstance().setTriple(src.getId(), -1, RecordFacade.getInstance().getKind(srcFolder.getId()));
            RecordFacade.getInstance().removeById(srcFolder.getId());
        }
    }

    /**
     * The third setTriple argument comes from the target folder's getIntField value.
     */
    public void moveIntoFolder(BaseGridItem dstFavorite, FavoriteFolder dstFolder) {
        int next = RecordFacade.getInstance().getIntField(dstFolder.getId());
        RecordFacade.getInstance().setTriple(dstFavorite.getId(), dstFolder.getId(), next);
    }

    /**
     * url wins unless TextUtils.isEmpty reports it null or empty, then fallbackUrl is used; the
     * new record's id from FavoriteStore is returned.
     */
    public int addFavorite(String title, String fallbackUrl, String url) {
        int position = RecordFacade.getInstance().getIntField(getRootFolder().getId());
        return FavoriteStore.getInstance().addItem(-1, position, title, !TextUtils.isEmpty(url) ? url : fallbackUrl);
    }

    private void addPendingFavorites() {
        for (PendingFavorite pf : pendingFavorites) {
            addFavorite(pf.title, pf.fallbackUrl, pf.url);
        }
        // Cleared after the loop, so each pending entry is added at most once.
        pendingFavorites.clear();
    }

    /**
     * The record's path decides the item type; the navigation check runs before the action check,
     * so a URL passing both becomes a navigation item.
     */
    private BaseGridItem createFavorite(int id) {
        String url = getFavoriteUrl(id);
        if (NavigationUrlFilter.isNavigationUrl(url)) {
            return NavigationUrlFilter.getUrlById(id);
        }
        if (ActionItem.isActionUrl(url)) {
            return ActionItem.create(url, id);
        }
        return new SingleFavoriteItem(id);
    }

    private String getFavoriteUrl(int id) {
        return RecordFacade.getInstance().getPath(id);
    }

    /**
     * A null nextItem becomes -1 in the setTriple call.
     */
    public void insertFavorite(BaseGridItem item, FavoriteFolder dstFolder, BaseGridItem nextItem) {
        int nextId = nextItem != null ? nextItem.getId() : -1;
        RecordFacade.getInstance().setTriple(item.getId(), dstFolder.getId(), nextId);
    }

    /**
     * Posts a JsonEvent listing the removed URL, or for a folder every URL collected recursively,
     * then records push ids and removes the record; a JSONException skips only the event, and
     * deletion still proceeds.
     */
    void deleteFavorite(BaseGridItem item) {
        try {
            JSONObject jsonObject = new JSONObject();
            if (item.isPinned()) {
                JSONArray urls = new JSONArray();
                collectUrls((FavoriteFolder) item, urls);
                jsonObject.put(SpeedDialFarmController.JsonKey.URLS.toString(), urls);
            } else {
                jsonObject.put(SpeedDialFarmController.JsonKey.URL.toString(), item.getUrl());
            }
            EventDispatcher.post(new JsonEvent(jsonObject));
        } catch (JSONException e) {
        }
        // Runs before removeById, while the item and its children are still in the tree for
        // markDeleted to read.
        markDeleted(item);
        RecordFacade.getInstance().removeById(item.getId());
    }

    /**
     * The filter always returns false, so findFirst walks the whole tree and only collects
     * matches; deleting afterwards keeps the tree from changing during the walk.
     */
    public void removeMatching(final String url) {
        final List<BaseGridItem> toRemoveList = new LinkedList<>();
        findFirst(new FavoriteFilter() {
            @Override
            public boolean accept(BaseGridItem favorite) {
                if (favorite.matchesUrl(url)) {
                    toRemoveList.add(favorite);
                }
                return false;
            }
        }, getRootFolder());
        for (BaseGridItem favorite : toRemoveList) {
            deleteFavorite(favorite);
        }
    }

    public BaseGridItem findFavorite(final String url, final boolean verbatim) {
        return findFirst(new FavoriteFilter() {
            @Override
            public boolean accept(BaseGridItem favorite) {
                return favorite.matchesUrlOrAlias(url, verbatim);
            }
        }, getRootFolder());
    }

    public BaseGridItem findByUrl(String url) {
        return findFavorite(url, false);
    }

    /**
     * Matching uses matchesHost with the given name.
     */
    public BaseGridItem findByTitle(final String name) {
        return findFirst(new FavoriteFilter() {
            @Override
            public boolean accept(BaseGridItem favorite) {
                return favorite.matchesHost(name);
            }
        }, getRootFolder());
    }

    /**
     * Depth-first search in child-index order; folders are searched into but never passed to the
     * filter themselves, and the first accepted item, or null, is returned.
     */
    private BaseGridItem findFirst(FavoriteFilter filter, FavoriteFolder folder) {
        int size = folder.isRecentlyClicked();
        for (int i = 0; i < size; i++) {
            BaseGridItem found = null;
            BaseGridItem favorite = folder.getChild(i);
            if (favorite.isPinned()) {
                found = findFirst(filter, (FavoriteFolder) favorite);
            } else if (filter.accept(favorite)) {
                found = favorite;
            }
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public void addCallback(SyncCallback callback) {
        syncCallbacks.add(callback);
    }

    public void removeCallback(SyncCallback callback) {
        syncCallbacks.remove(callback);
    }

    /**
     * Example: begin, begin, end, end fires onBatchStarted on the first call and onBatchFinished
     * on the last, nothing in between.
     */
    public void beginBatch() {
        if (++batchDepth == 1) {
            for (SyncCallback callback : syncCallbacks) {
                callback.onBatchStarted();
            }
        }
    }

    public void endBatch() {
        if (--batchDepth == 0) {
            for (SyncCallback callback : syncCallbacks) {
                callback.onBatchFinished();
            }
        }
    }

    /**
     * Null bytes return -1 without touching records; otherwise the result of updateBlob under
     * parent -1 is returned.
     */
    public int addFavoriteWithThumbnail(String url, String title, byte[] bytes) {
        if (bytes == null) {
            return -1;
        }
        int position = RecordFacade.getInstance().getIntField(getRootFolder().getId());
        return RecordFacade.getInstance().updateBlob(-1, position, 0, url, title, "", bytes);
    }

    /**
     * Null bytes make this a no-op.
     */
    public void updateThumbnail(int favoriteId, String url, byte[] bytes) {
        if (bytes == null) {
            return;
        }
        saveImage(favoriteId, url, RecordFacade.getInstance().getTitle(favoriteId), bytes);
    }

    public boolean isPushedDeleted(int id) {
        synchronized (deletedPushIds) {
            return deletedPushIds.contains(id);
        }
    }

    /**
     * True when no title is stored for the push id or the stored one differs. Example: nothing
     * stored for 7 gives true; "a" stored and "a" passed gives false. newTitle must not be null,
     * because equals is called on it.
     */
    public boolean isTitleChanged(int id, String newTitle) {
        synchronized (titlesByPushId) {
            return !titlesByPushId.containsKey(id) || !newTitle.equals(titlesByPushId.get(id));
        }
    }

    /**
     * Merges pushed entries into the local tree. Deleted pushed entries are dropped first, then
     * each entry is added, updated or repositioned against a running prev anchor, and folders are
     * handled child by child. Returns true after every pass.
     */
    @Override
    public boolean onEntriesLoaded(List<FavoriteEntry> entries) {
        log("FavoriteManager.onPushedFavoritesArrived() called!");
        EventDispatcher.post(new FavoritesChangedEvent());
        // The changed flag is sticky: once a comparison finds the order differs from savedOrder it
        // is stored in settings and later calls skip the comparison.
        boolean orderChanged = SettingsManager.getInstance().isPushedOrderChanged();
        log("order changed read from setting... " + orderChanged);
        if (!orderChanged) {
            orderChanged = orderChanged();
            if (orderChanged) {
                SettingsManager.getInstance().setPushedOrderChanged(true);
            }
        }
        log("order changed = " + orderChanged);
        // Snapshots are taken, records whose push ids FavoritesManager no longer holds are
        // removed, then snapshots are rebuilt so the maps reflect the removals.
        refreshSnapshots();
        removeDeletedPushed();
        refreshSnapshots();
        boolean allLocalPushedDeleted = localPushIds.isEmpty();
        log("allLocalPushedDeleted = " + allLocalPushedDeleted);
        // When set, existing pushed entries keep their places and new ones are appended
        boolean reorder = allLocalPushedDeleted || orderChanged;
        int size = entries.size();
        log("pushed size in this time = " + size);
        int prev;
        if (reorder) {
            log("pushed relative order changed!!!");
            if (allLocalPushedDeleted) {
                prev = -1;
            } else {
                prev = getLastInFolder(-1);
            }
        } else {
            log("pushed relative order NOT changed!!!");
            int startIndex = 0;
            // Skips leading entries whose push id has no local record; the first already-known
            // entry's getKind value becomes the anchor, and if every entry is new, root's getFlags
            // value is used.
            while (startIndex < size && isLocal(entries.get(startIndex).id)) {
                ++startIndex;
            }
            if (startIndex == size) {
                prev = getFirstInFolder(-1);
            } else {
                prev = getPreviousOf(idByPushId.get(entries.get(startIndex).id));
            }
        }
        for (FavoriteEntry entry : entries) {
            log("prev = " + prev + " ,title = " + getTitle(prev));
            if (!entry.isFolder()) {
                FavoriteItem favorite = (FavoriteItem) entry;
                if (isLocal(favorite.id)) {
                    // New pushed items are skipped when the user deleted them before or no
                    // thumbnail is available; otherwise they are inserted at root after prev and
                    // become the new anchor.
                    if (isPushedDeleted(favorite.id)) {
                        continue;
                    }
                    log("new pushed, pushed id = " + favorite.id + ", title = " + favorite.title);
                    byte[] thumbs = getThumbnail(favorite.id);
                    log("new pushed favorite's thumbs is not null? " + (thumbs != null));
                    if (thumbs == null) {
                        continue;
                    }
                    prev = addPushedFavorite(-1, prev, favorite, thumbs);
                } else {
                    log("already existed, pushed id = " + favorite.id + ", title = " + favorite.title);
                    int id = idByPushId.get(favorite.id);
                    if (isChangedFavorite(id, favorite.id, favorite.title, favorite.thumbUrl)) {
                        log("title or thumb updated...");
                        // The thumbnail is fetched only when the stored title for the push id
                        // differs from thumbUrl; otherwise null goes to saveImage.
                        byte[] thumbnail = isTitleChanged(favorite.id, favorite.thumbUrl) ? getThumbnail(favorite.id) : null;
                        saveImage(id, favorite.title, favorite.thumbUrl, thumbnail);
                    }
                    if (reorder) {
                        continue;
                    }
                    setPosition(id, -1, prev);
                    prev = id;
                }
            } else {
                FavoriteFolder2 folder = (FavoriteFolder2) entry;
                log("folderPushId = " + folder.id + ", folderName = " + folder.title);
                // Pushed folders with no children create and move nothing.
                if (folder.getChildCount() == 0) {
                    log("no need further process as folder.size() == 0!!!");
                    continue;
                }
                int id;
                if (isLocal(folder.id)) {
                    // A new folder record is created only when more than one child would land in
                    // it; otherwise id stays -1 and its children are handled as root items.
                    if (hasNewChildren(folder, reorder)) {
                        log("new folder...");
                        id = addPushedFolder(prev, folder);
                        if (reorder) {
                            prev = id;
                        }
                    } else {
                        id = -1;
                    }
                } else {
                    log("already existed folder...");
                    id = idByPushId.get(folder.id);
                    if (!reorder) {
                        setPosition(id, -1, prev);
                    }
                }
                log("folderId = " + id);
                int prevInFolder;
                if (reorder) {
                    // In reorder mode children append after the folder's current last entry;
                    // otherwise the chain inside the folder starts from -1.
                    prevInFolder = getLastInFolder(id);
                } else {
                    prevInFolder = -1;
                }
                int last = prev;
                Iterator<FavoriteItem> iterator = folder.getChildren().iterator();
                while (iterator.hasNext()) {
                    FavoriteItem child = iterator.next();
                    log("prevInFolder = " + prevInFolder + ", title = " + getTitle(prevInFolder));
                    int placed;
                    // placed holds the record id set for this child, or 0 when nothing was placed.
                    if (isLocal(child.id)) {
                        if (isPushedDeleted(child.id)) {
                            placed = 0;
                        } else {
                            log("new pushed, pushed id = " + child.id + ", title = " + child.title);
                            byte[] thumbs = getThumbnail(child.id);
                            log("new pushed favorite's thumbs is not null? " + (thumbs != null));
                            if (thumbs != null) {
                                // With no folder record (id -1) the child goes to root after prev;
                                // otherwise after the previous child in the folder.
                                placed = addPushedFavorite(id, (id == -1) ? prev : prevInFolder, child, thumbs);
                            } else {
                                placed = 0;
                            }
                        }
                    } else {
                        log("already existed, pushed id = " + child.id + ", title = " + child.title);
                        placed = idByPushId.get(child.id);
                        if (isChangedFavorite(placed, child.id, child.title, child.thumbUrl)) {
                            log("title or thumb updated...");
                            byte[] thumbnail = isTitleChanged(child.id, child.thumbUrl) ? getThumbnail(child.id) : null;
                            saveImage(placed, child.title, child.thumbUrl, thumbnail);
                        }
                        if (reorder) {
                            placed = 0;
                        } else {
                            setPosition(placed, id, (id == -1) ? prev : prevInFolder);
                        }
                    }
                    // Example: a folder whose children are A (deleted) and B (new, with thumbnail)
                    // counts only 1 in hasNewChildren, so id is -1; A gives 0 and is skipped, B is
                    // inserted at root after prev, and the loop stops with last set to B.
                    if (placed == 0) {
                        continue;
                    }
                    if (id != -1) {
                        prevInFolder = placed;
                        continue;
                    }
                    // an entry placed outside of a folder ends this folder's processing
                    last = placed;
                    break;
                }
                // An existing or newly placed folder becomes the anchor when order is kept;
                // otherwise last, which still equals prev if nothing was placed at root.
                if (!reorder && id != -1) {
                    prev = id;
                } else {
                    prev = last;
                }
            }
        }
        // Runs after every entry is handled; the order is saved only while it has not changed, so
        // after a change the file keeps the older order.
        removeEmptyPushedFolders();
        if (!orderChanged) {
            saveOrder();
        }
        return true;
    }

    /**
     * Only direct children of root are checked; nested folders are not visited.
     */
    public void removeEmptyPushedFolders() {
        for (int i = 0; i < rootFolder.isRecentlyClicked(); i++) {
            BaseGridItem child = rootFolder.getChild(i);
            if (child.isPinned() && ((FavoriteFolder) child).isRecentlyClicked() == 0) {
                deleteFavoriteById(child.getId());
            }
        }
    }

    public void deleteOrderFile() {
        new File(pushedFavoritesDir, "local_pushed_orders.dat").delete();
    }

    /**
     * A missing file is replaced by the current order as a baseline; a read failure is swallowed
     * and savedOrder keeps its previous value.
     */
    public void loadOrder() {
        File file = new File(pushedFavoritesDir, "local_pushed_orders.dat");
        if (!file.exists()) {
            saveOrder();
            return;
        }
        ObjectInputStream ois = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            ois = new ObjectInputStream(fis);
            savedOrder = (ArrayList<Integer>) ois.readObject();
        } catch (Exception e) {
            log(e.getMessage());
        } finally {
            IOUtils.closeQuietly(ois);
            IOUtils.closeQuietly(fis);
        }
    }

    /**
     * Flattens the folder recursively, appending every non-folder URL in child-index order.
     */
    public static void collectUrls(FavoriteFolder folder, JSONArray list) {
        int size = folder.isRecentlyClicked();
        for (int i = 0; i < size; i++) {
            collectUrl(folder.getChild(i), list);
        }
    }

    /**
     * True when the record title differs from the pushed title, or when the stored value for the
     * push id differs from thumbUrl.
     */
    private boolean isChangedFavorite(int id, int pushId, String newTitle, String thumbUrl) {
        return !newTitle.equals(getTitle(id)) || isTitleChanged(pushId, thumbUrl);
    }

    /**
     * bytes may be null here; onEntriesLoaded passes null when the thumbnail did not need
     * refetching.
     */
    private void saveImage(int id, String title, String url, byte[] bytes) {
        RecordFacade.getInstance().setBlobPair(id, title, url, bytes);
    }

    private void refreshSnapshots() {
        collectLocalPushIds();
        collectPushIds();
    }

    /**
     * Reads idByPushId, so collectPushIds must have filled it first; refreshSnapshots does both.
     */
    private void removeDeletedPushed() {
        for (Integer pushId : localPushIds) {
            int id = pushId;
            if (!FavoritesManager.getInstance().containsId(id)) {
                deleteFavoriteById(idByPushId.get(id));
            }
        }
    }

    /**
     * -1 addresses root here, as with the getFolder convention in the handler.
     */
    private int getLastInFolder(int folderId) {
        return RecordFacade.getInstance().getCounter(folderId);
    }

    private int getFirstInFolder(int id) {
        return RecordFacade.getInstance().getFlags(id);
    }

    private int getPreviousOf(int id) {
        return RecordFacade.getInstance().getKind(id);
    }

    private void setPosition(int id, int folderId, int prevId) {
        RecordFacade.getInstance().setTriple(id, folderId, prevId);
    }

    private void deleteFavoriteById(int id) {
        RecordFacade.getInstance().removeById(id);
    }

    private String getTitle(int id) {
        return RecordFacade.getInstance().getHost(id);
    }

    /**
     * May return null; onEntriesLoaded then skips the new entry.
     */
    private byte[] getThumbnail(int pushedId) {
        return FavoritesManager.getInstance().getThumbnail(pushedId);
    }

    // true when more than one child of the pushed folder would end up in it
    private boolean hasNewChildren(FavoriteFolder2 folder, boolean orderChanged) {
        int newCount = 0;
        for (FavoriteEntry child : folder.getChildren()) {
            // Example: children [new X, known Y] with orderChanged false count 2 and return true;
            // with orderChanged true only X counts and the result is false. Deleted new children
            // never count.
            if (isLocal(child.id) ? !isPushedDeleted(child.id) : !orderChanged) {
                ++newCount;
            }
            if (newCount > 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * savedOrder is replaced before writing, so a failed write leaves memory newer than the file.
     */
    private void saveOrder() {
        savedOrder = buildOrder();
        File file = new File(pushedFavoritesDir, "local_pushed_orders.dat");
        writeOrder(savedOrder, file);
    }

    /**
     * Uses Java serialization for the whole list; any failure is swallowed, and the same writer
     * also stores the deleted ids.
     */
    private void writeOrder(List<Integer> list, File file) {
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(new FileOutputStream(file));
            oos.writeObject(list);
        } catch (Exception e) {
            log(e.getMessage());
        } finally {
            IOUtils.closeQuietly(oos);
        }
    }

    /**
     * Appends to whatever the list already holds; a missing file leaves it unchanged. The lock is
     * held across the file read.
     */
    private void loadDeletedPushIds() {
        File deletedFile = new File(pushedFavoritesDir, "deleted_pushed_entries.dat");
        synchronized (deletedPushIds) {
            if (!deletedFile.exists()) {
                return;
            }
            ObjectInputStream in = null;
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(deletedFile);
                in = new ObjectInputStream(fis);
                deletedPushIds.addAll((ArrayList<Integer>) in.readObject());
            } catch (Exception e) {
                log(e.getMessage());
            } finally {
                IOUtils.closeQuietly(in);
                IOUtils.closeQuietly(fis);
            }
        }
    }

    /**
     * An empty list writes nothing, leaving any existing file as it was. Called while markDeleted
     * already holds the same lock, which Java allows because monitors are reentrant.
     */
    private void saveDeletedPushIds() {
        synchronized (deletedPushIds) {
            if (deletedPushIds.isEmpty()) {
                return;
            }
            File deletedFile = new File(pushedFavoritesDir, "deleted_pushed_entries.dat");
            writeOrder(deletedPushIds, deletedFile);
        }
    }

    /**
     * Non-folder children must be SingleFavoriteItem, as the cast requires.
     */
    private static void collectUrl(BaseGridItem favorite, JSONArray list) {
        if (favorite.isPinned()) {
            collectUrls((FavoriteFolder) favorite, list);
        } else {
            list.put(((SingleFavoriteItem) favorite).getUrl());
        }
    }

    /**
     * The returned record id becomes the next anchor in onEntriesLoaded, where 0 counts as nothing
     * placed.
     */
    int addPushedFavorite(int parentId, int prevId, FavoriteItem child, byte[] thumbnail) {
        return RecordFacade.getInstance().insertBlob(parentId, prevId, child.id, child.title, child.url, child.thumbUrl, thumbnail);
    }

    int addPushedFolder(int prevId, FavoriteFolder2 folder) {
        return RecordFacade.getInstance().putValue(prevId, folder.id, folder.title);
    }

    void clearAll() {
        RecordFacade.getInstance().clear();
        clearTitles();
    }

    /**
     * Covers root items and the children of root folders, not the folders' own push ids;
     * duplicates are dropped.
     */
    private void collectLocalPushIds() {
        localPushIds.clear();
        for (int i = 0; i < rootFolder.isRecentlyClicked(); ++i) {
            BaseGridItem child = rootFolder.getChild(i);
            if (!child.isPinned()) {
                collectPushId(child, localPushIds);
            } else {
                FavoriteFolder folder = (FavoriteFolder) child;
                for (int j = 0; j < folder.isRecentlyClicked(); ++j) {
                    collectPushId(folder.getChild(j), localPushIds);
                }
            }
        }
    }

    /**
     * Unlike collectLocalPushIds, folders' own push ids are recorded as well; a repeated push id
     * keeps the last record id seen.
     */
    private void collectPushIds() {
        idByPushId.clear();
        for (int i = 0; i < rootFolder.isRecentlyClicked(); ++i) {
            BaseGridItem child = rootFolder.getChild(i);
            recordPushId(child, idByPushId);
            if (child.isPinned()) {
                FavoriteFolder folder = (FavoriteFolder) child;
                for (int j = 0; j < folder.isRecentlyClicked(); ++j) {
                    recordPushId(folder.getChild(j), idByPushId);
                }
            }
        }
    }

    /**
     * getChildCount is read as the push id, with 0 meaning the item has none.
     */
    private void recordPushId(BaseGridItem item, Map<Integer, Integer> map) {
        int pushId = item.getChildCount();
        if (pushId != 0) {
            map.put(pushId, item.getId());
        }
    }

    /**
     * Returns whether the item carries a push id even when it was already listed; markDeleted
     * relies on this to decide whether to persist.
     */
    private boolean collectPushId(BaseGridItem item, List<Integer> list) {
        int pushId = item.getChildCount();
        if (pushId != 0 && !list.contains(pushId)) {
            list.add(pushId);
        }
        return pushId != 0;
    }

    // Push ids in display order; 0 marks a folder without own push id, -1 closes a folder
    private List<Integer> buildOrder() {
        // Example: root [item 5, folder 9 with 3 and 4, folder without push id holding 6, folder
        // with no pushed children] gives [5, 9, 3, 4, -1, 0, 6, -1]; the last folder adds nothing.
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < rootFolder.isRecentlyClicked(); ++i) {
            BaseGridItem child = rootFolder.getChild(i);
            collectPushId(child, list);
            if (child.isPinned()) {
                FavoriteFolder folder = (FavoriteFolder) child;
                boolean hasPushedChild = hasPushedChild(folder);
                if (hasPushedChild && folder.getChildCount() == 0) {
                    list.add(0);
                }
                if (hasPushedChild) {
                    for (int j = 0; j < folder.isRecentlyClicked(); ++j) {
                        collectPushId(folder.getChild(j), list);
                    }
                    list.add(-1);
                }
            }
        }
        return list;
    }

    /**
     * Checks direct children only.
     */
    private boolean hasPushedChild(FavoriteFolder folder) {
        for (int i = 0; i < folder.isRecentlyClicked(); ++i) {
            if (folder.getChild(i).getChildCount() != 0) {
                return true;
            }
        }
        return false;
    }

    private boolean orderChanged() {
        List<Integer> newOrder = buildOrder();
        // The size check is a shortcut; equals then compares element by element.
        if (savedOrder.size() != newOrder.size()) {
            return true;
        }
        return !savedOrder.equals(newOrder);
    }

    /**
     * True when no local record carries the push id, so the pushed entry is new here.
     */
    public boolean isLocal(int pushedId) {
        return !idByPushId.containsKey(pushedId);
    }

    /**
     * For a folder only the direct children's push ids are recorded, not the folder's own; the
     * file is written only if at least one had a push id.
     */
    public void markDeleted(BaseGridItem favorite) {
        synchronized (deletedPushIds) {
            boolean deleted;
            if (favorite.isPinned()) {
                FavoriteFolder folder = (FavoriteFolder) favorite;
                deleted = false;
                for (int i = 0; i < folder.isRecentlyClicked(); i++) {
                    deleted |= collectPushId(folder.getChild(i), deletedPushIds);
                }
            } else {
                deleted = collectPushId(favorite, deletedPushIds);
            }
            if (deleted) {
                saveDeletedPushIds();
            }
        }
    }

    /**
     * Items without a push id are ignored; otherwise the push id is recorded before clearSelection
     * on FavoriteStore.
     */
    void removePushed(BaseGridItem favorite) {
        if (favorite.getChildCount() != 0) {
            markDeleted(favorite);
            FavoriteStore.getInstance().clearSelection(favorite.getId());
        }
    }

    public BaseGridItem createRootFavorite() {
        return ((FavoritesPager) rootFolder).getAddItem();
    }

    /**
     * Visits non-folder items depth-first in child-index order; folders themselves are never
     * passed to the visitor.
     */
    public void forEachFavorite(FavoriteVisitor visitor) {
        forEachIn(rootFolder, visitor);
    }

    private void forEachIn(FavoriteFolder folder, FavoriteVisitor visitor) {
        for (int i = 0; i < folder.isRecentlyClicked(); ++i) {
            BaseGridItem child = folder.getChild(i);
            Check.notNull(child);
            if (child.isPinned()) {
                forEachIn((FavoriteFolder) child, visitor);
            } else {
                visitor.visit(child);
            }
        }
    }

    // Logging is disabled
    private void log(String message) {
    }

    public int getPlaceholderResId() {
        return R.drawable.placeholder;
    }

    public interface FavoriteVisitor {
        void visit(BaseGridItem favorite);
    }

    /**
     * Fields consumed by addPendingFavorites through addFavorite.
     */
    static class PendingFavorite {
        String title;
        String fallbackUrl;
        String url;
    }

    interface FavoriteFilter {
        boolean accept(BaseGridItem favorite);
    }

    public interface FavoriteListener {
        void onAdded(BaseGridItem favorite);

        void onChanged(BaseGridItem favorite);

        void onRemoved(BaseGridItem favorite);
    }

    /**
     * Notified only at the outer edges of nested batches.
     */
    public interface SyncCallback {
        void onBatchStarted();

        void onBatchFinished();
    }

    /**
     * Turns RecordFacade events into tree changes. ready becomes true on onReady and gates
     * listener calls for add, remove, move and change; onLoaded and onRecordUpdated notify the
     * listener regardless.
     */
    class NativeEventHandler extends RecordFacade.RecordEventListener {
        private boolean ready = false;

        private NativeEventHandler() {
        }

        @Override
        public void onReady(String title, int id) {
            ready = true;
        }

        @Override
        public void onLoaded() {
            if (listener != null) {
                listener.onStart();
            }
            EventDispatcher.post(new FavoritesUpdatedEvent());
        }

        private boolean isLocked(int recordId) {
            return RecordFacade.getInstance().isLocked(recordId);
        }

        private String getRecordTitle(int recordId) {
            return RecordFacade.getInstance().getTitle(recordId);
        }

        /**
         * Negative ids map to the root; otherwise root's findChildById lookup is cast to a folder,
         * and onRecordRemoved checks the result for null.
         */
        private FavoriteFolder getFolder(int folderId) {
            return folderId >= 0 ? (FavoriteFolder) rootFolder.findChildById((long) folderId) : rootFolder;
        }

        /**
         * The getKind value is read as the preceding record. Example: a preceding record at index
         * 3 gives 4; a negative value inserts at the front.
         */
        private int getInsertIndex(FavoriteFolder parent, int id) {
            int prevId = RecordFacade.getInstance().getKind(id);
            if (prevId >= 0) {
                return parent.indexOfChild(parent.findChildById((long) prevId)) + 1;
            }
            return 0;
        }

        /**
         * Records already in the parent are ignored. Locked records become FavoriteNode and stay
         * out of the index; others are built by createFavorite and indexed by title. A push id is
         * registered, and for unlocked records its title saved.
         */
        @Override
        public void onRecordAdded(int id, int parentId, int prevId) {
            FavoriteFolder parent = getFolder(parentId);
            if (parent.findChildById((long) id) == null) {
                BaseGridItem item;
                if (isLocked(id)) {
                    item = new FavoriteNode(id);
                } else {
                    item = createFavorite(id);
                    index.add(item.getTitle(), item);
                }
                parent.insertChild(getInsertIndex(parent, id), item);
                for (FavoriteListener l : listeners) {
                    l.onAdded(item);
                }
                if (ready && listener != null) {
                    listener.onErrorCode(id);
                }
                int pushId = item.getChildCount();
                if (pushId != 0) {
                    idByPushId.put(pushId, id);
                    if (!isLocked(id)) {
                        putSavedTitle(pushId, getRecordTitle(id));
                    }
                }
                EventDispatcher.post(new StartPageHiddenEvent());
            }
        }

        @Override
        public void onRecordRemoved(int id, int parentId, int prevId, int position, boolean modified,
                                    String packageName) {
            FavoriteFolder parent = getFolder(parentId);
            if (parent != null) {
                BaseGridItem item = parent.findChildById((long) id);
                if (item != null) {
                    // The item leaves the tree before listeners run; only non-folders are removed
                    // from the index, matching how they were added.
                    parent.removeChild(item);
                    for (FavoriteListener l : listeners) {
                        l.onRemoved(item);
                    }
                    if (!item.isPinned()) {
                        index.remove(item);
                    }
                    if (ready && listener != null) {
                        listener.onComplete(packageName, item.isPinned(), parentId, position);
                    }
                    EventDispatcher.post(new FavoriteEvent(item));
                }
            }
        }

        /**
         * Same-folder moves reorder in place; across folders the item is removed first, so the
         * insert index is computed against the target folder alone.
         */
        @Override
        public void onRecordMoved(int id, int fromFolderId, int prevId, int toFolderId, int position) {
            FavoriteFolder fromFolder = getFolder(fromFolderId);
            FavoriteFolder toFolder = getFolder(toFolderId);
            BaseGridItem item = fromFolder.findChildById((long) id);
            if (fromFolder == toFolder) {
                fromFolder.moveChild(item, getInsertIndex(fromFolder, id));
            } else {
                fromFolder.removeChild(item);
                toFolder.insertChild(getInsertIndex(toFolder, id), item);
            }
            if (ready && listener != null) {
                listener.onSpeed(id, fromFolderId, prevId);
            }
            EventDispatcher.post(new StartPageHiddenEvent());
        }

        @Override
        public void onRecordChanged(int id, boolean titleChanged, boolean urlChanged, boolean iconChanged,
                                    boolean touchIconChanged) {
            // getStatus supplies the id of the folder holding the record.
            BaseGridItem item = getFolder(RecordFacade.getInstance().getStatus(id)).findChildById((long) id);
            if (titleChanged) {
                item.notifyTitleChanged();
                // Re-keying removes and re-adds the item so the index uses the new title.
                if (!item.isPinned()) {
                    index.remove(item);
                    index.add(item.getTitle(), item);
                }
            }
            if (urlChanged) {
                item.notifyUrlChanged();
            }
            if (iconChanged) {
                item.notifyIconChanged();
            }
            // A touch icon change refreshes the saved title for the item's push id, which
            // isTitleChanged compares later.
            if (touchIconChanged) {
                int pushId = item.getChildCount();
                if (pushId != 0) {
                    putSavedTitle(pushId, getRecordTitle(id));
                }
                item.notifyThumbnailChanged();
            }
            for (FavoriteListener l : listeners) {
                l.onChanged(item);
            }
            if (ready && listener != null && (titleChanged || urlChanged)) {
                // Flags combine as 4 for title and 8 for URL; both changed gives 12.
                listener.onProgress(id, (titleChanged ? 4 : 0) | (urlChanged ? 8 : 0));
            }
            EventDispatcher.post(new StartPageHiddenEvent());
        }

        @Override
        public void onRecordUpdated(int id) {
            if (listener != null) {
                // Sends 128 without the ready check used by the other notifications.
                listener.onProgress(id, 128);
            }
        }
    }

    /**
     * Posted from onLoaded once the records have loaded.
     */
    public static class FavoritesUpdatedEvent {
    }
}
