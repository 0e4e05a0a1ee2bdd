/*
 * Decides, for each tab navigation, whether to show price-comparison results, and keeps the price
 * engine configuration current. Engine name, URL and whitelist rules come from an XML document,
 * either pushed as bytes or read from stored pushed content. They are written to settings before
 * reloadProvider rebuilds the provider and the compiled whitelist. A navigation passes URL,
 * provider and whitelist checks, then a ten-entry time-limited cache, and otherwise goes to a
 * debounced provider request. Provider callbacks add results to the cache and the per-tab map and
 * post price events.
 */
package com.opera.android.price;

import android.os.Handler;
import android.os.Looper;

import com.opera.android.EventDispatcher;
import com.opera.android.EventDispatcher.Group;
import com.opera.android.browser.Tab;
import com.opera.android.browser.TabActivatedEvent;
import com.opera.android.browser.TabNavigatedEvent;
import com.opera.android.browser.TabRemovedEvent;
import com.opera.android.pushedcontent.DrarinoPushedContentManager;
import com.opera.android.pushedcontent.DrarinoPushedContentManager.Listener;
import com.opera.android.pushedcontent.DrarinoPushedContentManager.PushedContentType;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.DrarinoUrlUtils;
import com.opera.base.Scheduler;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PriceProviderManager implements PriceProvider.Callback, DrarinoPushedContentManager.Listener {
    private static final int CACHE_SIZE = 10;
    /**
     * Five minutes (300000 ms), the age at which Result.isExpired reports true.
     */
    private static final long CACHE_TTL_MS = 5 * 60000L;
    /**
     * Debounce window: a navigation waits this long before the provider is asked, so a quick later
     * navigation in the same tab can cancel it.
     */
    private static final long TAB_NAVIGATE_DELAY_MS = 300;
    /**
     * Maps each Tab to the last Result cached for it. Entries are overwritten on each cached fetch
     * and dropped when the tab is removed.
     */
    final Map tabResults;
    /**
     * Ring buffer of recent results shared by all tabs.
     */
    final Result[] cache;
    /**
     * Counts insertions, and the newest entry sits at cacheIndex % CACHE_SIZE. For example, after
     * 12 insertions the newest is in slot 2 and slot 3 holds the oldest.
     */
    int cacheIndex;
    /**
     * Last scheduled debounced request, kept so a still-waiting request for the same tab can be
     * cancelled.
     */
    private PriceRequest pendingRequest;
    PriceProvider provider;
    private final Handler handler;
    /**
     * Case-insensitive patterns built in reloadProvider. A URL qualifies only if one pattern
     * matches it entirely.
     */
    private Set<Pattern> whitelist;
    private static PriceProviderManager instance = new PriceProviderManager();

    private PriceProviderManager() {
        // Bound to the main looper, so delayed PriceRequests run on the main thread.
        handler = new Handler(Looper.getMainLooper());
        cacheIndex = 0;
        cache = new Result[CACHE_SIZE];
        tabResults = new HashMap();
    }

    /**
     * Runs on the scheduler and always posts a success event. Only when insertToCache is set does
     * it also store the result in the ring buffer and under the tab.
     */
    private void fetchPrice(final Tab tab, final String url, final List rules, final PriceEvent.Source source, final boolean insertToCache) {
        Scheduler.post(new Runnable() {
            @Override
            public void run() {
                Result result = new Result(url, rules, source);
                if (insertToCache) {
                    // Writes the slot after the current newest before advancing the counter, which
                    // keeps the newest entry at cacheIndex % CACHE_SIZE.
                    cache[(cacheIndex + 1) % CACHE_SIZE] = result;
                    cacheIndex = cacheIndex + 1;
                    tabResults.put(tab, result);
                }
                EventDispatcher.post(PriceEvent.success(tab, url, rules, source));
            }
        });
    }

    private PriceCompareData parseCompareData(InputStream stream) throws IOException, XmlPullParserException {
        XmlPullParser pullParser = XmlPullParserFactory.newInstance().newPullParser();
        pullParser.setInput(stream, "UTF-8");
        PriceCompareData compareData = new PriceCompareData();
        // In XmlPullParser, event type 1 is END_DOCUMENT and 2 is START_TAG, so every start tag up
        // to the end of the document is inspected.
        for (int type = pullParser.getEventType(); type != 1; type = pullParser.next()) {
            if (type == 2) {
                parseElement(pullParser, compareData);
            }
        }
        return compareData;
    }

    /**
     * Each Rule element adds its rule attribute to a set, so duplicate rules collapse. When there
     * are several Engine elements, the last one wins.
     */
    private void parseElement(XmlPullParser pullParser, PriceCompareData compareData) {
        String name = pullParser.getName();
        if ("Rule".equals(name)) {
            String rule = pullParser.getAttributeValue(null, "rule");
            compareData.rules.add(rule);
        } else if ("Engine".equals(name)) {
            String engineName = pullParser.getAttributeValue(null, "name");
            String engineUrl = pullParser.getAttributeValue(null, "link");
            compareData.engineName = engineName;
            compareData.engineUrl = engineUrl;
        }
    }

    /**
     * Only the first match found from the newest end counts. If it has expired, its slot is
     * cleared and the search stops with null.
     */
    private Result findCachedResult(String url) {
        // The newest entry sits at cacheIndex % CACHE_SIZE; scan from newest to oldest.
        for (int i = CACHE_SIZE; i > 0; i--) {
            int idx = (cacheIndex + i) % CACHE_SIZE;
            Result r = cache[idx];
            if (r != null && url.equalsIgnoreCase(r.query)) {
                if (r.isExpired()) {
                    cache[idx] = null;
                } else {
                    return r;
                }
                break;
            }
        }
        return null;
    }

    public static PriceProviderManager getInstance() {
        return instance;
    }

    /**
     * Parsing runs on the calling thread, and the settings update is posted to the scheduler.
     */
    private boolean loadData(InputStream stream, boolean pushed) {
        try {
            PriceCompareData compareData = parseCompareData(stream);
            String engineName = compareData.engineName;
            String engineUrl = compareData.engineUrl;
            final Set rules = compareData.rules;
            final boolean pushedData = pushed;
            final String finalEngineName = engineName;
            final String finalEngineUrl = engineUrl;
            Scheduler.post(new Runnable() {
                @Override
                public void run() {
                    // Pushed data always applies. Other data applies only while the stored data is
                    // not marked as pushed, so it never overwrites a pushed configuration.
                    if (!SettingsManager.getInstance().getBoolean("price_engine_data_is_pushed") || pushedData) {
                        SettingsManager.getInstance().putString("price_engine_name", finalEngineName);
                        SettingsManager.getInstance().putString("price_engine_url", finalEngineUrl);
                        SettingsManager.getInstance().putStringSet("price_engine_whitelist", rules);
                        SettingsManager.getInstance().putBoolean("price_engine_has_user_data", true);
                        SettingsManager.getInstance().putBoolean("price_engine_data_is_pushed", pushedData);
                        reloadProvider();
                    }
                }
            });
            // True means the XML parsed. The settings are written later, when the posted task
            // runs.
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    private boolean matchesWhitelist(String url) {
        if (whitelist != null) {
            for (Pattern pattern : whitelist) {
                if (pattern.matcher(url).matches()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads on a new thread so file I/O stays off the caller's thread. A missing file or a read
     * failure leaves the settings unchanged.
     */
    private void loadPushedData() {
        new Thread() {
            @Override
            public void run() {
                if (DrarinoPushedContentManager.getInstance().hasContent(DrarinoPushedContentManager.PushedContentType.PRICE_COMPARE)) {
                    FileInputStream stream = null;
                    try {
                        stream = DrarinoPushedContentManager.getInstance().openContent(DrarinoPushedContentManager.PushedContentType.PRICE_COMPARE);
                        // Passed as non-pushed, so this data does not replace settings already
                        // marked as pushed.
                        loadData(stream, false);
                    } catch (Exception ex) {
                    } finally {
                        IOUtils.closeQuietly(stream);
                    }
                }
            }
        }.start();
    }

    /**
     * Shows the stored result again when the tab still shows the URL it was fetched for.
     * Otherwise, and for a tab with no stored result, it posts a clear event.
     */
    private void onTabActivated(TabActivatedEvent event) {
        Tab tab = event.tab;
        if (tab != null) {
            String currentUrl = tab.getUrl();
            if (currentUrl == null || !tabResults.containsKey(tab)) {
                EventDispatcher.post(PriceEvent.clearData(tab, currentUrl));
            } else {
                Result result = (Result) tabResults.get(tab);
                if (!currentUrl.equalsIgnoreCase(result.query)) {
                    EventDispatcher.post(PriceEvent.clearData(tab, currentUrl));
                } else {
                    // Replays the stored result without inserting it into the cache again.
                    fetchPrice(tab, currentUrl, result.rules, result.source, false);
                }
            }
        }
    }

    /**
     * The checks run in order: internal or null URL, missing provider, whitelist. Only a URL that
     * passes all three reaches the cache or the provider.
     */
    private void onTabNavigated(TabNavigatedEvent event) {
        Tab tab = event.tab;
        if (tab != null) {
            String currentUrl = tab.getUrl();
            if (currentUrl == null || DrarinoUrlUtils.isInternalUrl(currentUrl)) {
                EventDispatcher.post(PriceEvent.fail(PriceEvent.FailReason.INTERNAL_URL, tab, currentUrl));
            } else if (provider == null) {
                EventDispatcher.post(PriceEvent.fail(PriceEvent.FailReason.NO_PRICE_PROVIDER, tab, currentUrl));
            } else if (!matchesWhitelist(currentUrl)) {
                EventDispatcher.post(PriceEvent.fail(PriceEvent.FailReason.NOT_WHITELISTED, tab, currentUrl));
            } else {
                Result cacheResult = findCachedResult(currentUrl);
                if (cacheResult != null) {
                    onPrices(tab, currentUrl, cacheResult.rules, cacheResult.source);
                } else {
                    EventDispatcher.post(PriceEvent.inProgress(tab, currentUrl));
                    // Only a waiting request for the same tab is cancelled. A waiting request for
                    // another tab loses its reference here but still runs.
                    if (pendingRequest != null && pendingRequest.tab == tab) {
                        handler.removeCallbacks(pendingRequest);
                    }
                    pendingRequest = new PriceRequest(this, tab, currentUrl);
                    handler.postDelayed(pendingRequest, TAB_NAVIGATE_DELAY_MS);
                }
            }
        }
    }

    /**
     * Builds a provider only for the engine names huihui, etao and drarino. Any other name leaves
     * provider null, and navigations then fail with NO_PRICE_PROVIDER.
     */
    final void reloadProvider() {
        if (SettingsManager.getInstance().getBoolean("price_engine_has_user_data")) {
            String engineName = SettingsManager.getInstance().getString("price_engine_name");
            String engineUrl = SettingsManager.getInstance().getString("price_engine_url");
            if (engineName.equals("huihui"))
                provider = new PriceProvider(engineUrl, this, PriceEvent.Source.HUIHUI);
            else if (engineName.equals("etao"))
                provider = new PriceProvider(engineUrl, this, PriceEvent.Source.ETAO);
            else if (engineName.equals("drarino"))
                provider = new PriceProvider(engineUrl, this, PriceEvent.Source.DRARINO);
            else
                provider = null;
            if (provider != null) {
                Set keywords = SettingsManager.getInstance().getStringSet("price_engine_whitelist");
                // The whitelist is rebuilt only when a provider exists. Rules that fail to compile
                // are skipped, so they never match.
                whitelist = new HashSet();
                Iterator iterator = keywords.iterator();
                while (iterator.hasNext()) {
                    String keyword = (String) iterator.next();
                    try {
                        Pattern pattern = Pattern.compile(keyword, Pattern.CASE_INSENSITIVE);
                        whitelist.add(pattern);
                    } catch (PatternSyntaxException ignored) {
                    }
                }
            }
            assert provider == null || whitelist != null;
        } else {
            // With no stored data, stored pushed content is loaded in the background. A successful
            // parse sets price_engine_has_user_data and calls this method again.
            loadPushedData();
        }
    }

    @Override
    public void onNoPrice(final Tab tab, final String query) {
        Scheduler.post(new Runnable() {
            @Override
            public void run() {
                EventDispatcher.post(PriceEvent.fail(PriceEvent.FailReason.EXCEPTION, tab, query));
            }
        });
    }

    @Override
    public void onPrices(final Tab tab, String query, List rules, final PriceEvent.Source source) {
        fetchPrice(tab, query, rules, source, true);
    }

    @Override
    public boolean onPushedData(byte[] data) {
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        boolean loaded = loadData(stream, true);
        IOUtils.closeQuietly(stream);
        return loaded;
    }

    /**
     * Attaches the pushed-content listener before loading the provider, and subscribes to tab
     * events last, once a provider load has been started.
     */
    public void register() {
        DrarinoPushedContentManager.getInstance().addListener(DrarinoPushedContentManager.PushedContentType.PRICE_COMPARE, this);
        reloadProvider();
        EventDispatcher.register(new EventHandler(this), EventDispatcher.Group.Main);
    }

    static class PriceCompareData {
        String engineName;
        String engineUrl;
        Set rules = new HashSet();
    }

    static class Result {
        final String query;
        final List rules;
        final long timestamp;
        final PriceEvent.Source source;

        Result(String query, List rules, PriceEvent.Source source) {
            this.query = query;
            this.rules = rules;
            this.timestamp = System.currentTimeMillis();
            this.source = source;
        }

        boolean isExpired() {
            // Expired once the age reaches the TTL. For example, a result stamped at t is expired
            // from t + 300000 ms on.
            return System.currentTimeMillis() - CACHE_TTL_MS >= timestamp;
        }
    }

    static class PriceRequest implements Runnable {
        final PriceProviderManager manager;
        final Tab tab;
        final String url;

        PriceRequest(PriceProviderManager priceProviderManager, Tab tab, String url) {
            this.manager = priceProviderManager;
            this.tab = tab;
            this.url = url;
        }

        @Override
        public void run() {
            // The provider is read when the request runs, because reloadProvider may have replaced
            // it or set it to null since scheduling.
            if (manager.provider != null) {
                manager.provider.requestPrice(tab, url);
            }
        }
    }

    static class EventHandler {
        final PriceProviderManager manager;

        EventHandler(PriceProviderManager priceProviderManager) {
            this.manager = priceProviderManager;
        }

        public void onTabActivated(TabActivatedEvent event) {
            manager.onTabActivated(event);
        }

        public void onTabNavigated(TabNavigatedEvent event) {
            manager.onTabNavigated(event);
        }

        /**
         * Drops the tab's stored result so the map does not keep removed tabs. Cache entries stay
         * until overwritten or expired.
         */
        public void onTabRemoved(TabRemovedEvent event) {
            if (event.tab != null) {
                manager.tabResults.remove(event.tab);
            }
        }
    }
}
