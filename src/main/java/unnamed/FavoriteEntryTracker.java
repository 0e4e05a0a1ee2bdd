/*
 * Keeps a badged favorites grid item for each tab and, when that tab becomes active, clears the
 * item's notification and posts a MessageEvent carrying its URL. The constructor adds this object
 * to FavoriteManager's listeners, and setDataSource must be called next: it registers the bus
 * subscriber and supplies the TabManager that trackNewEntry reads the current tab from. An
 * ItemRemovedEvent for a badged item maps the current tab to that item. A TabActiveEvent for a tab
 * opened from a favorite uses up the mapping, and removing a favorite drops every mapping to it.
 */
package unnamed;

import com.opera.android.EventDispatcher;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class FavoriteEntryTracker implements FavoriteManager.FavoriteListener {
    public enum AddMode {
        UNKNOWN, COUNTER, NEW, ADD_FAV_NEW
    }

    /**
     * Created eagerly, so loading this class also registers the instance with FavoriteManager.
     */
    private static final FavoriteEntryTracker INSTANCE = new FavoriteEntryTracker();

    /**
     * Tabs are held weakly, so a mapping disappears once its tab is unreachable elsewhere; each
     * tab keeps at most one item and a later put replaces it.
     */
    private final WeakHashMap<Tab, BaseGridItem> entriesByKey = new WeakHashMap<>();
    private TabManager dataSource;

    class TrackerEventSubscriber {

        @Subscribe
        public void onItemRemoved(ItemRemovedEvent event) {
            trackNewEntry(event.item);
        }

        @Subscribe
        public void onTabActive(TabActiveEvent event) {
            Tab linkedTab = event.tab;
            if (!(linkedTab.getLinkType() == BrowserController.OpenSource.Favorite)) {
                return;
            }
            removeEntry(linkedTab);
        }

        @Subscribe
        public void onItemHolder(ItemHolder holder) {
            BaseGridItem item = holder.item;
            if (item.hasBadges()) {
                updateEntryCount(item);
            }
        }

    }

    private FavoriteEntryTracker() {
        FavoriteManager.getInstance().addListener(this);
    }

    public static FavoriteEntryTracker getInstance() {
        return INSTANCE;
    }

    /**
     * Each call registers a new subscriber, so calling it twice makes every event be handled
     * twice.
     */
    public void setDataSource(TabManager browser) {
        EventDispatcher.register(new TrackerEventSubscriber(), EventDispatcher.Group.Main);
        dataSource = browser;
    }

    @Override
    public void onAdded(BaseGridItem entry) {
    }

    @Override
    public void onRemoved(BaseGridItem entry) {
        // The iterator's remove lets entries go during the walk, and every tab mapped to an item
        // with the removed id is dropped, not only the first.
        Iterator<Map.Entry<Tab, BaseGridItem>> iterator = entriesByKey.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Tab, BaseGridItem> entry2 = iterator.next();
            if (entry.getId() == entry2.getValue().getId()) {
                iterator.remove();
            }
        }
    }

    @Override
    public void onChanged(BaseGridItem entry) {
    }

    void postMessage(String url) {
        postMessageEvent(url);
    }

    private void postMessageEvent(String url) {
        EventDispatcher.post(new MessageEvent(url));
    }

    private void updateEntryCount(BaseGridItem entry) {
        NotificationManager2.getInstance().clearNotification(entry.getId(), entry.getUrl());
        postMessageEvent(entry.getUrl());
    }

    private void trackNewEntry(BaseGridItem entry) {
        Tab tab = dataSource.getCurrentTab();
        if (entry.hasBadges()) {
            entriesByKey.put(tab, entry);
        }
    }

    private void removeEntry(Tab browserTab) {
        BaseGridItem entry = entriesByKey.get(browserTab);
        if (entry != null) {
            // The mapping goes before the notification is cleared, so activating the same tab
            // again does nothing.
            entriesByKey.remove(browserTab);
            updateEntryCount(entry);
        }
    }

    /**
     * Unpinned items return the speed-dial count for their URL; pinned ones are cast to
     * FavoriteFolder and sum the recursive counts of their children at indices below
     * isRecentlyClicked().
     */
    static int countItems(BaseGridItem item) {
        if (!item.isPinned()) {
            return NotificationManager2.getInstance().getSpeedDialCount(item.getUrl());
        }

        int sum = 0;
        FavoriteFolder favoriteFolder = (FavoriteFolder) item;
        for (int i = 0; i < favoriteFolder.isRecentlyClicked(); i++) {
            sum += countItems(favoriteFolder.getChild(i));
        }
        return sum;
    }

}
