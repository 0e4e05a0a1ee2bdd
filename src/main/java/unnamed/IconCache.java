/*
 * Keeps one cache entry per normalized page URL, holding a softly referenced icon bitmap and the
 * set of owners (bookmarks, saved pages, history ids) that want it. Bookmark and history events
 * add or drop owners through addRequest and removeRequest. When an entry loses its last owner, its
 * URL goes into pendingKeys, and one posted cleanupTask later evicts the entries that are still
 * unowned. The get methods normalize the URL and render a default icon through IconRenderer when
 * the soft reference is empty, then store the result. IconLoader later pushes downloaded icons
 * back in through putBitmap.
 */
package unnamed;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.LruCache;

import com.opera.android.EventDispatcher;
import com.opera.android.savedpages.SavedPage;
import com.opera.android.utilities.DrarinoUrlUtils;
import com.opera.android.utilities.SystemUtil;
import com.opera.base.ThreadUtils;
import com.tencent.mtt.R;

import java.lang.ref.SoftReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class IconCache {
    private static IconCache instance;
    private final CacheEventListener receiver = new CacheEventListener();
    /**
     * LruCache counts each entry as one by default, so at most 100 URLs are kept. The least
     * recently used entry is dropped even if it still has owners, and a later get or addRequest
     * creates it again.
     */
    private final LruCache<String, CacheEntry> bitmapCache = new LruCache<>(100);
    /**
     * URLs whose entries became ownerless since the last cleanup run; an empty set means no
     * cleanupTask is pending.
     */
    private final Set<String> pendingKeys = new HashSet<>();
    /**
     * Evicts only entries that are still ownerless when it runs, so a URL that is requested again
     * between scheduling and running keeps its entry.
     */
    private final Runnable cleanupTask = new Runnable() {
        @Override
        public void run() {
            Set<String> keys = pendingKeys;
            for (String key2 : keys) {
                CacheEntry entry = bitmapCache.get(key2);
                if (entry != null && !entry.hasListeners()) {
                    bitmapCache.remove(key2);
                }
            }
            // Clearing the set lets the next scheduleCleanup post the task again.
            keys.clear();
        }
    };
    private final int faviconSize;

    /**
     * Lazily creates the single instance, which registers listeners and queues icon requests as a
     * side effect; getCachedBitmap does not create it.
     */
    public static IconCache getInstance() {
        if (instance == null) {
            instance = new IconCache();
        }
        return instance;
    }

    private IconCache() {
        faviconSize = SystemUtil.getContext().getResources().getDimensionPixelSize(R.dimen.bookmark_history_favicon_size);
        // Owners for every bookmark and history id are registered 100 ms later by a posted task,
        // not during construction; until then, get calls create entries on demand.
        ThreadUtils.postDelayed(new Runnable() {
            @Override
            public void run() {
                queueAllBookmarkIcons();
                queueAllSpeedDialIcons();
            }
        }, 100);
        BookmarkManager2.getInstance().addListener(new BookmarkListener());
        EventDispatcher.register(receiver);
    }

    private Bitmap createDefaultBitmap(String key) {
        return IconRenderer.createIcon(faviconSize, faviconSize, key);
    }

    /**
     * Looks up or creates the entry for the normalized URL. The caller's key is added as an owner
     * only when the entry is new, so an existing entry keeps its current owner set. If the soft
     * reference was cleared or recycled, a default icon is rendered from the unnormalized URL and
     * stored. That render can return null, in which case null is returned and the next call
     * renders again.
     */
    private Bitmap fetchBitmap(String url, CacheKey cacheKey) {
        String key = DrarinoUrlUtils.getOriginalUrl(url);
        CacheEntry entry = bitmapCache.get(key);
        if (entry == null) {
            entry = new CacheEntry();
            bitmapCache.put(key, entry);
            entry.addListener(cacheKey);
        }
        Bitmap bitmap = entry.getBitmap();
        if (bitmap == null) {
            bitmap = createDefaultBitmap(url);
            entry.setBitmap(bitmap);
        }
        return bitmap;
    }

    public Bitmap getBookmarkBitmap(BookmarkItem bookmark) {
        return fetchBitmap(bookmark.getUrl(), new BookmarkKey(bookmark));
    }

    public Bitmap getBitmapById(int id) {
        String url = UrlHistory.getInstance().getUrl(id);
        return fetchBitmap(url, new FaviconKey(id, url));
    }

    public Bitmap getSavedPageBitmap(SavedPage page) {
        return fetchBitmap(page.getUrl(), new SavedPageKey(page));
    }

    /**
     * One cache slot: the owners that want this URL's icon and a soft reference to the bitmap,
     * which the VM may clear under memory pressure. Owners live in a HashSet, so two keys for the
     * same bookmark id, saved page id or history id count once.
     */
    class CacheEntry {
        private final Set<CacheKey> listeners;
        private SoftReference<Bitmap> bitmapRef;

        CacheEntry() {
            listeners = new HashSet<>();
        }

        boolean hasListeners() {
            return !listeners.isEmpty();
        }

        void addListener(CacheKey key) {
            listeners.add(key);
        }

        /**
         * Cleanup uses the removed key's getKey as the URL and is scheduled whenever the set ends
         * up empty, even if the key was not in it.
         */
        void removeListener(CacheKey key) {
            listeners.remove(key);
            if (listeners.isEmpty()) {
                scheduleCleanup(key.getKey());
            }
        }

        /**
         * Drops every history-id owner (FaviconKey) and keeps bookmark and saved-page owners. An
         * entry owned by one FaviconKey and one BookmarkKey keeps the bookmark and stays; one
         * owned only by FaviconKeys is scheduled for eviction.
         */
        void pruneTransientRequests() {
            Iterator<CacheKey> iterator = listeners.iterator();
            String keyForCleanup = null;
            while (iterator.hasNext()) {
                CacheKey key = iterator.next();
                // The URL for cleanup is taken from the first owner seen; an entry that starts
                // with no owners is left alone.
                if (keyForCleanup == null) keyForCleanup = key.getKey();
                if (key instanceof FaviconKey) {
                    iterator.remove();
                }
            }
            if (keyForCleanup != null && listeners.isEmpty()) {
                scheduleCleanup(keyForCleanup);
            }
        }

        /**
         * A cleared or recycled bitmap is reported as null and the reference is dropped, so
         * callers render again.
         */
        Bitmap getBitmap() {
            Bitmap bitmap = null;
            if (bitmapRef != null) {
                bitmap = bitmapRef.get();
                if (bitmap == null || bitmap.isRecycled()) {
                    bitmap = null;
                    bitmapRef = null;
                }
            }
            return bitmap;
        }

        /**
         * Null or recycled bitmaps are not stored, which leaves the entry empty.
         */
        void setBitmap(Bitmap bitmap) {
            if (bitmap == null || bitmap.isRecycled()) {
                bitmapRef = null;
            } else {
                bitmapRef = new SoftReference<>(bitmap);
            }
        }
    }

    /**
     * Stores a downloaded icon only into an entry that already exists. The URL is used as given,
     * so callers must pass the normalized form, as IconLoader does with its key. With no entry,
     * the bitmap is dropped.
     */
    void putBitmap(String url, final Bitmap bitmap) {
        if (TextUtils.isEmpty(url) || bitmap == null) {
            return;
        }
        CacheEntry entry = bitmapCache.get(url);
        if (entry != null) {
            entry.setBitmap(bitmap);
        }
    }

    /**
     * Read-only lookup that returns null before the singleton exists, when no entry exists, or
     * when the soft reference was cleared.
     */
    public static Bitmap getCachedBitmap(String url) {
        if (instance != null) {
            url = DrarinoUrlUtils.getOriginalUrl(url);
            CacheEntry entry = instance.bitmapCache.get(url);
            if (entry != null) {
                return entry.getBitmap();
            }
        }
        return null;
    }

    static boolean hasCachedBitmap(String url) {
        return getCachedBitmap(url) != null;
    }

    interface CacheKey {
        String getKey();
    }

    /**
     * Owner key for a bookmark, equal and hashed by bookmark id, so a fresh key built from the
     * same bookmark can remove an earlier one.
     */
    static class BookmarkKey implements CacheKey {
        private final BookmarkItem bookmark;

        BookmarkKey(BookmarkItem bookmark) {
            this.bookmark = bookmark;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) return true;
            if (obj instanceof BookmarkKey) {
                BookmarkKey key = (BookmarkKey) obj;
                return bookmark == key.bookmark || bookmark.getId() == key.bookmark.getId();
            }
            return false;
        }

        @Override
        public int hashCode() {
            return bookmark.getId();
        }

        /**
         * Reads the bookmark's URL at call time, so it reflects the URL the item has when cleanup
         * is scheduled.
         */
        @Override
        public String getKey() {
            return DrarinoUrlUtils.getOriginalUrl(bookmark.getUrl());
        }
    }

    /**
     * Owner key for a history id; equality and hash use only the id, and the URL only supplies
     * getKey.
     */
    static class FaviconKey implements CacheKey {
        private final int id;
        private final String url;

        FaviconKey(int id, String url) {
            this.id = id;
            this.url = url;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) return true;
            if (obj instanceof FaviconKey) {
                FaviconKey key = (FaviconKey) obj;
                return id == key.id;
            }
            return false;
        }

        @Override
        public int hashCode() {
            return id;
        }

        @Override
        public String getKey() {
            return DrarinoUrlUtils.getOriginalUrl(url);
        }
    }

    /**
     * Owner key for a saved page, equal and hashed by the page's ID.
     */
    static class SavedPageKey implements CacheKey {
        private final SavedPage savedPage;

        SavedPageKey(SavedPage page) {
            savedPage = page;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) return true;
            if (obj instanceof SavedPageKey) {
                SavedPageKey key = (SavedPageKey) obj;
                return savedPage == key.savedPage || savedPage.getID() == key.savedPage.getID();
            }
            return false;
        }

        @Override
        public int hashCode() {
            return savedPage.getID();
        }

        @Override
        public String getKey() {
            return DrarinoUrlUtils.getOriginalUrl(savedPage.getUrl());
        }

    }

    private void queueBookmarkIcon(BookmarkItem bookmark) {
        queueBookmarkIconUrl(bookmark, bookmark.getUrl());
    }

    private void queueBookmarkIconUrl(BookmarkItem bookmark, String url) {
        addRequest(url, new BookmarkKey(bookmark));
    }

    private void removeBookmarkIcon(BookmarkItem bookmark) {
        removeRequest(bookmark.getUrl(), new BookmarkKey(bookmark));
    }

    /**
     * Registers the root folder's direct bookmarks and the bookmarks returned by each direct
     * subfolder; subfolders with no children are skipped.
     */
    private void queueAllBookmarkIcons() {
        for (BookmarkEntry entry : BookmarkManager2.getInstance().getRootFolder().getChildren()) {
            if (entry.isFolder()) {
                BookmarkFolder folder = (BookmarkFolder) entry;
                if (folder.getChildCount() > 0) {
                    for (BookmarkItem item : folder.getBookmarks()) {
                        queueBookmarkIcon(item);
                    }
                }
            } else {
                queueBookmarkIcon((BookmarkItem) entry);
            }
        }
    }

    private void queueSpeedDialIcon(int id, String url) {
        addRequest(url, new FaviconKey(id, url));
    }

    private void removeSpeedDialIcon(int id, String url) {
        removeRequest(url, new FaviconKey(id, url));
    }

    /**
     * Registers one FaviconKey per id in UrlHistory, looking each URL up by id.
     */
    private void queueAllSpeedDialIcons() {
        for (int id : UrlHistory.getInstance().getIds()) {
            queueSpeedDialIcon(id, UrlHistory.getInstance().getUrl(id));
        }
    }

    /**
     * Iterates a snapshot copy of the cache; evictions happen later in cleanupTask, not during
     * this loop.
     */
    private void refreshCache() {
        for (CacheEntry entry : bitmapCache.snapshot().values()) {
            entry.pruneTransientRequests();
        }
    }

    /**
     * Mirrors bookmark changes into owner sets; folder entries are ignored.
     */
    class BookmarkListener implements BookmarkManager2.BookmarkListener {
        private BookmarkListener() {}

        @Override
        public void onItemAdded(BookmarkEntry entry) {
            if (!entry.isFolder()) {
                queueBookmarkIcon((BookmarkItem) entry);
            }
        }

        @Override
        public void onItemRemoved(BookmarkEntry entry) {
            if (!entry.isFolder()) {
                removeBookmarkIcon((BookmarkItem) entry);
            }
        }

        /**
         * A move between two items removes the source bookmark's key from the source URL's entry
         * and files the same key under the destination's URL.
         */
        @Override
        public void onItemMoved(BookmarkEntry source, BookmarkEntry dest) {
            if (!source.isFolder() && !dest.isFolder()) {
                BookmarkItem bookmark = (BookmarkItem) source;
                BookmarkItem dst = (BookmarkItem) dest;
                removeBookmarkIcon(bookmark);
                queueBookmarkIconUrl(bookmark, dst.getUrl());
            }
        }

        /**
         * Re-registers all bookmarks once the manager reports it has loaded; keys already present
         * collapse to one by id.
         */
        @Override
        public void onLoaded() {
            queueAllBookmarkIcons();
        }
    }

    /**
     * The task is posted only when the set goes from empty to non-empty, so a burst of removals
     * costs one cleanup run.
     */
    private void scheduleCleanup(String key) {
        if (pendingKeys.isEmpty()) {
            ThreadUtils.post(cleanupTask);
        }
        pendingKeys.add(key);
    }

    /**
     * Creates an entry with no bitmap if needed and adds the owner; the bitmap is rendered lazily
     * on the first get.
     */
    private void addRequest(String url, CacheKey key) {
        url = DrarinoUrlUtils.getOriginalUrl(url);
        CacheEntry entry = bitmapCache.get(url);
        if (entry == null) {
            entry = new CacheEntry();
            bitmapCache.put(url, entry);
        }
        entry.addListener(key);
    }

    /**
     * URLs with no entry are ignored.
     */
    private void removeRequest(String url, CacheKey key) {
        url = DrarinoUrlUtils.getOriginalUrl(url);
        CacheEntry entry = bitmapCache.get(url);
        if (entry != null) {
            entry.removeListener(key);
        }
    }

    class CacheEventListener {
        private CacheEventListener() {}

        /**
         * History ADD and REMOVE events use event.index as the id; other change types do nothing.
         */
        @Subscribe
        public void onFaviconEvent(HistoryChangeEvent event) {
            if (event.type == HistoryChangeEvent.ChangeType.ADD) {
                queueSpeedDialIcon(event.index, event.url);
            } else if (event.type == HistoryChangeEvent.ChangeType.REMOVE) {
                removeSpeedDialIcon(event.index, event.url);
            }
        }

        /**
         * A history clear drops all history-id owners through refreshCache.
         */
        @Subscribe
        public void onClearEvent(HistoryClearedEvent evt) {
            refreshCache();
        }
    }
}
