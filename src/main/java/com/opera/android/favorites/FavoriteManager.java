/*
 * Keeps the favorites tree in one shared manager that sends every create, move and delete to
 * bream.api, and merges favorites pushed by PushedFavoriteManager into that tree. init must run
 * before most calls: it sets bream, sizes thumbnails, creates the saved pages directory, registers
 * the listeners, loads the persisted deleted push ids and replays additions queued while bream was
 * null. When the user removes favorites, their push ids go into deletedPushedIds, which is saved
 * to a file so a later merge does not recreate them. onFavoritesLoaded compares the saved push-id
 * order with the current tree, deletes stale pushed entries, then creates, updates or repositions
 * each pushed item and folder. The push-id caches are rebuilt from the tree, and the shared lists
 * and maps are guarded by their own locks.
 */
package com.opera.android.favorites;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.opera.android.EventDispatcher;
import com.opera.android.SpeedDialFarmPage$JS_FUNCTION_ARGUMENT;
import com.opera.android.bream.Bream;
import com.opera.android.link.LinkLocalFavoriteListener;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.DisplayUtil;
import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.Index;
import com.opera.android.utilities.UrlUtils;
import com.opera.base.PathUtils;
import com.drarino.browser.R;

import java.io.Closeable;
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
 * Manages the favorites, kept as a tree-like structure (all favorites in a folder are considered "children" of that folder).
 */
public class FavoriteManager implements PushedFavoriteManager.Listener {

    /**
     * Nesting depth of beginBatch/endBatch; batch listeners hear only the 0→1 and 1→0 transitions.
     */
    private int batchDepth;
    final List listeners;
    private final List batchListeners;
    /**
     * Top of the tree; its children are read through getFavorite(i), with
     * notifyVisualStateChanged() giving the count.
     */
    protected final FavoriteContainer root;
    final Index index;
    /**
     * Thumbnail edge in pixels, computed by applyGridLayout and capped at 256.
     */
    private int thumbSize;
    /**
     * Null until init; addFavorite queues requests instead of calling bream.api while it is null.
     */
    protected Bream bream;
    private String savedPagesDir;
    private static FavoriteManager instance;

    private FavoriteManager$SourceListener sourceListener;

    /**
     * App-private "pushed_favorites" directory holding the saved order file and the deleted push
     * ids file; set in init, so file methods need init first.
     */
    private String pushedDir;
    /**
     * Additions requested before init, replayed and cleared by applyPendingCreates.
     */
    private List pendingCreates = new LinkedList();
    LinkLocalFavoriteListener linkLocalListener;

    private final int invalidId = -1;
    private final int invalidPosition = -1;

    /**
     * Maps push id to local favorite id for top-level entries and direct children of top-level
     * folders; rebuilt by rebuildPushIdMap, so deeper entries are absent.
     */
    protected final Map pushIdToFavoriteId = new HashMap();
    /**
     * Cache filled by cacheTitle; isTitleChanged compares a pushed item's extra string against it,
     * keyed by push id.
     */
    protected final Map idToTitle = new HashMap();

    /**
     * Push ids currently in the tree: top-level items and children of top-level folders, but not
     * the folders' own push ids.
     */
    private final List localIds = new ArrayList();
    /**
     * Last saved order from computeOrder; orderChanged compares against it.
     */
    private List pushedOrder = new ArrayList();
    /**
     * Push ids the user removed; every access locks this list, and it is persisted so merges skip
     * these ids.
     */
    private final List deletedPushedIds = new ArrayList();

    private void log(String message) {
    }

    private FavoriteManager() {
        this(new DrarinoFavoriteRoot());
    }

    private FavoriteManager(BreamFavoriteRoot root) {
        this.listeners = new ArrayList();
        this.batchListeners = new ArrayList();
        this.root = root;
        this.index = new Index();
    }

    /**
     * Depth-first search that recurses into containers at any depth and returns the first leaf for
     * which visit returns true, or null when none does. A visitor that always returns false
     * therefore walks every leaf, as removeByUrl does.
     */
    private Favorite findFavorite(FavoriteManager$ItemIterator iterator, FavoriteContainer container) {
        Favorite found = null;

        for (int i = 0; i < container.notifyVisualStateChanged(); i++) {
            Favorite candidate;
            if (container.getFavorite(i).isContainer()) {
                candidate = this.findFavorite(iterator, (FavoriteContainer) container.getFavorite(i));
            } else {
                candidate = container.getFavorite(i);
                if (!iterator.visit(candidate)) {
                    candidate = null;
                }
            }

            if (candidate != null) {
                found = candidate;
                break;
            }
        }

        return found;
    }

    /**
     * Creates the favorite object for a stored entry, an action favorite if its url is an action url.
     */
    private Favorite createFavorite(int id) {
        return UrlUtils.isActionUrl(this.getUrl(id)) ? new ActionFavorite(this.bream, id) : new BreamFavorite(this.bream, id);
    }

    private String getUrl(int id) {
        return bream.api.getUrl(id);
    }

    /**
     * Returns the first child of id; onFavoritesLoaded passes -1 for the top level.
     */
    private int getNextId(int id) {
        return bream.api.getFirstChild(id);
    }

    private int getLastId(int id) {
        return bream.api.getLastChild(id);
    }

    private int getNextInOrder(int id) {
        return bream.api.getNextSibling(id);
    }

    private void moveFavorite(int id, int parentId, int positionId) {
        bream.api.moveFavorite(id, parentId, positionId);
    }

    private void deleteFavorite(int id) {
        bream.api.delete(id);
    }

    private String getTitle(int id) {
        return bream.api.getTitle(id);
    }

    private void updateFavoriteItem(int id, String title, String extra, byte[] thumbData) {
        bream.api.updateFavorite(id, title, extra, thumbData);
    }

    private void applyGridLayout(Resources resources) {
        int columns = resources.getInteger(R.integer.grid_column_count_portrait);
        int leftPadding = resources.getDimensionPixelSize(R.dimen.favorite_grid_left_padding);
        int rightPadding = resources.getDimensionPixelSize(R.dimen.favorite_grid_right_padding);
        int spacing = resources.getDimensionPixelSize(R.dimen.grid_horizontal_spacing);
        int marginLeft = resources.getDimensionPixelSize(R.dimen.drarino_grid_margin_left);
        int marginRight = resources.getDimensionPixelSize(R.dimen.drarino_grid_margin_right);
        int displayWidth = DisplayUtil.getDisplayWidth();
        // Fits `columns` thumbnails across the display after paddings, gaps and per-column
        // margins. Example: width 720, paddings 16+16, 4 columns, spacing 8, margins 0 gives
        // (720-32-24)/4 = 166; a wide screen is capped at 256.
        this.thumbSize = Math.min(256, (displayWidth - leftPadding - rightPadding - (columns - 1) * spacing - (marginLeft + marginRight) * columns) / columns);
        Bream bream = this.bream;
        int faviconSize = resources.getDimensionPixelSize(R.dimen.favicon_size);
        int size = this.thumbSize;
        // Passes the favicon and thumbnail sizes to bream, so this requires this.bream to be set,
        // which init does first.
        bream.api.setIconSizes(faviconSize, size);
    }

    private byte[] getThumbData(int pushId) {
        return PushedFavoriteManager.getInstance().getThumbnail(pushId);
    }

    private boolean isNewPushId(int pushId) {
        return !this.pushIdToFavoriteId.containsKey(pushId);
    }

    /**
     * Skipped while bream is null, because addFavorite would then append to pendingCreates during
     * this iteration instead of creating the favorite.
     */
    private void applyPendingCreates() {
        if (this.bream != null) {
            Iterator iterator = this.pendingCreates.iterator();

            while (iterator.hasNext()) {
                FavoriteManager$PendingFavCreate create = (FavoriteManager$PendingFavCreate) iterator.next();
                this.addFavorite(create.title, create.url, create.preferredUrl);
            }

            this.pendingCreates.clear();
        }
    }

    /**
     * Push id 0 means the favorite was not pushed, so it is left out of the map.
     */
    private void mapPushId(Favorite favorite, Map map) {
        int pushId = favorite.getPushId();
        if (pushId != 0) {
            map.put(Integer.valueOf(pushId), Integer.valueOf(favorite.getId()));
        }

    }

    /**
     * Scans only two levels: top-level favorites and the direct children of top-level folders.
     */
    private void rebuildPushIdMap() {
        this.pushIdToFavoriteId.clear();

        for (int i = 0; i < this.root.notifyVisualStateChanged(); i++) {
            Favorite favorite = this.root.getFavorite(i);
            this.mapPushId(favorite, this.pushIdToFavoriteId);
            if (favorite.isContainer()) {
                FavoriteContainer container = (FavoriteContainer) favorite;

                for (int j = 0; j < container.notifyVisualStateChanged(); j++) {
                    this.mapPushId(container.getFavorite(j), this.pushIdToFavoriteId);
                }
            }
        }

    }

    /**
     * Writes the list with Java serialization; any failure is swallowed after logging, and the
     * stream is closed quietly in every case.
     */
    private void saveList(List list, File file) {
        ObjectOutputStream stream = null;

        try {
            stream = new ObjectOutputStream(new FileOutputStream(file));
            stream.writeObject(list);
        } catch (Exception e) {
            this.log(e.getMessage());
        } finally {
            IOUtils.closeAllQuietly(new Closeable[]{stream});
        }

    }

    /**
     * For each pushed entry still in the tree whose push id PushedFavoriteManager no longer
     * offers, deletes the local favorite. localIds and pushIdToFavoriteId must be fresh, so
     * rebuildCaches runs before this.
     */
    private void deleteStalePushed() {
        Iterator iterator = this.localIds.iterator();

        while (iterator.hasNext()) {
            int pushId = ((Integer) iterator.next()).intValue();
            if (!PushedFavoriteManager.getInstance().hasFavorite(pushId)) {
                int id = ((Integer) this.pushIdToFavoriteId.get(Integer.valueOf(pushId))).intValue();
                this.deleteFavorite(id);
            }
        }

    }

    /**
     * A top-level folder contributes only its children's push ids, so a folder itself is never
     * deleted as stale; empty folders are removed at the end of onFavoritesLoaded instead.
     */
    private void rebuildLocalIds() {
        this.localIds.clear();

        for (int i = 0; i < this.root.notifyVisualStateChanged(); i++) {
            Favorite favorite = this.root.getFavorite(i);
            if (!favorite.isContainer()) {
                this.addPushId(favorite, this.localIds);
            } else {
                FavoriteContainer container = (FavoriteContainer) favorite;

                for (int j = 0; j < container.notifyVisualStateChanged(); j++) {
                    this.addPushId(container.getFavorite(j), this.localIds);
                }
            }
        }

    }

    /**
     * True when any direct child carries a nonzero push id; deeper levels are not examined.
     */
    private boolean hasPushedChildren(FavoriteContainer container) {
        boolean found = false;

        for (int i = 0; i < container.notifyVisualStateChanged(); i++) {
            if (container.getFavorite(i).getPushId() != 0) {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * Lists the push ids in their local order; a folder without a push id is marked by 0 and the end of a folder by -1.
     */
    private List computeOrder() {
        // Example: top level A(push 5), then folder F(push 0) holding B(push 7) and C(push 0),
        // gives [5, 0, 7, -1]; a folder with push 9 and child 7 gives [9, 7, -1]. A folder without
        // pushed children adds only its own push id, when nonzero.
        ArrayList order = new ArrayList();

        for (int i = 0; i < root.notifyVisualStateChanged(); i++) {
            Favorite favorite = root.getFavorite(i);
            addPushId(favorite, order);

            if (favorite.isContainer()) {
                FavoriteContainer container = (FavoriteContainer) favorite;
                boolean hasPC = hasPushedChildren(container);
                if (hasPC && container.getPushId() == 0) {
                    order.add(Integer.valueOf(0));
                }

                if (hasPC) {
                    for (int j = 0; j < container.notifyVisualStateChanged(); j++) {
                        addPushId(container.getFavorite(j), order);
                    }

                    order.add(Integer.valueOf(-1));
                }
            }
        }

        return order;
    }

    /**
     * List.equals compares element by element, so the size check only settles the
     * mismatched-length case early.
     */
    private boolean orderChanged() {
        List order = computeOrder();
        boolean changed;
        if (this.pushedOrder.size() != order.size()) {
            changed = true;
        } else if (!this.pushedOrder.equals(order)) {
            changed = true;
        } else {
            changed = false;
        }

        return changed;
    }

    /**
     * Updates the in-memory baseline as well as the file, so the next orderChanged compares
     * against this tree.
     */
    private void saveLocalOrder() {
        this.pushedOrder = this.computeOrder();
        File file = new File(this.pushedDir, "local_pushed_orders.dat");
        this.saveList(this.pushedOrder, file);
    }

    /**
     * Appends the stored ids to the current list; a missing or unreadable file leaves the list
     * unchanged.
     */
    private void loadDeletedIds() {
        File file = new File(this.pushedDir, "deleted_pushed_entries.dat");
        synchronized (this.deletedPushedIds) {
            if (file.exists()) {
                ObjectInputStream stream = null;

                try {
                    stream = new ObjectInputStream(new FileInputStream(file));
                    this.deletedPushedIds.addAll((ArrayList) stream.readObject());
                } catch (Exception e) {
                    this.log(e.getMessage());
                } finally {
                    IOUtils.closeAllQuietly(new Closeable[]{stream});
                }

            }
        }
    }

    private void saveDeletedIds() {
        synchronized (this.deletedPushedIds) {
            // An empty list is not written, so an existing file is never overwritten with an empty
            // one here.
            if (!this.deletedPushedIds.isEmpty()) {
                File file = new File(this.pushedDir, "deleted_pushed_entries.dat");
                this.saveList(this.deletedPushedIds, file);
            }

        }
    }


    private void rebuildCaches() {
        this.rebuildLocalIds();
        this.rebuildPushIdMap();
    }

    /**
     * Stores the value isTitleChanged and needsUpdate compare a pushed item's extra against.
     */
    final void cacheTitle(int id, String title) {
        synchronized (this.idToTitle) {
            this.idToTitle.put(id, title);
        }
    }

    /**
     * Lazily creates the single instance; the synchronized static method makes concurrent first
     * calls share one object.
     */
    public static synchronized FavoriteManager getInstance() {
        if (instance == null) {
            instance = new FavoriteManager();
        }
        return instance;
    }



    void clearTitleCache() {
        synchronized (idToTitle) {
            this.idToTitle.clear();
        }
    }

    /**
     * Call order matters: bream is set before applyGridLayout uses it, pushedDir before
     * loadDeletedIds reads from it, and queued additions are replayed last once bream is ready.
     * The screen width goes through the static Bream.instance rather than the bream argument.
     */
    public void init(Context context, Bream bream) {
        DrarinoFavoritePlus plus = ((DrarinoFavoriteRoot) this.root).getPlus();
        plus.setTitle(context.getString(R.string.favorite_plus_title));
        this.getIndex().add(plus.getTitle(), plus);
        this.bream = bream;
        Resources resources = context.getResources();
        this.applyGridLayout(resources);
        this.savedPagesDir = PathUtils.getDataDirectory(context) + File.separator + "saved_pages";
        File dir = new File(this.savedPagesDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        this.bream.api.setLegacyBookmarksFolderName(resources.getString(R.string.legacy_bookmarks_favorite_folder_name));
        this.bream.api.setSavedPagesFolderName(resources.getString(R.string.saved_pages_favorite_folder_name));
        this.sourceListener = new FavoriteManager$SourceListener(this);
        this.bream.api.setListener(this.sourceListener);
        Bream.instance.api.setScreenWidth(DisplayUtil.getDisplayWidth());
        this.pushedDir = context.getDir("pushed_favorites", 0).getAbsolutePath();



        PushedFavoriteManager.getInstance().setListener(this);
        this.loadDeletedIds();
        this.applyPendingCreates();
    }

    /**
     * Posts a FavoriteUrlRemovedEvent with every nested url of a folder, or the single url of an
     * item. A JSONException skips the event but not the deletion.
     */
    void onFavoriteRemoved(Favorite favorite) {
        try {
            JSONObject object = new JSONObject();
            if (favorite.isContainer()) {
                JSONArray urls = new JSONArray();
                FavoriteManager.appendUrls((FavoriteContainer) favorite, urls);
                object.put(SpeedDialFarmPage$JS_FUNCTION_ARGUMENT.URLS.toString(), urls);
            } else {
                object.put(SpeedDialFarmPage$JS_FUNCTION_ARGUMENT.URL.toString(), ((BreamFavorite) favorite).getUrl());
            }

            EventDispatcher.post(new FavoriteUrlRemovedEvent(object));
        } catch (JSONException e) {
            ;
        }

        // Records the push ids of the item, or of a folder's direct children (not the folder's own
        // id), and saves the file only if at least one was recorded.
        boolean pushedRemoved = false;
        synchronized (this.deletedPushedIds) {
            int i;
            if (favorite.isContainer()) {
                FavoriteContainer container = (FavoriteContainer) favorite;

                for (i = 0; i < container.notifyVisualStateChanged(); ++i) {
                    pushedRemoved |= this.addPushId(container.getFavorite(i), this.deletedPushedIds);
                }
            } else {
                pushedRemoved |= this.addPushId(favorite, this.deletedPushedIds);
            }

            if (pushedRemoved) {
                this.saveDeletedIds();
            }
        }

        int id = favorite.getId();

        // The bream deletion happens after the push ids are recorded, while the favorite's
        // children are still readable.
        this.bream.api.delete(id);
    }

    /**
     * Drops a favorite onto another one: merges two folders, moves an item into a folder, or puts two items into a new folder.
     */
    public void moveInto(Favorite favorite, Favorite target) {
        assert !(favorite instanceof LegacyBookmarkContainer) && !(target instanceof LegacyBookmarkContainer);
        assert this.bream.api.getSpecialFolderType(favorite.getId()) == -1;

        if (target.isContainer()) {
            FavoriteContainer source;
            if (favorite.isContainer()) {
                // Here the dropped folder `favorite` receives the target's children, and the
                // target is removed afterwards.
                source = (FavoriteContainer) target;
                FavoriteContainer destination = (FavoriteContainer) favorite;
                // Each move shrinks the target, so index 0 is taken repeatedly until the count
                // reaches 0.
                source.lock();

                while (source.notifyVisualStateChanged() > 0) {
                    this.moveToContainer(source.getFavorite(0), destination);
                }

                source.unlock();
                String destinationTitle = destination.getTitle();
                String sourceTitle = source.getTitle();
                // An untitled receiving folder takes the target's title, for example "" plus
                // "News" gives "News".
                if (destinationTitle.length() == 0 && sourceTitle.length() > 0) {
                    destination.setTitle(sourceTitle);
                }

                // Deletes the now-empty target through the normal removal path, so the event is
                // posted and the deleted ids file is checked.
                this.onFavoriteRemoved((Favorite) source);
            } else {
                source = (FavoriteContainer) target;
                // Finds the slot after the dragged item, skipping the target when it directly
                // follows. Example: siblings [T, Y, F, Z] with F dropped on T gives next = Z, so T
                // ends up before Z, where F was.
                int next = this.bream.api.getNextSibling(favorite.getId());
                if (next == target.getId()) {
                    next = this.bream.api.getNextSibling(target.getId());
                }

                int parentId = favorite.getContainer().getId();
                this.moveToContainerBefore(favorite, source, (Favorite) null);
                this.bream.api.moveFavorite(target.getId(), parentId, next);
            }
        } else {
            // The folder is created before the item after `favorite`, taking its place; target is
            // moved in first, then favorite.
            int folderId = this.bream.api.createFolder(this.bream.api.getNextSibling(favorite.getId()), "");
            this.bream.api.moveFavorite(target.getId(), folderId, -1);
            this.bream.api.moveFavorite(favorite.getId(), folderId, -1);
        }

    }

    /**
     * Moves a favorite into a container.
     */
    public void moveToContainer(Favorite favorite, FavoriteContainer container) {
        // Appends at the container's end position as reported by bream.api.
        int position = this.bream.api.getEndPosition(container.getId());
        this.bream.api.moveFavorite(favorite.getId(), container.getId(), position);
    }

    /**
     * Moves a favorite into a container, before another favorite of that container.
     */
    public void moveToContainerBefore(Favorite favorite, FavoriteContainer container, Favorite before) {
        assert before == null || before.getContainer() == container;

        assert favorite != before;

        // A null `before` is sent to bream.api as position -1.
        int beforeId = -1;
        if (before != null) {
            beforeId = before.getId();
        }

        this.bream.api.moveFavorite(favorite.getId(), container.getId(), beforeId);
    }

    /**
     * Deletes a container that is empty, or moves out its only favorite and deletes it. The root and the special folders stay.
     */
    public void removeEmptyContainer(FavoriteContainer container) {
        // Ids -1, the legacy bookmarks folder and the saved pages folder are never deleted here;
        // containers with two or more children are left alone.
        if (container.notifyVisualStateChanged() == 0 && container.getId() != -1 && container.getId() != this.bream.api.getLegacyBookmarksFolderId() && container.getId() != this.bream.api.getSavedPagesFolderId()) {
            this.bream.api.delete(container.getId());
        } else if (container.notifyVisualStateChanged() == 1 && container.getId() != -1 && container.getId() != this.bream.api.getLegacyBookmarksFolderId() && container.getId() != this.bream.api.getSavedPagesFolderId()) {
            Favorite favorite = container.getFavorite(0);
            // The single child is moved to the top level just before the container's next sibling,
            // then the container is deleted.
            this.bream.api.moveFavorite(favorite.getId(), -1, this.bream.api.getNextSibling(container.getId()));
            this.bream.api.delete(container.getId());
        }

    }

    /**
     * No duplicate check: a listener added twice is notified twice.
     */
    public void addBatchListener(FavoriteManager$BatchProcessingListener listener) {
        this.batchListeners.add(listener);
    }

    public void addListener(FavoriteManager$Listener listener) {
        this.listeners.add(listener);
    }

    public void setLinkLocalListener(LinkLocalFavoriteListener linkLocalListener){
        this.linkLocalListener=linkLocalListener;
    }

    /**
     * Collects the matches first and deletes afterwards, so deletions do not change the tree
     * during traversal. Only leaves are checked, and saved page items are skipped.
     */
    public void removeByUrl(final String url) {
        final List list = new LinkedList();
        this.findFavorite(new FavoriteManager$ItemIterator() {
            @Override
            public boolean visit(Favorite favorite) {
                if (favorite.matchesUrl(url) && !(favorite instanceof SavedPageItem)) {
                    list.add(favorite);
                }

                return false;
            }
        }, this.getRoot());
        Iterator iterator = list.iterator();

        while (iterator.hasNext()) {
            Favorite favorite = (Favorite) iterator.next();
            this.onFavoriteRemoved(favorite);
        }

    }

    @Override
    public void onFavoritesLoaded(List pushedFavorites) {
        this.log("FavoriteManager.onPushedFavoritesArrived() called!");
        // Once the settings flag is set, the comparison is skipped and the flag is not cleared
        // anywhere in this method.
        boolean changed = SettingsManager.getInstance().isPushedOrderChanged();
        this.log("order changed read from setting... " + changed);
        if (!changed) {
            changed = this.orderChanged();
            if (changed) {
                SettingsManager.getInstance().setPushedOrderChanged(true);
            }
        }

        this.log("order changed = " + changed);
        // Caches are rebuilt, stale pushed entries deleted, then rebuilt again so the maps no
        // longer hold deleted ids.
        this.rebuildCaches();
        this.deleteStalePushed();
        this.rebuildCaches();
        // With no pushed entries left, everything is treated as new and placed in relative-order
        // mode.
        boolean allLocalPushedDeleted = this.localIds.isEmpty();
        this.log("allLocalPushedDeleted = " + allLocalPushedDeleted);
        boolean relativeOrderChanged;
        if (allLocalPushedDeleted) {
            relativeOrderChanged = true;
        } else {
            relativeOrderChanged = changed;
        }
        int size = pushedFavorites.size();
        this.log("pushed size in this time = " + size);
        int prev;
        if (relativeOrderChanged) {
            this.log("pushed relative order changed!!!");
            // In relative-order mode, prev starts at -1 when nothing pushed remains, otherwise at
            // the first top-level id. Existing entries keep their places, and new entries are
            // created at the position prev gives.
            prev = allLocalPushedDeleted ? -1 : this.getNextId(-1);
        } else {
            this.log("pushed relative order NOT changed!!!");

            int firstExisting;
            // In keep-order mode, finds the first pushed entry already in the tree: if none
            // exists, prev is the last top-level id, otherwise the id after that entry.
            for (firstExisting = 0; firstExisting < size; firstExisting = 1 + firstExisting) {
                if (!this.isNewPushId(((PushedFavorite) pushedFavorites.get(firstExisting)).favoriteId)) {
                    break;
                }
            }

            if (firstExisting == size) {
                prev = this.getLastId(-1);
            } else {
                int existingId = ((Integer) this.pushIdToFavoriteId.get(Integer.valueOf(((PushedFavorite) pushedFavorites.get(firstExisting)).favoriteId))).intValue();
                prev = this.getNextInOrder(existingId);
            }
        }

        for (PushedFavorite pushed : (List<PushedFavorite>) pushedFavorites) {
            this.log("prev = " + prev + " ,title = " + this.getTitle(prev));
            if (pushed.isFolder()) {
                PushedFavoriteFolder folder = (PushedFavoriteFolder) pushed;

                this.log("folderPushId = " + folder.favoriteId + ", folderName = " + folder.title);
                // A pushed folder without children produces nothing locally.
                if (folder.getChildCount() == 0) {
                    this.log("no need further process as folder.size() == 0!!!");
                    continue;
                }

                int folderId = -1;
                int prevOutside;
                if (this.isNewPushId(folder.favoriteId)) {
                    // A new folder is created only when at least two children would be placed;
                    // otherwise folderId stays -1 and children go to the top level.
                    if (this.hasMultipleNewItems(folder, relativeOrderChanged)) {
                        this.log("new folder...");
                        folderId = this.addPushedFolder(prev, folder);
                        if (relativeOrderChanged) {
                            prevOutside = folderId;
                        } else {
                            prevOutside = prev;
                        }
                    } else {
                        prevOutside = prev;
                    }
                } else {
                    this.log("already existed folder...");

                    folderId = (Integer) this.pushIdToFavoriteId.get(folder.favoriteId);
                    if (!relativeOrderChanged) {
                        // In keep-order mode an existing folder is moved to the top level at prev.
                        this.moveFavorite(folderId, -1, prev);
                    }
                    prevOutside = prev;
                }

                this.log("folderId = " + folderId);
                int prevInFolder;
                if (relativeOrderChanged) {
                    // Relative mode places children starting from the folder's first child; with
                    // folderId -1 that is the first top-level favorite.
                    prevInFolder = this.getNextId(folderId);
                } else {
                    prevInFolder = -1;
                }

                Iterator items = folder.getChildren().iterator();

                while (true) {
                    if (!items.hasNext()) {
                        prev = prevOutside;
                        break;
                    }
                    PushedFavoriteItem item = (PushedFavoriteItem) items.next();
                    this.log("prevInFolder = " + prevInFolder + ", title = " + this.getTitle(prevInFolder));
                    if (this.isNewPushId(item.favoriteId)) {
                        // A new push id the user deleted is not recreated; prev = 0 marks that
                        // nothing was placed.
                        if (!this.isDeleted(item.favoriteId)) {
                            this.log("new pushed, pushed id = " + item.favoriteId + ", title = " + item.title);
                            int itemPrev;
                            if (folderId == -1) {
                                itemPrev = prevOutside;
                            } else {
                                itemPrev = prevInFolder;
                            }

                            // addPushedItem throws when PushedFavoriteManager has no thumbnail for
                            // the push id, so the exception leaves this method.
                            prev = this.addPushedItem(folderId, itemPrev, item, this.getThumbData(item.favoriteId));
                        } else {
                            prev = 0;
                        }
                    } else {
                        this.log("already existed, pushed id = " + item.favoriteId + ", title = " + item.title);
                        prev = (Integer) this.pushIdToFavoriteId.get(item.favoriteId);
                        // The title or extra is updated when it differs; the thumbnail is fetched
                        // again only when the extra differs from the cached value, else null is
                        // passed.
                        if (this.needsUpdate(prev, item.favoriteId, item.title, item.extra)) {
                            this.log("title or thumb updated...");
                            byte[] thumbData;
                            if (this.isTitleChanged(item.favoriteId, item.extra)) {
                                thumbData = this.getThumbData(item.favoriteId);
                            } else {
                                thumbData = null;
                            }
                            this.updateFavoriteItem(prev, item.title, item.extra, thumbData);
                        }

                        if (!relativeOrderChanged) {
                            int itemPrev;
                            if (folderId == -1) {
                                itemPrev = prevOutside;
                            } else {
                                itemPrev = prevInFolder;
                            }

                            this.moveFavorite(prev, folderId, itemPrev);
                        } else {
                            // In relative mode an existing child stays where it is and counts as
                            // not placed.
                            prev = 0;
                        }
                    }

                    // prev 0 keeps the previous in-folder position; any other value becomes the
                    // position for the next child.
                    if (prev != 0) {
                        // Without a folder only the first placed item goes to the top level.
                        if (folderId == -1) {
                            break;
                        }
                    } else {
                        prev = prevInFolder;
                    }
                    prevInFolder = prev;
                }
                // After an existing folder in keep-order mode, the next top-level entry is
                // positioned relative to the folder.
                if (!relativeOrderChanged && folderId != -1) {
                    prev = folderId;
                }
            } else {
                PushedFavoriteItem item = (PushedFavoriteItem) pushed;
                if (this.isNewPushId(item.favoriteId)) {
                    // Deleted new items are skipped and prev keeps its value.
                    if (this.isDeleted(item.favoriteId)) {
                        continue;
                    }

                    this.log("new pushed, pushed id = " + item.favoriteId + ", title = " + item.title);
                    prev = this.addPushedItem(-1, prev, item, this.getThumbData(item.favoriteId));
                } else {
                    this.log("already existed, pushed id = " + item.favoriteId + ", title = " + item.title);
                    int existingId = (Integer) this.pushIdToFavoriteId.get(item.favoriteId);
                    if (this.needsUpdate(existingId, item.favoriteId, item.title, item.extra)) {
                        this.log("title or thumb updated...");
                        byte[] thumbData;
                        if (this.isTitleChanged(item.favoriteId, item.extra)) {
                            thumbData = this.getThumbData(item.favoriteId);
                        } else {
                            thumbData = null;
                        }
                        this.updateFavoriteItem(existingId, item.title, item.extra, thumbData);
                    }

                    // Only keep-order mode moves existing items; relative mode leaves them in
                    // place and prev unchanged.
                    if (!relativeOrderChanged) {
                        this.moveFavorite(existingId, -1, prev);
                        prev = existingId;
                    }
                }
            }
        }

        // Deletes top-level folders left with no children, for example folders whose pushed
        // children were all removed as stale.
        for (int i = 0; i < this.root.notifyVisualStateChanged(); ++i) {
            Favorite favorite = this.root.getFavorite(i);
            if (favorite.isContainer() && ((FavoriteContainer) favorite).notifyVisualStateChanged() == 0) {
                this.deleteFavorite(favorite.getId());
            }
        }

        // The baseline is saved only when no reordering was detected; after a change it is left as
        // it was.
        if (!changed) {
            this.saveLocalOrder();
        }
    }


    public boolean isDeleted(int pushId) {
        synchronized (this.deletedPushedIds) {
            return this.deletedPushedIds.contains(pushId);
        }
    }

    /**
     * Also true when no value is cached. Example: cache {5: "a"} gives false for (5, "a"), true
     * for (5, "b") and true for (6, "a").
     */
    public boolean isTitleChanged(int id, String title) {
        assert title != null;
        synchronized (idToTitle) {
            return !idToTitle.containsKey(id) || !title.equals(idToTitle.get(id));
        }
    }

    public int getThumbSize() {
        return this.thumbSize;
    }


    /**
     * Returns -1 when the request is queued. A non-empty preferredUrl replaces url, and the
     * favorite is created at the end of the top level.
     */
    public int addFavorite(String title, String url, String preferredUrl) {
        int id = -1;
        if (this.bream == null) {
            this.pendingCreates.add(new FavoriteManager$PendingFavCreate(title, url, preferredUrl));
        } else {
            int rootId = this.getRoot().getId();
            int position = this.bream.api.getEndPosition(rootId);
            if (!TextUtils.isEmpty(preferredUrl)) {
                url = preferredUrl;
            }
            id = this.bream.api.createFavorite(-1, position, title, url);
        }
        return id;
    }

    /**
     * Returns -1 and creates nothing when thumbData is null; otherwise it creates a favorite with
     * push id 0 and an empty extra. It uses bream directly, so it needs init first.
     */
    public int addFavoriteWithThumb(String title, String url, byte[] thumbData) {
        int id = -1;
        if (thumbData != null) {
            int rootId = this.getRoot().getId();
            int position = this.bream.api.getEndPosition(rootId);
            id = this.bream.api.createPushedFavorite(-1, position, 0, title, url, "", thumbData);
        }
        return id;
    }

    public Favorite findByUrl(String url, boolean canBeFolder) {
        return this.findFavorite(new FavoriteManager$2(this, url, canBeFolder), this.getRoot());
    }

    /**
     * Same search with canBeFolder false.
     */
    public Favorite getByUrl(String url) {
        return this.findByUrl(url, false);
    }

    public void removeBatchListener(FavoriteManager$BatchProcessingListener listener) {
        this.batchListeners.remove(listener);
    }

    public FavoriteContainer getRoot() {
        return this.root;
    }

    public Index getIndex() {
        return this.index;
    }

    public int getPlaceholderResId() {
        return R.drawable.placeholder;
    }

    /**
     * Builds a new File each call from the path init set.
     */
    public File getSavedPagesDir() {
        return new File(this.savedPagesDir);
    }

    public void beginBatch() {
        ++this.batchDepth;
        if (this.batchDepth == 1) {
            Iterator iterator = this.batchListeners.iterator();

            // Fires only when the outermost batch starts: begin, begin, end, end gives one start
            // and one end notification.
            while (iterator.hasNext()) {
                ((FavoriteManager$BatchProcessingListener) iterator.next()).onBatchProcessingStarted();
            }
        }

    }

    public void endBatch() {
        // Unbalanced calls would drive the depth negative when assertions are off, and the
        // listeners would then never fire again.
        assert batchDepth > 0;

        --this.batchDepth;
        if (this.batchDepth == 0) {
            Iterator iterator = this.batchListeners.iterator();

            while (iterator.hasNext()) {
                ((FavoriteManager$BatchProcessingListener) iterator.next()).onBatchProcessingEnded();
            }
        }

    }

    /**
     * Removes only the file; the in-memory pushedOrder keeps its value.
     */
    public void deleteLocalOrder() {
        File file = new File(this.pushedDir, "local_pushed_orders.dat");
        file.delete();
    }

    /**
     * A missing file is replaced with the current order, so the first merge afterwards finds no
     * change.
     */
    public void loadLocalOrder() {
        File file = new File(this.pushedDir, "local_pushed_orders.dat");
        if (file.exists()) {
            ObjectInputStream stream = null;

            try {
                stream = new ObjectInputStream(new FileInputStream(file));
                this.pushedOrder = (ArrayList) stream.readObject();
            } catch (Exception e) {
                this.log(e.getMessage());
            } finally {
                IOUtils.closeAllQuietly(new Closeable[]{stream});
            }

        } else {
            this.saveLocalOrder();
        }
    }

    /**
     * Clears the bream store and the title cache; the push-id lists and maps are not touched here.
     */
    void reset() {
        this.bream.api.clear();
        this.clearTitleCache();
    }

    /**
     * Recurses through folders at any depth, so the array ends up with leaf urls in tree order.
     */
    private static void appendUrl(Favorite favorite, JSONArray urls) {
        assert urls != null;

        if (favorite.isContainer()) {
            appendUrls((FavoriteContainer) favorite, urls);
        } else {
            urls.put(((BreamFavorite) favorite).getUrl());
        }

    }

    public static void appendUrls(FavoriteContainer container, JSONArray urls) {
        assert container != null;

        int count = container.notifyVisualStateChanged();

        for (int i = 0; i < count; i++) {
            appendUrl(container.getFavorite(i), urls);
        }

    }

    /**
     * True when the stored title differs from the pushed one, or the pushed extra differs from the
     * cached value for the push id.
     */
    private boolean needsUpdate(int id, int pushId, String title, String extra) {
        assert title != null;

        boolean update;
        if (title.equals(this.getTitle(id)) && !this.isTitleChanged(pushId, extra)) {
            update = false;
        } else {
            update = true;
        }

        return update;
    }

    /**
     * Returns whether an id was added, which onFavoriteRemoved ORs together to decide on saving.
     */
    private boolean addPushId(Favorite favorite, List list) {
        int pushId = favorite.getPushId();
        if (pushId != 0) {
            list.add(pushId);
        }

        return pushId != 0;
    }

    /**
     * Counts children that would be placed: new and not deleted, or already existing in keep-order
     * mode, and stops at two. Example: [new, deleted-new, existing] in relative mode counts 1, so
     * false.
     */
    private boolean hasMultipleNewItems(PushedFavoriteFolder folder, boolean relativeOrderChanged) {
        boolean multiple = false;
        int count = 0;
        Iterator iterator = folder.getChildren().iterator();

        while (iterator.hasNext()) {
            PushedFavorite pushed = (PushedFavorite) iterator.next();
            if (this.isNewPushId(pushed.favoriteId)) {
                if (this.isDeleted(pushed.favoriteId)) {
                    continue;
                }
            } else if (relativeOrderChanged) {
                continue;
            }

            count++;
            if (count > 1) {
                multiple = true;
                break;
            }
        }
        return multiple;

    }


    int addPushedFolder(int prev, PushedFavoriteFolder folder) {
        return this.bream.api.createPushedFolder(prev, folder.favoriteId, folder.title);
    }

    /**
     * Callers pass getThumbData directly, so a push id without a stored thumbnail fails here
     * rather than creating a favorite without an image.
     */
    int addPushedItem(int parentId, int prev, PushedFavoriteItem item, byte[] rawThumbData) {
        if (rawThumbData == null) {
            throw new IllegalArgumentException("rawThumbData == null!!!");
        } else {
            int id = this.bream.api.createPushedFavorite(parentId, prev, item.favoriteId, item.title, item.url, item.extra, rawThumbData);
            return id;
        }
    }

}
