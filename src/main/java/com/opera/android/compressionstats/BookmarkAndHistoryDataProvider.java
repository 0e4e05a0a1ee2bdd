package com.opera.android.compressionstats;

import android.net.Uri;
import android.text.TextUtils;

import com.opera.android.favorites.DrarinoFavoritePlus;
import com.opera.android.favorites.Favorite;
import com.opera.android.favorites.FavoriteContainer;
import com.opera.android.favorites.FavoriteManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Scores the whitelisted sites that the user keeps among the favorites: one point each time a
 * favorite's host is a site of the URL whitelist or one of its subdomains.
 */
class BookmarkAndHistoryDataProvider implements TrafficPredicationEngine.TrafficDataProvider {
    private final TrafficPredicationEngine engine;
    private final PredicationItemFilters filters;
    private final List items = new ArrayList();
    private boolean ready;

    BookmarkAndHistoryDataProvider(TrafficPredicationEngine engine, PredicationItemFilters filters) {
        this.engine = engine;
        this.filters = filters;
    }

    @Override
    public void start() {
        Map sites = filters.getWhiteList(PredicationItemFilters$FilterType.URL_FILTER).getItems();
        List hosts = new ArrayList();
        collectHosts(FavoriteManager.getInstance().getRoot(), hosts);
        for (Iterator it = hosts.iterator(); it.hasNext();) {
            String host = (String) it.next();
            for (Iterator s = sites.entrySet().iterator(); s.hasNext();) {
                Map.Entry entry = (Map.Entry) s.next();
                String domain = (String) entry.getKey();
                if (host.equals(domain) || host.endsWith("." + domain)) {
                    PredicationItemFilters$WhiteListItem listed = (PredicationItemFilters$WhiteListItem) entry.getValue();
                    PredicationItemFilters$WhiteListItem item = new PredicationItemFilters$WhiteListItem(
                            null, listed.title, listed.host, null);
                    item.score = 1;
                    items.add(item);
                }
            }
        }
        ready = true;
    }

    private static void collectHosts(FavoriteContainer container, List hosts) {
        int count = container.notifyVisualStateChanged();
        for (int i = 0; i < count; i++) {
            Favorite favorite = container.getFavorite(i);
            if (favorite == null || favorite instanceof DrarinoFavoritePlus) {
                continue;
            }
            if (favorite instanceof FavoriteContainer) {
                collectHosts((FavoriteContainer) favorite, hosts);
            } else {
                String host = Uri.parse(favorite.getUrl()).getHost();
                if (!TextUtils.isEmpty(host)) {
                    hosts.add(host);
                }
            }
        }
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public List collectItems() {
        return items;
    }
}
