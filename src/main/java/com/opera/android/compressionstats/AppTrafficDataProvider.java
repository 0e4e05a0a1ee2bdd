package com.opera.android.compressionstats;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;

import com.opera.android.utilities.SystemUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Scores the sites of installed apps that the app whitelist names, by the bytes each app has moved
 * over the network since boot. An app the whitelist doesn't name, or one with no traffic, gives no
 * item.
 */
class AppTrafficDataProvider implements TrafficPredicationEngine.TrafficDataProvider {
    private final TrafficPredicationEngine engine;
    private final PredicationItemFilters filters;
    private final List items = new ArrayList();
    private boolean ready;

    AppTrafficDataProvider(TrafficPredicationEngine engine, PredicationItemFilters filters) {
        this.engine = engine;
        this.filters = filters;
    }

    @Override
    public void start() {
        Context context = SystemUtil.getAppContext();
        PackageManager pm = context.getPackageManager();
        Map apps = filters.getWhiteList(PredicationItemFilters$FilterType.APP_FILTER).getItems();
        for (Iterator it = apps.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            ApplicationInfo info;
            try {
                info = pm.getApplicationInfo((String) entry.getKey(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                continue;
            }
            long rx = TrafficStats.getUidRxBytes(info.uid);
            long tx = TrafficStats.getUidTxBytes(info.uid);
            long bytes = Math.max(rx, 0) + Math.max(tx, 0);
            if (bytes > 0) {
                PredicationItemFilters$WhiteListItem listed = (PredicationItemFilters$WhiteListItem) entry.getValue();
                PredicationItemFilters$WhiteListItem item = new PredicationItemFilters$WhiteListItem(
                        pm.getApplicationIcon(info), listed.title, listed.host, null);
                item.score = bytes;
                items.add(item);
            }
        }
        ready = true;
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
