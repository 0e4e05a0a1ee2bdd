/*
 * Keeps disk-cached thumbnails for the favorites visible on the first page and removes files for
 * all others. Starting waits for four inputs: delayed initialization, the max shown cell count,
 * and at least one of the primary or secondary metrics, each arriving through its own callback
 * into tryStart. On start it caches the visible thumbnails, deletes files not recorded in
 * cachedKeys, and listens to every favorite. Later additions and thumbnail changes refresh single
 * entries, while removals and moves schedule a full visible pass 3 seconds later.
 */
package com.opera.android.favorites;

import android.os.Handler;
import android.os.Looper;

import com.opera.android.DelayedInitializationManager;
import com.opera.android.utilities.OpLog;
import com.opera.android.utilities.ThumbnailProvider;
import com.opera.android.utilities.ThumbnailProvider$Thumbnail;
import com.opera.android.utilities.ThumbnailProvider$ThumbnailKey;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class ThumbnailDiskCache implements Favorite.FavoriteListener, FavoriteContainer.ContainerListener, FavoriteGridView$OnMaxShownCellsInFavoritePageCalculatedListener, ThumbnailIcon$OnThumbnailMetricsCalculatedListener {
    /**
     * Primary metrics size top-level thumbnails; secondary metrics size thumbnails shown inside
     * folders.
     */
    private ThumbnailIcon$ThumbnailMetrics primaryMetrics;
    private ThumbnailIcon$ThumbnailMetrics secondaryMetrics;
    private boolean initialized;
    boolean ready;
    private int maxShownCells;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable delayedTask = new ThumbnailDiskCache$1(this);
    /**
     * True from scheduleCleanup until the delayed task runs; while set, single-entry refreshes are
     * skipped because the pending pass covers them.
     */
    boolean delayPending;

    /**
     * Each key file name is recorded once in cachedKeys, whether or not a load is started, which
     * keeps the file from deletion. A load runs only when no file exists yet. Nothing happens
     * without metrics for the chosen size or without a thumbnail URL.
     */
    private void cacheThumbnail(Favorite child, boolean primary) {
        ThumbnailIcon$ThumbnailMetrics metrics = primary ? this.primaryMetrics : this.secondaryMetrics;
        if (metrics != null && child.getThumbnailUrl() != null) {
            ThumbnailProvider$ThumbnailKey thumbnailKey = new ThumbnailProvider$ThumbnailKey(0, child.getThumbnailUrl(), FavoriteManager.getInstance().getPlaceholderResId(), metrics.width, metrics.height, metrics.radius);
            ThumbnailProvider$Thumbnail thumbnail = ThumbnailProvider.getInstance().getThumbnail(thumbnailKey);
            String outputFilePath = ThumbnailProvider.getCacheDirectory() + "/" + thumbnailKey.getFileName();
            if (!this.cachedKeys.contains(thumbnailKey.getFileName())) {
                this.cachedKeys.add(thumbnailKey.getFileName());
                if (!new File(outputFilePath).exists()) {
                    (new ThumbnailDiskCache$3(this, thumbnail)).execute(new Void[0]);
                }
            }
        }
    }

    /**
     * Starts once, and only when ready, a positive cell count and at least one set of metrics are
     * present; every input callback calls this, so the last one to arrive triggers start.
     */
    final void tryStart() {
        if (!this.initialized) {
            if (this.ready) {
                if (this.maxShownCells > 0) {
                    if (this.primaryMetrics != null || this.secondaryMetrics != null) {
                        this.start();
                    }
                }
            }
        }
    }

    /**
     * isPinned selects the container case; containers get a container listener and their children
     * are registered recursively.
     */
    private void registerListeners(Favorite f) {
        if (!f.isPinned()) {
            f.addListener(this);
        } else {
            FavoriteContainer container = (FavoriteContainer) f;
            container.addContainerListener(this);
            int count = container.getFavoriteCount();

            for (int i = 0; i < count; ++i) {
                this.registerListeners(container.getFavorite(i));
            }
        }

    }

    /**
     * cacheVisible must run before deleteStaleThumbnails, because deletion keeps only the names
     * that cacheVisible recorded in cachedKeys.
     */
    private void start() {
        assert this.maxShownCells > 0;

        this.cacheVisible();
        this.deleteStaleThumbnails();
        this.registerListeners(FavoriteManager.getInstance().getRoot());
        this.initialized = true;
    }

    private void unregisterListeners(Favorite f) {
        if (!f.isPinned()) {
            f.removeListener(this);
        } else {
            FavoriteContainer container = (FavoriteContainer) f;
            container.removeContainerListener(this);
            int count = container.getFavoriteCount();

            for (int i = 0; i < count; ++i) {
                this.unregisterListeners(container.getFavorite(i));
            }
        }

    }

    private static int indexIn(Favorite f) {
        return f.getContainer().indexOfFavorite(f);
    }

    /**
     * Refreshes only the first maxShownCells root entries; with 20 favorites and 8 cells, indices
     * 0 to 7 are cached.
     */
    final void cacheVisible() {
        FavoriteContainer virtualFolder = FavoriteManager.getInstance().getRoot();
        int rootCount = Math.min(virtualFolder.getFavoriteCount(), this.maxShownCells);

        for (int i = 0; i < rootCount; ++i) {
            this.refreshFavorite(virtualFolder.getFavorite(i));
        }

    }

    /**
     * A null listing, for example when the directory is missing, is skipped; a failed delete is
     * only logged.
     */
    private void deleteStaleThumbnails() {
        File outputDir = new File(ThumbnailProvider.getCacheDirectory());
        String[] cached = outputDir.list();
        if (cached != null) {
            for (String name : cached) {
                if (!this.cachedKeys.contains(name)) {
                    File file = new File(outputDir, name);
                    if (!file.delete()) {
                        OpLog.warn("ThumbnailDiskCache", "delete " + name + "  in " + outputDir.getAbsolutePath() + " failed");
                    }
                }
            }
        }

    }

    /**
     * For a root entry with index below maxShownCells, a plain favorite gets a primary thumbnail,
     * and a pinned container gets secondary thumbnails for its first 4 children. A nested favorite
     * is cached only if its own index is below 4 and its container's index is below maxShownCells.
     */
    private void refreshFavorite(Favorite f) {
        if (f.getContainer() == FavoriteManager.getInstance().getRoot()) {
            if (indexIn(f) < this.maxShownCells) {
                if (!f.isPinned()) {
                    this.cacheThumbnail(f, true);
                } else {
                    FavoriteContainer c = (FavoriteContainer) f;
                    int subCount = Math.min(4, c.getFavoriteCount());

                    for (int i = 0; i < subCount; ++i) {
                        this.cacheThumbnail(c.getFavorite(i), false);
                    }
                }
            }
        } else if (indexIn(f) < 4 && indexIn(f.getContainer()) < this.maxShownCells) {
            this.cacheThumbnail(f, false);
        }

    }

    /**
     * Coalesces bursts of removals and moves into one pass 3000 ms later, since indices shift and
     * visibility must be recomputed.
     */
    private void scheduleCleanup() {
        if (!this.delayPending) {
            this.handler.postDelayed(this.delayedTask, 3000L);
            this.delayPending = true;
        }

    }

    /**
     * Registers for the cell-count and metrics callbacks and queues the delayed-init task that
     * sets ready.
     */
    public void setUp() {
        FavoriteGridView.setOnMaxShownCellsInFavoritePageCalculatedListener(this);
        ThumbnailIcon.setOnThumbnailMetricsCalculatedListener(this);
        DelayedInitializationManager.getInstance().addTask(new ThumbnailDiskCache$2(this, DelayedInitializationManager.TaskType.CreateThumbnailDiskCache));
    }

    @Override
    public void onMaxShownCellsInFavoritePageCalculated(int maxShownCellsInFavoritePage) {
        this.maxShownCells = maxShownCellsInFavoritePage;
        this.tryStart();
    }

    /**
     * Listeners are attached even while a pass is pending, so later changes to the new entry are
     * still seen.
     */
    @Override
    public void onFavoriteAdded(Favorite addedFavorite) {
        if (!this.delayPending) {
            this.refreshFavorite(addedFavorite);
        }

        this.registerListeners(addedFavorite);
    }

    @Override
    public void onFavoriteRemoved(Favorite removedFavorite, int from) {
        this.unregisterListeners(removedFavorite);
        this.scheduleCleanup();
    }

    @Override
    public void onFavoriteChanged(Favorite f, Favorite.UpdateReason reason) {
        if (reason == Favorite.UpdateReason.THUMBNAIL_CHANGED && !this.delayPending) {
            this.refreshFavorite(f);
        }

    }

    @Override
    public void onThumbnailMetricsCalculated(boolean isPrimary, ThumbnailIcon$ThumbnailMetrics metrics) {
        if (isPrimary) {
            this.primaryMetrics = metrics;
        } else {
            this.secondaryMetrics = metrics;
        }

        this.tryStart();
    }

    /**
     * File names of every key cached so far; entries are only added, so a file once recorded is
     * never deleted by deleteStaleThumbnails.
     */
    private final Set cachedKeys = new HashSet();

    @Override
    public void onFavoriteMoved(Favorite movedFavorite, int to) {
        this.scheduleCleanup();
    }
}
