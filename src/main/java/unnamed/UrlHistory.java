/*
 * Keeps an in-memory mirror of the native history records held by RecordFacade: a URL map sorted
 * by host-stripped URL for prefix search, plus a title index. load() registers a listener and
 * fills both from all record ids; after that the listener adds, refreshes or removes single
 * entries, posting HistoryChangeEvent for each and updating MostVisitedHistoryManager. In the
 * other direction, tab events write visits and page titles back to the native store through
 * HistoryEventHandler. One instance is created at class load and shared through getInstance.
 */
package unnamed;

import android.text.TextUtils;

import com.opera.android.EventDispatcher;
import com.opera.android.history.MostVisitedHistoryManager;
import com.opera.android.utilities.Index;
import com.opera.android.utilities.UrlUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class UrlHistory {
    /**
     * Created at class load, so the event handler is registered as soon as the class is first
     * used.
     */
    private static UrlHistory sInstance = new UrlHistory();

    private NativeHistoryListener nativeListener;
    private StringCallback syncCallback;

    // core model
    private final SortedMap<String, HistoryEntry> urlMap = new TreeMap<String, HistoryEntry>();
    /**
     * Entries by title; only entries with a non-empty title are added.
     */
    private final Index<HistoryEntry> titleIndex = new Index<HistoryEntry>();

    protected UrlHistory() {
        EventDispatcher.register(new HistoryEventHandler(), EventDispatcher.Group.Main);
    }

    public void setCallback(StringCallback callback) {
        this.syncCallback = callback;
    }

    public boolean hasEntries() {
        return !urlMap.isEmpty();
    }

    /**
     * The map key is the URL with its host prefix stripped, so two records whose URLs differ only
     * in that prefix share one slot: the later one replaces the earlier, whose title index entry
     * is then removed.
     */
    private void addEntry(int id, int seed, boolean fireEvent) {
        HistoryEntry entry = new HistoryEntry(id, seed);
        String url = entry.getUrl();
        HistoryEntry previous = urlMap.put(UrlUtils.stripHostPrefix(url), entry);
        if (null != previous) {
            titleIndex.remove(previous);
        }
        String title = entry.getTitle();
        if (!TextUtils.isEmpty(title)) {
            titleIndex.add(title, entry);
        }
        if (fireEvent) {
            EventDispatcher.post(new HistoryChangeEvent(HistoryChangeEvent.ChangeType.ADD, id, url, entry));
        }
    }

    /**
     * A REMOVE event is posted even when no entry matched the URL, and null is returned in that
     * case.
     */
    private HistoryEntry removeEntry(int id, String url) {
        HistoryEntry entry = urlMap.remove(UrlUtils.stripHostPrefix(url));
        if (null != entry) {
            titleIndex.remove(entry);
        }
        EventDispatcher.post(new HistoryChangeEvent(HistoryChangeEvent.ChangeType.REMOVE, id, url, null));
        return entry;
    }

    /**
     * Re-reads the record's current URL, drops the stored entry and adds it again with the same id
     * and position, so its title is re-indexed; listeners see a REMOVE followed by an ADD.
     */
    private void updateEntry(int id) {
        String url = RecordFacade.getInstance().getOwner(id);
        HistoryEntry entry = removeEntry(id, url);
        if (null != entry) {
            titleIndex.remove(entry);
            addEntry(entry.getId(), entry.getPosition(), true);
        }
    }

    /**
     * Positions count down from the first id: ids [7, 9, 4] get 2, 1 and 0. No events are fired
     * for this initial fill.
     */
    public void load() {
        nativeListener = new NativeHistoryListener();
        RecordFacade.getInstance().setChangeListener(nativeListener);
        int[] ids = RecordFacade.getInstance().getAllIds();
        for (int i = 0; i < ids.length; ++i) {
            addEntry(ids[i], ids.length - 1 - i, false);
            MostVisitedHistoryManager.getInstance().putId2(ids[i]);
        }
    }

    public static UrlHistory getInstance() {
        return sInstance;
    }

    /**
     * The callback receives only non-empty titles, while the native store always gets the triplet,
     * possibly with a null title.
     */
    void syncToNative(String title, String url, String referrer) {
        if (null != syncCallback && !TextUtils.isEmpty(title)) {
            syncCallback.accept(title);
        }
        RecordFacade.getInstance().setTriplet(title, url, referrer);
    }

    public int[] getIds() {
        return RecordFacade.getInstance().getIdsSorted();
    }

    public void removeNative(int id) {
        RecordFacade.getInstance().removeEntry(id);
    }

    public String getTitle(int id) {
        return RecordFacade.getInstance().getMimeType(id);
    }

    public String getUrl(int id) {
        return RecordFacade.getInstance().getOwner(id);
    }

    /**
     * The native listener is removed, reset and registered again, so the same instance keeps
     * receiving changes; the map and index are emptied before HistoryClearedEvent is posted.
     */
    public void clear() {
        RecordFacade.getInstance().removeChangeListener(nativeListener);
        RecordFacade.getInstance().resetChangeListener();
        RecordFacade.getInstance().setChangeListener(nativeListener);

        urlMap.clear();
        titleIndex.clear();

        EventDispatcher.post(new HistoryClearedEvent());
    }

    public void markDeleted(int id) {
        RecordFacade.getInstance().markRead(id);
    }

    public Index<HistoryEntry> getTitleIndex() {
        return this.titleIndex;
    }

    /**
     * Returns the live map itself, so changes made through it alter this history.
     */
    public SortedMap<String, HistoryEntry> getUrlMap() {
        return urlMap;
    }

    /**
     * Keys are sorted, so tailMap starts at the first key not below the prefix, and every
     * following key is still checked with startsWith. Example: keys ab, abc and b with prefix ab
     * return ab and abc.
     */
    public List<HistoryEntry> findByPrefix(String prefix) {
        prefix = UrlUtils.stripHostPrefix(prefix);
        SortedMap<String, HistoryEntry> tail = urlMap.tailMap(prefix);
        List<HistoryEntry> list = new ArrayList<HistoryEntry>();
        for (Map.Entry<String, HistoryEntry> entry : tail.entrySet()) {
            if (entry.getKey().length() >= prefix.length() && entry.getKey().startsWith(prefix)) {
                list.add(entry.getValue());
            }
        }
        return list;
    }

    class HistoryEventHandler {
        @Subscribe
        public void onTabActive(TabActiveEvent event) {
            syncTab(event.tab);
        }

        // records the page title for the URL once it is known
        @Subscribe
        public void onTextToggle(TextToggleEvent event) {
            final String url = event.tab.getUrl();
            final String label = event.text;
            // A title is stored only when the event is not enabled, the URL and label are both
            // non-empty, the label is not the loading placeholder and the tab is not excluded from
            // visits.
            if (!event.enabled && !TextUtils.isEmpty(url) && !TextUtils.isEmpty(label)
                    && !WebPageTab.LOADING_TITLE.equals(label)) {
                if (!event.tab.isExcludedFromVisits()) {
                    storeProperty(url, label);
                }
            }
        }

        private void storeProperty(String url, String label) {
            final RecordFacade record = RecordFacade.getInstance();
            record.setProperty(url, label);
        }

        /**
         * Tabs with no URL are ignored, an empty title is passed on as null, and tabs excluded
         * from visits are not recorded.
         */
        private void syncTab(Tab tab) {
            String url = tab.getUrl();
            String title = tab.getTitle();
            String referrer = tab.getReferrer();
            if (TextUtils.isEmpty(url)) {
                return;
            }
            if (!tab.isExcludedFromVisits()) {
                syncToNative(TextUtils.isEmpty(title) ? null : title, url,
                        referrer);
            }
        }
    }

    class NativeHistoryListener extends RecordFacade.ChangeListener {
        @Override
        public void onChanged(int id) {
            // A new native record enters at position 0 and fires an ADD event; the most-visited
            // manager is told as well.
            addEntry(id, 0, true);
            MostVisitedHistoryManager.getInstance().putId2(id);
        }

        @Override
        public void onFlagChanged(int id, boolean flag) {
            updateEntry(id);
            MostVisitedHistoryManager.getInstance().putId2(id);
        }

        @Override
        public void onChangedWith(int id, String url, boolean flag) {
            removeEntry(id, url);
            MostVisitedHistoryManager.getInstance().removeId2(id, true);
        }
    }
}
