/*
 * Ranks hosts by predicted traffic and turns them into speed-dial favorites and a prediction list.
 * The constructor starts two data providers, then drainProviders collects their items one provider
 * at a time, polling every 200 ms until each is ready. finishCollecting merges items by host,
 * sorts them by descending score, adds favorites for up to five top hosts not yet present, and
 * notifies the listener. getPredictions then maps the ranked hosts onto the filters' whitelists.
 */
package com.opera.android.compressionstats;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import com.opera.android.favorites.Favorite;
import com.opera.android.favorites.FavoriteContainer;
import com.opera.android.favorites.FavoriteManager;
import com.opera.android.favorites.DrarinoFavoritePlus;
import com.opera.base.Scheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class TrafficPredicationEngine {
    private Listener listener;
    private List dataItems = new ArrayList();
    private List dataProviders = new ArrayList();
    /**
     * Shared with both providers and used later by mergeItems and getPredictions, so it is loaded
     * before the providers are built.
     */
    private PredicationItemFilters filters = new PredicationItemFilters();

    public interface Listener {
        void onDone();
    }

    abstract static class TrafficDataItem {
        Drawable icon;
        String host;
        float score;
        String subtitle;
        String title;

        public TrafficDataItem(Drawable drawable, String title, String host, String subtitle) {
            this.icon = drawable;
            this.title = title;
            this.host = host;
            this.subtitle = subtitle;
        }
    }

    interface TrafficDataProvider {
        List collectItems();

        boolean isReady();

        void start();
    }

    public TrafficPredicationEngine() {
        this.filters.load();
        this.dataProviders.add(new AppTrafficDataProvider(this, this.filters));
        this.dataProviders.add(new BookmarkAndHistoryDataProvider(this, this.filters));
        startProviders();
        drainProviders();
    }

    /**
     * Walks the favorites tree depth first. Pinned entries are treated as nested containers and
     * recursed into, while DrarinoFavoritePlus entries and URLs without a host are skipped.
     */
    private List collectHosts(FavoriteContainer favoriteContainer) {
        List arrayList = new ArrayList();
        int notifyVisualStateChanged = favoriteContainer.notifyVisualStateChanged();
        for (int i = 0; i < notifyVisualStateChanged; i++) {
            Favorite favorite = favoriteContainer.getFavorite(i);
            if (favorite != null && !(favorite instanceof DrarinoFavoritePlus)) {
                if (favorite.isPinned()) {
                    arrayList.addAll(collectHosts((FavoriteContainer) favorite));
                } else {
                    String host = Uri.parse(favorite.getUrl()).getHost();
                    if (!TextUtils.isEmpty(host)) {
                        arrayList.add(host);
                    }
                }
            }
        }
        return arrayList;
    }

    // Sums the scores of items sharing a host
    private List mergeItems(List list) {
        Map hashMap = new HashMap();
        List arrayList = new ArrayList();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            TrafficDataItem trafficDataItem = (TrafficDataItem) it.next();
            // The first item seen for a host is kept and receives later scores. For example,
            // scores 2.0 and 3.5 for one host leave a single item scoring 5.5.
            if (hashMap.containsKey(trafficDataItem.host)) {
                TrafficDataItem trafficDataItem2 = (TrafficDataItem) hashMap.get(trafficDataItem.host);
                trafficDataItem2.score += trafficDataItem.score;
            } else {
                hashMap.put(trafficDataItem.host, trafficDataItem);
            }
        }
        arrayList.addAll(hashMap.values());
        this.filters.applyDupSets(arrayList);
        return arrayList;
    }

    private boolean isNewHost(List list, String host) {
        for (String favoriteHost : (List<String>) list) {
            if (favoriteHost.indexOf(host) != -1) {
                return false;
            }
        }
        return true;
    }

    private void startProviders() {
        for (TrafficDataProvider start : (List<TrafficDataProvider>) this.dataProviders) {
            start.start();
        }
    }

    // Collects items from providers in order, retrying later while one is not ready
    final void drainProviders() {
        // Drained providers are removed from the list, so a rescheduled run resumes with the first
        // unfinished one. A ready provider behind an unready one still waits its turn.
        while (this.dataProviders.size() > 0) {
            TrafficDataProvider trafficDataProvider = (TrafficDataProvider) this.dataProviders.get(0);
            if (!trafficDataProvider.isReady()) {
                Scheduler.postDelayed(new Runnable() {
                    public void run() {
                        TrafficPredicationEngine.this.drainProviders();
                    }
                }, 200);
                return;
            } else {
                this.dataItems.addAll(trafficDataProvider.collectItems());
                this.dataProviders.remove(trafficDataProvider);
            }
        }
        finishCollecting();
    }

    private void finishCollecting() {
        // With no items, merging, sorting and favorite pushing are skipped, but the listener is
        // still notified.
        if (this.dataProviders.size() == 0 && this.dataItems.size() > 0) {
            this.dataItems = mergeItems(this.dataItems);
            // reverseOrder over the score comparator puts the highest score first, and
            // pushFavorites relies on that to take the top entries.
            Collections.sort(this.dataItems, Collections.reverseOrder(new Comparator<TrafficDataItem>() {
                public int compare(TrafficDataItem trafficDataItem, TrafficDataItem trafficDataItem2) {
                    return Float.compare(trafficDataItem.score, trafficDataItem2.score);
                }
            }));
            pushFavorites();
        }
        this.listener.onDone();
    }

    private void pushFavorites() {
        List subList = this.dataItems.subList(0, Math.min(this.dataItems.size(), 5));
        if (subList.size() > 0) {
            List collectHosts = collectHosts(FavoriteManager.getInstance().getRoot());
            Iterator it = subList.iterator();
            while (it.hasNext()) {
                TrafficDataItem trafficDataItem = (TrafficDataItem) it.next();
                if (isNewHost(collectHosts, trafficDataItem.host)) {
                    // The host list is gathered once before the loop, so favorites added here are
                    // not checked against each other.
                    FavoriteManager.getInstance().addFavorite(trafficDataItem.title, "http://" + trafficDataItem.host + '/', "");
                }
            }
        }
    }

    /**
     * Returns an empty list when either whitelist is empty. Otherwise each ranked host maps to its
     * fallback entry if present, else to its sample entry, keeping rank order. Hosts in neither
     * list are dropped.
     */
    public List getPredictions() {
        List arrayList = new ArrayList();
        Map fallbackItems = this.filters.getWhiteList(PredicationItemFilters$FilterType.FALLBACK_FILTER).getItems();
        Map sampleItems = this.filters.getWhiteList(PredicationItemFilters$FilterType.SAMPLE_FILTER).getItems();
        if (fallbackItems.size() == 0 || sampleItems.size() == 0) {
            return arrayList;
        }
        for (TrafficDataItem trafficDataItem : (List<TrafficDataItem>) this.dataItems) {
            if (fallbackItems.containsKey(trafficDataItem.host)) {
                arrayList.add(fallbackItems.get(trafficDataItem.host));
            } else if (sampleItems.containsKey(trafficDataItem.host)) {
                arrayList.add(sampleItems.get(trafficDataItem.host));
            }
        }
        // Fill up to six entries from the fallback list
        if (arrayList.size() < 6) {
            List arrayList2 = new ArrayList(fallbackItems.values());
            arrayList2.removeAll(arrayList);
            // Example: with 4 matched entries and 10 unused fallback entries, 2 are appended in
            // the map's value iteration order. The matched list itself is not capped at six.
            int size = Math.min(6 - arrayList.size(), arrayList2.size());
            for (int i = 0; i < size; i++) {
                arrayList.add(arrayList2.get(i));
            }
        }
        return arrayList;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
