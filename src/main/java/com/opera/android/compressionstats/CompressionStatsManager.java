package com.opera.android.compressionstats;

import android.net.Uri;

import com.opera.android.ActivityLifecycleEvent;
import com.opera.android.ConnectivityChangedEvent;
import com.opera.android.EventDispatcher;
import com.opera.android.EventDispatcher.Group;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.DomainUtils;
import com.opera.android.utilities.DrarinoUrlUtils;
import com.opera.android.utilities.SystemUtil;
import com.opera.android.utilities.UrlUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import unnamed.IconRenderer;

/**
 * Singleton class for managing the compression statistics, per site and in
 * total.
 */
public class CompressionStatsManager {
    /**
     * Created eagerly when the class loads; every caller shares this one instance.
     */
    private static CompressionStatsManager instance = new CompressionStatsManager();

    /**
     * originalBytes, compressedBytes and the mobile window pair are cleared by resetCounters. The
     * event and session counters are cleared only by reset(true). The total counters are never
     * cleared in this class.
     */
    long originalBytes, compressedBytes;
    long mobileCompressedSession, mobileOriginalSession;
    long mobileCompressedWindow, mobileOriginalWindow;
    long totalMobileCompressedBytes, totalMobileOriginalBytes;
    long eventCompressedBytes, eventOriginalBytes;
    long totalOriginalBytes, totalCompressedBytes;
    Map siteStats;
    /**
     * Savings (original minus compressed) added since the last update event was posted. Set back
     * to zero after each post.
     */
    private long unreportedBytes;

    /**
     * Read once at construction. After that, only the EventHandler updates it, on connectivity
     * changes.
     */
    boolean onMobileNetwork = DeviceInfoUtils.isMobileNetwork(SystemUtil.getContext());

    /**
     * Creates a comparator for site stats from the chosen criteria and
     * aggregation type.
     *
     * @param criteria
     *            the criteria for the sort, see
     *            {@link Criteria}.
     * @param aggregation
     *            the way stats are aggregated and sorted, see
     *            {@link Aggregation}.
     * @return a comparator of site stats.
     */
    private static Comparator createComparator(Criteria criteria,
            Aggregation aggregation) {
        // The comparator puts larger values first for every criterion.
        return new SiteComparator(criteria, aggregation);
    }

    /**
     * This class' singleton instance.
     */
    public static CompressionStatsManager getInstance() {
        return instance;
    }

    /**
     * Singleton constructor.
     */
    private CompressionStatsManager() {}

    /**
     * Lookup by host.
     *
     * @param host
     *            the host
     * @param compressed
     *            the last amount of compressed traffic
     * @param uncompressed
     *            the last amount of uncompressed traffic
     * @return the {@link SiteStats} object for given host, creating a new one
     *         if it didn't exist before.
     */
    private SiteStats getOrCreateSiteStats(String host, long compressed, long uncompressed) {
        SiteStats siteStats = null;
        // An existing entry is returned whatever the size of this transfer. A new entry is created
        // only when this single call carries at least 1024 compressed bytes. For example, a first
        // hit of 900 bytes gets no entry and null is returned, while a later hit of 1024 creates
        // one. The uncompressed argument plays no part in this decision.
        if(this.siteStats.containsKey(host)) {
            siteStats = (SiteStats)this.siteStats.get(host);
        } else if(compressed >= 1024) {
            siteStats = new SiteStats(host);
            this.siteStats.put(host, siteStats);
        }
        return siteStats;
    }

    /**
     * A way to extract the host from given URL.
     *
     * @param url
     *            The URL to extract the host from.
     * @return The extracted host, or the full URL if the host component could
     *         not be extracted.
     */
    public static String extractHost(String url) {
        // The host is lowercased with Locale.US so keys do not depend on the device locale. When
        // no host can be parsed, the cleaned URL is returned as is, without lowercasing.
        String cleanUrl = DrarinoUrlUtils.normalizeUrl(UrlUtils.fixupUrl(url));
        Uri uri = Uri.parse(cleanUrl);
        assert uri != null;
        String host = uri.getHost();
        if(host == null) host = cleanUrl;
        else host = host.toLowerCase(Locale.US);
        return host;
    }

    /**
     * Compares two longs, returning -1, 0 or 1.
     */
    static int compareLong(long l1, long l2) {
        // Uses comparisons rather than (int) (l1 - l2), which could overflow or be truncated for
        // large byte counts.
        return l1 == l2 ? 0 : l1 > l2 ? 1 : -1;
    }

    /**
     * Returns the key under which the stats for given URL are stored.
     */
    private String getDomainKey(String url) {
        // Both recordTraffic and getSiteStats go through this method, so storage and lookup always
        // use the same lowercased domain key.
        return DomainUtils.getDomain(url, 2).toLowerCase(Locale.US);
    }

    /**
     * Flushes the SiteStats values to persistent storage.
     */
    final void flushToStorage() {
        // Called when the activity pauses, through the EventHandler.
        StorageHandler.save(this, 512, Criteria.UNCOMPRESSED);
        DomainUtils.saveTitles();
    }

    /**
     * Metrics for the site stored in host.
     *
     * @param host
     *            the site to be searched for.
     * @return the said site's compression stats.
     */
    public SiteStats getSiteStats(String host) {
        // Any URL of the same domain resolves to the same entry. Returns null when that domain has
        // no entry.
        return (SiteStats)siteStats.get(getDomainKey(host));
    }

    /**
     * Aggregate metrics for a set of sites stored in sites.
     *
     * @param sites
     *            the set of sites to be included in the aggregation.
     * @return a site stats object containing sum results of all total stats.
     */
    public SiteStats getFolderStats(Set sites) {
        long compressed = 0;
        long uncompressed = 0;
        boolean found = false;

        for (String url : (Set<String>) sites) {
            SiteStats stat = getSiteStats(url);
            if (stat != null) {
                found = true;
                compressed += stat.getCompressed(Aggregation.TOTAL);
                uncompressed += stat.getUncompressed(Aggregation.TOTAL);
            }
        }
        // Returns null when none of the given sites has stats.
        if (found) {
            return new SiteStats("folder", compressed, uncompressed, 0, 0);
        } else {
            return null;
        }
    }

    /**
     * Retrieves a sorted list of sites.
     *
     * @param criteria
     *            the criteria for the sort, see
     *            {@link Criteria}.
     * @param aggregation
     *            the way stats are aggregated and sorted, see
     *            {@link Aggregation}.
     * @param maxSites
     *            the absolute maximum of items that should be returned.
     * @return a sorted list of site stats limited to the first (at most)
     *         maxSites items in the site stats list.
     */
    public List getSortedSites(Criteria criteria,
            Aggregation aggregation, int maxSites) {
        return getSortedSites(criteria, aggregation, maxSites, null);
    }

    /**
     * Retrieves a sorted list of sites.
     *
     * @param criteria
     *            the criteria for the sort, see
     *            {@link Criteria}.
     * @param aggregation
     *            the way stats are aggregated and sorted, see
     *            {@link Aggregation}.
     * @param noLargerThan
     *            the absolute maximum of items that should be returned.
     * @param exclusions
     *            a set of sites to be excluded from the output.
     * @return a sorted list of site stats limited to the first (at most)
     *         maxSites items in the site stats list.
     */
    public List getSortedSites(Criteria criteria,
            Aggregation aggregation, int noLargerThan, Set exclusions) {
        return getSortedSites(criteria, aggregation, noLargerThan, exclusions, false, -1, -1);
    }

    /**
     * Retrieves a sorted list of sites.
     *
     * @param criteria
     *            the criteria for the sort, see
     *            {@link Criteria}.
     * @param aggregation
     *            the way stats are aggregated and sorted, see
     *            {@link Aggregation}.
     * @param noLargerThan
     *            the absolute maximum of items that should be returned.
     * @param exclusions
     *            a set of sites to be excluded from the output.
     * @param withIcons
     *            if true load the icons for the resulting pages.
     * @param width
     *            default width of the icon.
     * @param height
     *            default height of the icon.
     * @return a sorted list of site stats limited to the first (at most)
     *         maxSites items in the site stats list optionally with icons
     *         loaded.
     */
    public List getSortedSites(Criteria criteria,
            Aggregation aggregation, int noLargerThan, Set exclusions, boolean withIcons,
            int width, int height) {
        // A limit of zero or less means no limit.
        int maxSites = noLargerThan <= 0 ? siteStats.size() : noLargerThan;
        Collection unfiltered = siteStats.values();

        List sites = new ArrayList();

        if (exclusions == null) {
            sites.addAll(unfiltered);
        } else {
            for (Object site : unfiltered) {
                // Exclusions are matched against getHost(), which holds the stored domain key, not
                // a full URL.
                if (!exclusions.contains(((SiteStats) site).getHost())) {
                    sites.add(site);
                }
            }
        }

        // Sorts a fresh list, so the iteration order of siteStats is not affected.
        Collections.sort(sites, createComparator(criteria, aggregation));

        // subList is a view of the local list. Changing it does not change siteStats, but the
        // SiteStats objects inside are the shared ones.
        List result = sites.subList(0, Math.min(sites.size(), maxSites));

        if (withIcons) {
            for (SiteStats stat : (List<SiteStats>) result) {
                // Title and icon are cached on the shared SiteStats objects, so later calls reuse
                // them. A recycled icon is rebuilt.
                if (stat.title == null) {
                    stat.title = DomainUtils.getTitle(stat.getHost());
                }
                if (stat.icon == null || stat.icon.isRecycled()) {
                    stat.icon = IconRenderer.createIcon(width, height, stat.getHost());
                }
            }
        }
        return result;
    }

    /**
     * Resets the various accumulators.
     */
    public void resetCounters(long compressed, long uncompressed) {
        // Clears the window counters and each site's monthly values. Session, event and total
        // counters and the per-site totals are kept. The two arguments are not read.
        originalBytes = 0;
        compressedBytes = 0;
        mobileOriginalWindow = 0;
        mobileCompressedWindow = 0;

        for (Object siteStat : siteStats.values()) {
            SiteStats stat = (SiteStats) siteStat;
            stat.monthUncompressed = 0;
            stat.monthCompressed = 0;
        }
    }

    /**
     * Records a traffic log entry.
     *
     * @param url
     *            the URL the data is associated with.
     * @param compressed
     *            the amount of compressed bytes.
     * @param original
     *            the amount of original (uncompressed) bytes.
     */
    public void recordTraffic(String url, long compressed, long original) {
        // While the setting is on, nothing is recorded, not even the totals.
        if (SettingsManager.getInstance().isCompressionStatsDisabled()) return;
        // Clamps original so savings are never negative. For example, compressed 3000 with
        // original 2000 becomes original 3000, giving savings of 0.
        if (compressed > original) original = compressed;

        long compressedDelta = compressed;
        long originalDelta = original;

        compressedBytes += compressedDelta;
        eventCompressedBytes += compressedDelta;
        totalCompressedBytes += compressedDelta;

        originalBytes += originalDelta;
        eventOriginalBytes += originalDelta;
        totalOriginalBytes += originalDelta;

        // Mobile counters grow only while the network flag from the EventHandler says mobile.
        if(onMobileNetwork) {
            mobileCompressedWindow += compressedDelta;
            mobileCompressedSession += compressedDelta;
            totalMobileCompressedBytes += compressedDelta;

            mobileOriginalWindow += originalDelta;
            mobileOriginalSession += originalDelta;
            totalMobileOriginalBytes += originalDelta;
        }

        // Global counters are already updated at this point, even when the site gets no entry and
        // stat is null.
        SiteStats stat = getOrCreateSiteStats(getDomainKey(url), compressed, original);
        if(stat != null) stat.addTraffic(compressedDelta, originalDelta);

        // post an update once enough savings have accumulated
        unreportedBytes += (original - compressed);
        // Threshold of 2048 bytes of savings. For example, savings of 1500 and then 600 reach
        // 2100, an event is posted, and the count drops to 0, so the excess is not carried over.
        // The event carries the cumulative event counters, and stat may be null.
        if(unreportedBytes >= 2048) {
            EventDispatcher.post(new CompressionStatsUpdateEvent(stat, eventCompressedBytes, eventOriginalBytes));
            unreportedBytes = 0;
        }
    }

    /**
     * Resets the accumulators. If resetTotals is true, resets the accumulated
     * data as well, so ensure you know what you are doing.
     *
     * @param resetTotals
     *            if set to true, also resets the byte counters.
     */
    void reset(boolean resetTotals) {
        // Site entries are always cleared. resetTotals additionally clears the window, session and
        // event counters, but the total counters are left untouched.
        siteStats.clear();
        if(resetTotals) {
            originalBytes = 0;
            compressedBytes = 0;
            eventOriginalBytes = 0;
            eventCompressedBytes = 0;
            mobileOriginalWindow = 0;
            mobileCompressedWindow = 0;
            mobileOriginalSession = 0;
            mobileCompressedSession = 0;
        }
    }

    /**
     * Opt into the CompressionStatsManager's lifecycle. The object will later
     * react to activity pause and connectivity events.
     */
    public void register() {
        // After registration, pause events flush the stats to storage and connectivity events
        // update onMobileNetwork. Stored stats are loaded and DomainUtils is initialized after the
        // handler is registered.
        EventDispatcher.register(new EventHandler(this), EventDispatcher.Group.Main);
        StorageHandler.load(this);
        DomainUtils.loadTitles();
    }

    /**
     * The number of sites present in the internal collection.
     *
     * @return number of sites in given internal collection
     */
    int getSiteCount() {
        return siteStats.size();
    }

    /**
     * Removes all site statistics collected, keeping the totals.
     */
    public void clearSites() {
        reset(false);
    }

    /**
     * Accessor for the site stats map
     *
     * @return a read-only map-view of the sites and their statistics.
     */
    public Map getSiteStatsMap() {
        // The result is a view, not a copy. It reflects later changes, and the SiteStats values in
        // it can still be changed.
        return Collections.unmodifiableMap(siteStats);
    }

    /**
     * Cumulative since the last reset(true). This is the pair carried by each update event.
     */
    public long getEventCompressedBytes() {
        return eventCompressedBytes;
    }

    public long getEventOriginalBytes() {
        return eventOriginalBytes;
    }

    /**
     * Never cleared by any method of this class.
     */
    public long getTotalCompressedBytes() {
        return totalCompressedBytes;
    }

    public long getTotalOriginalBytes() {
        return totalOriginalBytes;
    }

    /**
     * Orders SiteStats from largest to smallest value for the chosen criterion and aggregation.
     */
    static final class SiteComparator implements Comparator {
        /**
         * Takes the assertion status of CompressionStatsManager, not of this class.
         */
        private static final boolean $assertionsOff
            = !CompressionStatsManager.class.desiredAssertionStatus();
        final Criteria criteria;
        final Aggregation aggregation;

        SiteComparator(Criteria criteria,
                Aggregation aggregation) {
            this.criteria = criteria;
            this.aggregation = aggregation;
        }

        public int compareSites(SiteStats s1, SiteStats s2) {
            int n = 0;
            SiteStats siteStats1 = s1;
            SiteStats siteStats2 = s2;
            switch(criteria) {
                default:
                    // An unknown criterion throws only when assertions are enabled. Otherwise the two
                    // sites compare as equal.
                    if(!$assertionsOff) throw new AssertionError("you are drunk");
                    else return n;
                case COMPRESSED:
                    // The second site comes first in the call, which gives descending order.
                    long secondValue = siteStats2.getCompressed(aggregation);
                    long firstValue = siteStats1.getCompressed(aggregation);
                    n = CompressionStatsManager.compareLong(secondValue, firstValue);
                    return n;
                case UNCOMPRESSED:
                    secondValue = siteStats2.getUncompressed(aggregation);
                    firstValue = siteStats1.getUncompressed(aggregation);
                    n = CompressionStatsManager.compareLong(secondValue, firstValue);
                    return n;
                case RATIO:
                    // The savings percentage is compared as a long.
                    secondValue = siteStats2.getSavingsPercent(aggregation);
                    firstValue = siteStats1.getSavingsPercent(aggregation);
                    n = CompressionStatsManager.compareLong(secondValue, firstValue);
                    return n;
            }
        }

        @Override
        public int compare(Object obj1, Object obj2) {
            // Throws ClassCastException for elements that are not SiteStats.
            int result = compareSites((SiteStats)obj1, (SiteStats)obj2);
            return result;
        }
    }

    static class CriteriaSwitchMap {
        /**
         * Maps each Criteria ordinal to a fixed case number. Each slot is filled inside its own try,
         * so a constant missing at run time leaves its slot at 0 instead of failing class
         * initialization.
         */
        static final int[] $SwitchMap$com$opera$android$compressionstats$CompressionStatsManager$Criteria = new int[Criteria.values().length];

        static {
            try {
                $SwitchMap$com$opera$android$compressionstats$CompressionStatsManager$Criteria[Criteria.COMPRESSED.ordinal()] = 1;
            } catch (NoSuchFieldError e) {}
            try {
                $SwitchMap$com$opera$android$compressionstats$CompressionStatsManager$Criteria[Criteria.UNCOMPRESSED.ordinal()] = 2;
            } catch (NoSuchFieldError e) {}
            try {
                $SwitchMap$com$opera$android$compressionstats$CompressionStatsManager$Criteria[Criteria.RATIO.ordinal()] = 3;
            } catch (NoSuchFieldError e) {}
        }
    }

    /**
     * Aggregation mode for a sorted list of sites.
     */
    public enum Aggregation {
        /**
         * Selects which per-site counters are read when sorting or summing.
         */
        MONTH, TOTAL;
    }

    /**
     * The criteria by which a sorted list of sites is produced.
     */
    public enum Criteria {
        /**
         * Each criterion sorts descending. RATIO uses the savings percentage.
         */
        COMPRESSED, UNCOMPRESSED, RATIO;
    }

    /**
     * Component hooking the CompressionStatsManager into the application event
     * loop.
     */
    static class EventHandler {
        final CompressionStatsManager manager;

        EventHandler(CompressionStatsManager manager) {
            this.manager = manager;
        }

        public void onActivityLifecycleEvent(ActivityLifecycleEvent event) {
            // Only PAUSE triggers a flush. Other lifecycle actions are ignored.
            if(event.action == ActivityLifecycleEvent.Action.PAUSE) manager.flushToStorage();
        }

        public void onConnectivityChanged(ConnectivityChangedEvent changeEvent) {
            // The flag takes effect for traffic recorded after this event.
            manager.onMobileNetwork = changeEvent.mobile;
        }
    }
}
