/*
 * Pre-generates and prunes the on-disk thumbnails for the favorites grid. Three inputs must all
 * arrive, in any order, before it starts: the startup task that marks the disk cache ready, a
 * non-zero grid height, and at least one slot size reported by ThumbnailRequest. Starting
 * generates thumbnails for the leading root items, deletes cache files not named in pendingKeys,
 * and observes the whole favorites tree. After that, changed or added items are handled at once,
 * while moves and removals set a flag and post a refresh 3000 ms later; while that flag is set,
 * the immediate handling is skipped.
 */
package unnamed;

import android.os.AsyncTask;

import com.opera.android.utilities.OpLog;
import com.opera.android.utilities.SystemUtil;
import com.opera.android.utilities.ThumbnailProvider;
import com.opera.base.ThreadUtils;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the thumbnail disk cache in sync with the items shown in the favorites grid.
 */
public class ThumbnailCacheController implements BaseGridItem.ItemObserver, FavoriteFolder.FolderListener, FavoritesGridView.HeightListener, ThumbnailRequest.SlotListener {
    // refreshes the thumbnails once pending moves and removals have settled
    private final Runnable flushRunnable = new Runnable() {
        @Override
        public void run() {
            // The flag is cleared before refreshing, so moves or removals that arrive later can
            // schedule a new flush.
            flushScheduled = false;
            refreshFirst();
        }
    };
    /**
     * Number of root items that get thumbnails, taken from the grid height callback; zero keeps
     * the cache from starting.
     */
    private int maxThumbnails;
    private boolean thumbnailCacheReady;
    private boolean flushScheduled;
    /**
     * Set at the end of initCache so tryStart initialises at most once.
     */
    private boolean start;

    private ThumbnailRequest.SizeKey primaryRequest, secondaryRequest;

    // files that should not be deleted
    private final Set<String> pendingKeys = new HashSet<String>();

    /**
     * Each of the three inputs (height, slot size, disk cache task) calls tryStart, so startup
     * happens on whichever arrives last.
     */
    public void start() {
        FavoritesGridView.setHeightListener(this);
        ThumbnailRequest.setSharedListener(this);
        StartupTaskQueue.getInstance().enqueue(new StartupTaskQueue.Task(StartupTaskQueue.TaskType.CreateThumbnailDiskCache) {
            @Override
            public void run() {
                thumbnailCacheReady = true;
                tryStart();
            }
        });
    }

    @Override
    public void onHeightChanged(int size) {
        maxThumbnails = size;
        tryStart();
    }

    @Override
    public void onSlotAssigned(boolean primary, ThumbnailRequest.SizeKey key) {
        if (primary) {
            primaryRequest = key;
        } else {
            secondaryRequest = key;
        }
        tryStart();
    }

    /**
     * Example: cache ready, height 8 and only a secondary slot known is enough to start; a height
     * of 0 or no slot at all keeps waiting.
     */
    private void tryStart() {
        if (!start && thumbnailCacheReady && maxThumbnails > 0 && (primaryRequest != null || secondaryRequest != null)) {
            initCache();
        }
    }

    /**
     * When isPinned() is true the item is treated as a FavoriteFolder: it gets a folder listener
     * and its isRecentlyClicked() children are walked recursively; any other item gets an item
     * observer.
     */
    private void watchTree(BaseGridItem item) {
        if (!item.isPinned()) {
            item.addObserver(this);
        } else {
            FavoriteFolder folder = (FavoriteFolder) item;
            folder.addObserver((FavoriteFolder.FolderListener) this);
            for (int i = 0, size = folder.isRecentlyClicked(); i < size; ++i) {
                BaseGridItem child = folder.getChild(i);
                watchTree(child);
            }
        }
    }

    private void unwatchTree(BaseGridItem item) {
        if (!item.isPinned()) {
            item.removeObserver(this);
        } else {
            FavoriteFolder folder = (FavoriteFolder) item;
            folder.removeObserver((FavoriteFolder.FolderListener) this);
            for (int i = 0, size = folder.isRecentlyClicked(); i < size; ++i) {
                BaseGridItem child = folder.getChild(i);
                unwatchTree(child);
            }
        }
    }

    /**
     * refreshFirst must run before purgeStaleFiles, because the cache names it records in
     * pendingKeys are the only files the purge keeps; in the other order the current thumbnails
     * would be deleted too.
     */
    private void initCache() {
        refreshFirst();

        // check if disk files match memory, purge unmatched file
        purgeStaleFiles();

        watchTree(FavoriteManager.getInstance().getRootFolder());
        start = true;
    }

    /**
     * Items with no slot for the wanted size or no thumbnail URL are skipped. A cache name already
     * in pendingKeys returns early; otherwise it is recorded and, when no file exists at
     * cacheDirectory/name, the bitmap is loaded in the background with loadBitmapCached.
     */
    private void generateThumbnail(BaseGridItem item, boolean primary) {
        ThumbnailRequest.SizeKey key = primary ? primaryRequest : secondaryRequest;
        if (key == null) return;

        if (item.getThumbnailUrl() == null) {
            return;
        }
        ThumbnailProvider.ThumbnailKey thumbnailKey = new ThumbnailProvider.ThumbnailKey(0,
                item.getThumbnailUrl(),
                FavoriteManager.getInstance().getPlaceholderResId(),
                key.width, key.height,
                key.rotation);
        final ThumbnailProvider.Thumbnail thumbnail = ThumbnailProvider.getInstance().getThumbnail(thumbnailKey);
        String cacheFileName = ThumbnailProvider.getCacheDirectory() +
                "/" + thumbnailKey.getCacheName();
        if (pendingKeys.contains(thumbnailKey.getCacheName())) {
            return;
        }
        pendingKeys.add(thumbnailKey.getCacheName());
        if (!new File(cacheFileName).exists()) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    thumbnail.loadBitmapCached(SystemUtil.getContext().getResources(), true);
                    return null;
                }
            }.execute();
        }
    }

    /**
     * Position among the siblings in the item's parent node.
     */
    private static int rankOf(BaseGridItem item) {
        return item.getParentNode().indexOfChild(item);
    }

    /**
     * Example: 12 root items with maxThumbnails 8 schedule items 0 to 7, while 3 root items
     * schedule all 3.
     */
    private void refreshFirst() {
        FavoriteFolder rootNode = FavoriteManager.getInstance().getRootFolder();
        int childrenSize = Math.min(rootNode.isRecentlyClicked(), maxThumbnails);
        for (int i = 0; i < childrenSize; ++i) {
            BaseGridItem favorite = rootNode.getChild(i);
            scheduleThumbnail(favorite);
        }
    }

    /**
     * A root item below maxThumbnails gets a primary thumbnail, or, if it is a folder, its first
     * four children get secondary ones. A nested item qualifies only if it is among the first four
     * in its parent and that parent ranks below maxThumbnails: with maxThumbnails 8, child 2 of
     * the folder at rank 5 is generated but child 4 is not.
     */
    private void scheduleThumbnail(BaseGridItem favorite) {
        if (favorite.getParentNode() == FavoriteManager.getInstance().getRootFolder()) {
            if (rankOf(favorite) >= maxThumbnails) {
                return;
            }
            if (favorite.isPinned()) {
                FavoriteFolder folder = (FavoriteFolder) favorite;
                for (int i = 0, size = Math.min(4,
                        folder.isRecentlyClicked()); i < size; ++i) {
                    BaseGridItem sub = folder.getChild(i);
                    generateThumbnail(sub, false);
                }
            } else {
                generateThumbnail(favorite, true);
            }
        } else if (rankOf(favorite) < 4 && rankOf(favorite.getParentNode()) < maxThumbnails) {
            generateThumbnail(favorite, false);
        }
    }

    /**
     * Deletes every entry in the cache directory whose name is not in pendingKeys, only logging
     * failed deletes; a missing or unreadable directory gives a null list and nothing is done.
     */
    private void purgeStaleFiles() {
        File f = new File(ThumbnailProvider.getCacheDirectory());
        String[] children = f.list();
        if (children == null) return;
        for (String chid : children) {
            if (pendingKeys.contains(chid)) continue;
            File childFile = new File(f, chid);
            if (!childFile.delete()) {
                OpLog.warn("ThumbnailDiskCache", "delete " + chid + "  in " + f.getAbsolutePath() + " failed");
            }
        }
    }

    @Override
    public void onItemChanged(BaseGridItem child, BaseGridItem.ChangeType type) {
        if (type == BaseGridItem.ChangeType.THUMBNAIL_CHANGED) {
            // While a flush is pending, direct work is skipped, since the delayed refresh will
            // regenerate the leading items.
            if (!flushScheduled) scheduleThumbnail(child);
        }
    }

    @Override
    public void onItemAdded(BaseGridItem favorite) {
        if (!flushScheduled) scheduleThumbnail(favorite);
        // From here on, the new item is observed, along with all children when it is a folder.
        watchTree(favorite);
    }

    @Override
    public void onItemMoved(BaseGridItem favorite, int pos) {
        scheduleFlush();
    }

    @Override
    public void onItemRemoved(BaseGridItem favorite, int pos) {
        // Observers are removed from the whole removed subtree before the delayed refresh.
        unwatchTree(favorite);
        scheduleFlush();
    }

    /**
     * Merges bursts of moves and removals: the first call posts flushRunnable 3000 ms ahead, and
     * later calls do nothing until it runs and clears the flag.
     */
    private void scheduleFlush() {
        if (!flushScheduled) {
            ThreadUtils.postOnUiThreadDelayed(flushRunnable, 3000);
            flushScheduled = true;
        }
    }
}
