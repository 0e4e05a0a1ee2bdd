/*
 * Keeps the list of search engines, the current engine for the omnibar and for the search view,
 * and a short list of recently used omnibar engines, persisting these choices through
 * SettingsManager. Engines come from a pushed XML config: at construction the stored file, or
 * predefined content, is parsed, and later pushes arrive through onNewPushedContent. Both paths go
 * through parseAndApply, which parses on the calling thread and posts the switch to the new list,
 * recent list and current engines via ThreadUtils. Changes reach registered listeners filtered by
 * Location and are also posted as EngineChangedEvent.
 */
package unnamed;

import com.opera.android.search.BaiduSearchSuggestParser;
import com.opera.android.search.Location;
import com.opera.android.utilities.DeviceInfoUtils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.opera.android.EventDispatcher;
import com.opera.android.pushedcontent.DrarinoPushedContentManager;
import com.opera.android.settings.SettingsManager;
import com.opera.android.statistics.DrarinoStatsReporter;
import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.OpLog;
import com.opera.android.utilities.DrarinoUtils;
import com.opera.android.utilities.SystemUtil;
import com.opera.base.ThreadUtils;
import com.tencent.mtt.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SearchEngineManager implements DrarinoPushedContentManager.Listener {

    private static SearchEngineManager instance;
    /**
     * Main-looper handler used to deliver empty suggestion results on the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final List<Listener> listeners = new ArrayList<Listener>();
    private final List<SearchEngineInfo> engines;
    private final Map<Location, SearchEngineInfo> currentEngines = new EnumMap<Location, SearchEngineInfo>(Location.class);
    private final Map<Location, String> settingKeys = new EnumMap<Location, String>(Location.class);
    /**
     * Set once a parsed config has been handed off for applying; deployAndLoadDefault does nothing
     * after that.
     */
    private boolean initialized;
    /**
     * Persisted as a JSON array of engine ids under a fixed settings key.
     */
    private final List<SearchEngineInfo> recentEngines = new LinkedList<SearchEngineInfo>();

    /**
     * Suggest URL and source of the engine flagged defaultSuggest, set by updateDefaultSuggest and
     * shared by every ConfigurableEngine's addListener.
     */
    private static String defaultSuggestUrl = null;
    private static SuggestionSource2 suggestionSource = null;

    /**
     * Order matters: stale config is dropped before anything reads it, the built-in engine is
     * added so lookups have a fallback, and the config is loaded last.
     */
    private SearchEngineManager(Context context) {
        migrateSettings(context);
        engines = new LinkedList<SearchEngineInfo>();
        settingKeys.put(Location.OMNI_BAR, "drarino_search_engine_selected_id");
        settingKeys.put(Location.SEARCH_VIEW, "search_view_search_engine_selected_id");

        DrarinoPushedContentManager.getInstance().registerPushedContent(DrarinoPushedContentManager.PushedContentType.SEARCH_ENGINES, this);

        engines.add(createBaiduEngine(Location.ALL));

        // Only the built-in engine exists at this point, so this takes the fewer-than-three branch
        // of loadRecentEngines.
        loadRecentEngines(false);

        deployAndLoadDefault();
    }

    /**
     * Lazily creates the single instance under the class lock; construction may parse the config
     * file and post work.
     */
    public static synchronized SearchEngineManager getInstance() {
        if (instance == null) {
            instance = new SearchEngineManager(SystemUtil.getContext());
        }
        return instance;
    }

    /**
     * Only OMNI_BAR gets the omnibar provider; every other location, ALL included, maps to the
     * search-view provider.
     */
    public static final SearchEngineProvider getProvider(final Location location) {
        if (location == Location.OMNI_BAR) {
            return ProviderType.OMNI_BAR_SEACH_ENGINE_PROVIDER;
        }
        return ProviderType.SEARCH_VIEW_SEACH_ENGINE_PROVIDER;
    }

    enum ProviderType implements SearchEngineProvider {
        OMNI_BAR_SEACH_ENGINE_PROVIDER(Location.OMNI_BAR),
        SEARCH_VIEW_SEACH_ENGINE_PROVIDER(Location.SEARCH_VIEW);

        Location mLocation = null;

        ProviderType(Location location) {
            mLocation = location;
        }

        /**
         * Looks the engine up on each call, so the result follows later changes.
         */
        @Override
        public SearchEngineInfo getActiveSearchEngine() {
            return SearchEngineManager.getInstance().getCurrentEngine(mLocation);
        }
    }

    /**
     * Matches ids ignoring case; a null or unknown name falls back to the omnibar's current
     * engine.
     */
    public SearchEngineInfo getEngineByName(final String engineName) {
        SearchEngineInfo engine = null;
        for (final SearchEngineInfo e : engines) {
            if (e.getId().equalsIgnoreCase(engineName)) {
                engine = e;
                break;
            }
        }
        return engine == null ? getCurrentEngine(Location.OMNI_BAR) : engine;
    }

    /**
     * Falls back to findDefaultEngine when nothing has been chosen for the location yet; that
     * fallback is not stored.
     */
    private SearchEngineInfo getCurrentEngine(final Location location) {
        SearchEngineInfo engine = currentEngines.get(location);
        if (engine == null) {
            engine = findDefaultEngine(location);
        }
        return engine;
    }

    /**
     * Returns a new list filtered by supports, in engine-list order.
     */
    public List<SearchEngineInfo> getEnginesFor(final Location location) {
        List<SearchEngineInfo> engines = new ArrayList<SearchEngineInfo>();
        for(SearchEngineInfo engine : this.engines) {
            if(engine.supports(location)) {
                engines.add(engine);
            }
        }
        return engines;
    }

    /**
     * Calls onChanged at once so a new listener starts in sync; adding the same listener twice
     * makes it notified twice.
     */
    public void addListener(Listener listener) {
        listeners.add(listener);
        listener.onChanged();
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    private void saveEngineSetting(SearchEngineInfo engine, Location location) {
        SettingsManager.getInstance().setString(settingKeys.get(location), engine.getId());
    }

    /**
     * Compares by identity, so re-selecting the same instance does nothing, while an equal engine
     * from a freshly parsed list is applied. Recent engines are updated before the put because
     * updateRecentEngines reads the outgoing omnibar engine from currentEngines.
     */
    public void setCurrentEngine(final SearchEngineInfo engine, final Location location) {
        final SearchEngineInfo currentEngine = currentEngines.get(location);
        if (engine == currentEngine) return;
        if (location == Location.OMNI_BAR) {
            updateRecentEngines(engine);
        }
        currentEngines.put(location, engine);
        saveEngineSetting(engine, location);
        notifyListeners(location);
        EventDispatcher.post(new EngineChangedEvent(location));
    }

    public List<SearchEngineInfo> getRecentEngines() {
        return Collections.unmodifiableList(recentEngines);
    }

    // Keeps up to three recently used omnibar engines, most recent first.
    private void updateRecentEngines(final SearchEngineInfo engine) {
        // Example: current A, recent [B, C, D], new engine C. Removing C gives [B, D], putting A
        // in front gives [A, B, D], and with three entries nothing is trimmed or topped up.
        this.recentEngines.remove(engine);
        final SearchEngineInfo previousEngine = currentEngines.get(Location.OMNI_BAR);
        if (previousEngine != null && !engine.getId().equals(previousEngine.getId())) {
            // The outgoing engine is kept only if it is still in the engine list, for example when
            // a config update has not dropped it.
            if (engines.contains(previousEngine)) {
                this.recentEngines.add(0, previousEngine);
            }
        }
        final int number = this.recentEngines.size();
        // Only one entry is trimmed, from the end; below three, the list is topped up from the
        // engine list in order, skipping the new engine and entries already present.
        if (number > 3) {
            this.recentEngines.remove(number - 1);
        } else if (number < 3) {
            int i = number;
            final List<SearchEngineInfo> engines = this.engines;
            for (final SearchEngineInfo e : engines) {
                if (e != engine && !this.recentEngines.contains(e)) {
                    this.recentEngines.add(e);
                    if (++i == 3) {
                        break;
                    }
                }
            }
        }
        saveRecentEngines();
    }

    /**
     * ignorePersist is true for pushed updates, so the recent list is rebuilt from the new engine
     * order instead of the stored ids.
     */
    private void loadRecentEngines(boolean ignorePersist) {
        this.recentEngines.clear();
        final SearchEngineInfo currentEngine = currentEngines.get(Location.OMNI_BAR);
        boolean needToSave = false;
        // With fewer than three engines, the recent list is every engine except the omnibar's
        // current one, and it is always saved.
        if (this.engines.size() < 3) {
            this.recentEngines.addAll(this.engines);
            this.recentEngines.remove(currentEngine);
            needToSave = true;
        } else {
            if (!ignorePersist) {
                try {
                    String data = SettingsManager.getInstance().getString("drarino_omnibar_active_search_engine_history_id");
                    // Stored ids are kept in stored order when they still name an engine that
                    // supports OMNI_BAR, and unknown ids are dropped. A malformed stored string
                    // throws JSONException, which keeps whatever was added before the error.
                    JSONArray enginesArray = new JSONArray(data);
                    for (int i = 0; i < enginesArray.length(); ++i) {
                        final String id = enginesArray.optString(i);
                        for (final SearchEngineInfo engine : this.engines) {
                            if (id.equals(engine.getId())) {
                                if(engine.supports(Location.OMNI_BAR)) {
                                    this.recentEngines.add(engine);
                                }
                            }
                        }
                    }
                } catch (JSONException ignore) {

                }
            }

            // Tops the list up to three from the engine list, skipping the current omnibar engine;
            // only a top-up triggers a save.
            if (this.recentEngines.size() < 3) {
                for (final SearchEngineInfo engine : this.engines) {
                    if (engine != currentEngine && !this.recentEngines.contains(engine)) {
                        this.recentEngines.add(engine);
                        needToSave = true;
                        if (this.recentEngines.size() == 3) {
                            break;
                        }
                    }
                }
            }
        }
        if (needToSave) {
            saveRecentEngines();
        }
    }

    /**
     * Writes the ids in list order; loadRecentEngines reads them back.
     */
    private void saveRecentEngines() {
        JSONArray enginesArray = new JSONArray();
        for (final SearchEngineInfo engine : this.recentEngines) {
            enginesArray.put(engine.getId());
        }
        SettingsManager.getInstance().setString("drarino_omnibar_active_search_engine_history_id", enginesArray.toString());
    }

    /**
     * Every engine is cast to ConfigurableEngine, which holds for every engine this class creates.
     * The first engine flagged defaultSuggest wins; with none, defaultSuggestUrl stays null, which
     * addListener treats as no shared source.
     */
    private void updateDefaultSuggest() {
        defaultSuggestUrl = null;
        for (SearchEngineInfo engine : engines) {
            ConfigurableEngine ce = (ConfigurableEngine) engine;
            if (ce.isDefaultSuggest()) {
                defaultSuggestUrl = ce.getSuggestUrl();
                suggestionSource = ce.getSuggestionSource();
                break;
            }
        }
    }

    /**
     * Built-in fallback engine, enabled and flagged default-suggest, with no suggest URL and no
     * icon resources; the query replaces %s in its URL.
     */
    private SearchEngineInfo createBaiduEngine(final Location location) {
        return new ConfigurableEngine("baidu", "百度一下", "http://m.baidu.com/s?from=1019950r&word=%s&bd_page_type=1"
            , null, new HashMap<String, String>(), true, true, location);
    }

    /**
     * Looks for baidu anywhere in the lower-cased host, for example m.baidu.com; any other or
     * empty host gives null, meaning no suggestions.
     */
    private SuggestionSource2 createSuggestionSource(final String host) {
        if (!TextUtils.isEmpty(host)) {
            String tmp = host.toLowerCase(Locale.US);
            if (tmp.indexOf("baidu") >= 0) {
                // Baidu's suggestion responses are read by the search package's Baidu parser.
                final BaiduSearchSuggestParser parser = new BaiduSearchSuggestParser();
                return new SuggestionSource2() {
                    @Override
                    public ArrayList<String> getSuggestions(String input) {
                        return parser.parse(input);
                    }
                };
            }
        }
        return null;
    }

    /**
     * Returns the first engine supporting the location even if it is not available; if none does,
     * a built-in engine for that location is created and appended to the engine list.
     */
    private SearchEngineInfo findOrCreateEngine(final Location searchFlags) {
        for (final SearchEngineInfo engine : this.engines) {
            if (engine.supports(searchFlags)) {
                return engine;
            }
        }
        SearchEngineInfo engine = createBaiduEngine(searchFlags);
        this.engines.add(engine);
        return engine;
    }

    /**
     * The default is the first available engine that supports the location; for parsed engines,
     * availability comes from the XML default attribute.
     */
    private SearchEngineInfo findDefaultEngine(final Location location) {
        for (final SearchEngineInfo engine : this.engines) {
            if (engine.isAvailable() && engine.supports(location)) {
                return engine;
            }
        }
        return findOrCreateEngine(location);
    }

    private void deployAndLoadDefault() {
        // Runs only when nothing has been applied yet and the stored config fails to load;
        // predefined content is then deployed and loading is tried once more.
        if (!initialized && !loadConfigFile()) {
            if (DrarinoPushedContentManager.getInstance().deployPredefinedContent(
                DrarinoPushedContentManager.PushedContentType.SEARCH_ENGINES)) {
                loadConfigFile();
            }
        }
    }

    /**
     * Any exception gives false; the stream is closed on every exit.
     */
    private boolean loadConfigFile() {
        InputStream inputStream = null;
        try {
            inputStream = DrarinoPushedContentManager.getInstance().getConfigFileStream(DrarinoPushedContentManager.PushedContentType.SEARCH_ENGINES);
            return parseAndApply(inputStream, false);
        } catch (Exception e) {
            return false;
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }

    /**
     * The search view is restored first because its current engine is the omnibar's fallback.
     */
    private void restoreEngines() {
        restoreEngineFor(Location.SEARCH_VIEW, findDefaultEngine(Location.SEARCH_VIEW));
        restoreEngineFor(Location.OMNI_BAR, getCurrentEngine(Location.SEARCH_VIEW));
    }

    /**
     * Parsing runs on the calling thread, while applying the list is posted through ThreadUtils,
     * and initialized is set before that work has run. An empty list or any parse error leaves the
     * engines unchanged and only restores the current selections from settings again.
     */
    private boolean parseAndApply(InputStream inputStream, final boolean fromUpdate) {
        try {
            final List<SearchEngineInfo> list = parseEngines(inputStream);
            if (!list.isEmpty()) {
                ThreadUtils.post(new Runnable() {
                    @Override
                    public void run() {
                        setEngines(list);
                        // Recent engines are rebuilt before selections are restored, because
                        // restoring the omnibar engine goes through setCurrentEngine, which
                        // updates the recent list again.
                        loadRecentEngines(fromUpdate);
                        restoreEngines();
                        if(fromUpdate) {
                            // For pushed updates, a change of the overall default engine id
                            // against the stored search_dseid is reported as a stats event.
                            final String old = SettingsManager.getInstance().getString("search_dseid");
                            final String latest = findDefaultEngine(Location.ALL).getId();
                            if(!TextUtils.isEmpty(latest) && !latest.equalsIgnoreCase(old)) {
                                DrarinoStatsReporter.report(new SearchDefaultChangeEvent(old, latest));
                            }
                        }
                        // The default id is stored every time, giving the next update its
                        // baseline.
                        SettingsManager.getInstance().putString("search_dseid", findDefaultEngine(Location.ALL).getId());
                        notifyListeners(Location.ALL);
                    }
                });
                initialized = true;
                return true;
            }
        } catch (Exception ignore) {

        }
        ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                restoreEngines();
            }
        });
        return false;
    }

    /**
     * Reads one SearchEngine element: its attributes, plus Resource children that map a resource
     * name to a file name, up to the matching end tag. A repeated Resource name keeps the last
     * file name, and every parsed engine gets Location.ALL.
     */
    private SearchEngineInfo parseEngine(XmlPullParser parser)
        throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "SearchEngine");
        String title = parser.getAttributeValue(null, "name");
        String searchUrl = parser.getAttributeValue(null, "url");
        String engineId = parser.getAttributeValue(null, "id");
        String isDefault = parser.getAttributeValue(null, "default");
        String isDefaultSuggest = parser.getAttributeValue(null, "defaultSuggest");
        String suggestUrl = parser.getAttributeValue(null, "suggest");
        Map<String, String> paths = new HashMap<String, String>();
        final Location location = Location.ALL;
        do {
            parser.next();
            if (parser.getEventType() == XmlPullParser.START_TAG
                && "Resource".equals(parser.getName())) {
                String name = parser.getAttributeValue(null, "name");
                String value = parser.getAttributeValue(null, "fileName");
                paths.put(name, value);
            }
        } while (!("SearchEngine".equals(parser.getName()) &&
            parser.getEventType() == XmlPullParser.END_TAG));
        // The default attribute goes into the enabled slot read by isAvailable, and defaultSuggest
        // into the isDefaultSuggest slot. Boolean.parseBoolean treats anything other than true,
        // ignoring case, as false, including a missing attribute.
        return new ConfigurableEngine(DrarinoUtils.Text.nullToEmpty(engineId), title, searchUrl,
            suggestUrl, paths, Boolean.parseBoolean(isDefault), Boolean.parseBoolean(isDefaultSuggest), location);
    }

    /**
     * Requires a SearchEngines root and collects its SearchEngine elements in document order until
     * the root's end tag; other elements are skipped.
     */
    private List<SearchEngineInfo> parseEngines(InputStream input)
        throws XmlPullParserException, IOException {
        List<SearchEngineInfo> list = new ArrayList<SearchEngineInfo>();
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(input, "UTF-8");
        parser.require(XmlPullParser.START_DOCUMENT, null, null);
        parser.next();
        parser.require(XmlPullParser.START_TAG, null, "SearchEngines");
        do {
            parser.next();
            if (parser.getEventType() == XmlPullParser.START_TAG
                && "SearchEngine".equals(parser.getName())) {
                list.add(parseEngine(parser));
            }
        } while (!("SearchEngines".equals(parser.getName())
            && parser.getEventType() == XmlPullParser.END_TAG));
        return list;
    }

    /**
     * Replaces the contents in place, so existing references to the list see the new engines, then
     * recomputes the shared default suggestion.
     */
    private void setEngines(List<SearchEngineInfo> engines) {
        this.engines.clear();
        this.engines.addAll(engines);
        updateDefaultSuggest();
    }

    /**
     * A stored id still present in the list wins; otherwise the given default is applied, which
     * also stores its id under the location's setting key.
     */
    private void restoreEngineFor(Location searchFlags, SearchEngineInfo default_engine) {
        final SettingsManager settings = SettingsManager.getInstance();
        final String currentId = settings.getString(settingKeys.get(searchFlags));
        if (!TextUtils.isEmpty(currentId)) {
            for (final SearchEngineInfo engine : this.engines) {
                if (currentId.equals(engine.getId())) {
                    setCurrentEngine(engine, searchFlags);
                    return;
                }
            }
        }
        setCurrentEngine(default_engine, searchFlags);
    }

    /**
     * A listener hears about a change only when its appliesTo accepts the location; parseAndApply
     * passes ALL for list-wide changes.
     */
    private void notifyListeners(Location location) {
        for (Listener listener : listeners) {
            if (listener.appliesTo(location)) {
                listener.onChanged();
            }
        }
    }

    // After an upgrade from an old version the stored config is dropped and reloaded.
    private static void migrateSettings(Context context) {
        // The stored version code is the previous run's, as the main activity records it.
        int previousVersion = SettingsManager.getInstance().getInt("version_code");
        // Runs only when the version differs and the previous one is below the fixed threshold;
        // the engines config is then deleted and a hard reload is scheduled for the next check.
        if (previousVersion != DeviceInfoUtils.getAppVersionCode(context) && previousVersion < 46) {
            DrarinoPushedContentManager manager = DrarinoPushedContentManager.getInstance();
            manager.deleteConfigFile(DrarinoPushedContentManager.PushedContentType.SEARCH_ENGINES);
            manager.scheduleHardReloadOnNextCheck(DrarinoPushedContentManager.PushedContentType.SEARCH_ENGINES);
        }
    }

    /**
     * Runs under the instance lock so concurrent pushes parse one at a time; returns whether the
     * bytes held a non-empty engine list.
     */
    @Override
    public boolean onNewPushedContent(byte[] rawBytes) {
        synchronized (this) {
            final ByteArrayInputStream input = new ByteArrayInputStream(rawBytes);
            return parseAndApply(input, true);
        }
    }

    public void onContentUpdated(String kind, String previousVersion) {
    }

    public boolean isUpdating() {
        return false;
    }

    public static class EngineChangedEvent {
        public final Location location;

        public EngineChangedEvent(Location flags) {
            location = flags;
        }
    }

    public interface Listener {
        void onChanged();

        boolean appliesTo(Location searchFlags);
    }

    /**
     * Engine built from the config or the built-in defaults; its suggestion source is created
     * lazily and cached.
     */
    class ConfigurableEngine implements SearchEngineInfo {
        private final String engineId;

        private final String title;

        private final String url;

        private final Map<String, String> resourceMap;

        /**
         * Returned by isAvailable; for parsed engines it holds the XML default attribute.
         */
        private final boolean enabled;

        private final String suggestUrl;

        /**
         * Holds the defaultSuggest flag, read through isDefaultSuggest; isDefault() does not use
         * it.
         */
        private final boolean isDefault;

        private final Location location;

        private SuggestionSource2 suggestionSource;

        ConfigurableEngine(String id, String title, String url
            , String suggest, Map<String, String> resources, boolean isEnabled, boolean isDefaultSuggest
            , Location location) {
            engineId = id;
            this.title = title;
            this.url = url;
            this.suggestUrl = suggest;
            resourceMap = resources;
            enabled = isEnabled;
            isDefault = isDefaultSuggest;
            this.location = location;
        }

        /**
         * Always false here; default selection goes through isAvailable instead.
         */
        @Override
        public boolean isDefault() {
            return false;
        }

        @Override
        public String getId() {
            return engineId;
        }

        @Override
        public Drawable getIcon(Resources resources) {
            return getSelectedIcon(resources);
        }

        private String getIconPath(String name) {
            final String resourceFileName = resourceMap.get(name);
            return resourceFileName == null ? null : DrarinoPushedContentManager.getInstance()
                .getDrawableResourcePath(
                    DrarinoPushedContentManager.PushedContentType.SEARCH_ENGINES, resourceFileName);
        }

        @Override
        public Drawable getSelectedIcon(Resources resources) {
            return loadIcon(resources, "icon", R.drawable.default_search_icon);
        }

        /**
         * When record is set and the query has non-whitespace text, the query is first registered
         * with RecordFacade. It is then URL-encoded as UTF-8 and replaces every %s, so a b becomes
         * a+b in the URL; an encoding error returns an empty string.
         */
        @Override
        public String getSearchUrl(String query, boolean record) {
            try {
                if (record && !TextUtils.isEmpty(query.trim())) {
                    RecordFacade.getInstance().register(query);
                }
                String searchKeyword = URLEncoder.encode(query, "UTF-8");
                return url.replace("%s", searchKeyword);
            } catch (UnsupportedEncodingException ex) {
                OpLog.error("SearchEngineManager", "Exception occur when encoding search string " + query + ", e = " + ex);
                return "";
            }
        }

        /**
         * Built only when both the search URL and the suggest URL are set, using the search URL's
         * host; a null result is not cached, so it is retried on each call.
         */
        public SuggestionSource2 getSuggestionSource() {
            if (suggestionSource == null && !TextUtils.isEmpty(url) && !TextUtils.isEmpty(suggestUrl)) {
                final Uri uri = Uri.parse(url);
                suggestionSource = createSuggestionSource(uri.getHost());
            }
            return suggestionSource;
        }

        @Override
        public String getName() {
            return title;
        }

        @Override
        public boolean isAvailable() {
            return enabled;
        }

        @Override
        public boolean supports(final Location searchFlags) {
            // Delegates to Location.intersects on the engine's own location.
            return location.intersects(searchFlags);
        }

        @Override
        public void addListener(final String query, final SearchEngineInfo.ResultCallback listener) {
            String sRealSuggestUrl = getSuggestUrl();
            SuggestionSource2 suggestionSource2 =  getSuggestionSource();

            // The engine marked as default suggest provides suggestions for all engines.
            if(!TextUtils.isEmpty(defaultSuggestUrl) && SearchEngineManager.suggestionSource != null) {
                sRealSuggestUrl = defaultSuggestUrl;
                suggestionSource2 = SearchEngineManager.suggestionSource;
            }

            // With no query, suggest URL or source, any pending fetch is cancelled and an empty
            // result is posted to the main thread, so the callback still fires asynchronously.
            if (TextUtils.isEmpty(query) || TextUtils.isEmpty(sRealSuggestUrl) || suggestionSource2 == null) {
                SuggestionFetcher.cancel();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResult(new String[0]);
                    }
                });
            } else {
                // #{query} is replaced with the Uri-encoded query, so a b becomes a%20b. The fetch
                // is handed to SuggestionFetcher, which replaces any earlier pending one.
                final String searchUrl = sRealSuggestUrl.replace("#{query}", Uri.encode(query));
                SuggestionFetcher.start(searchUrl, suggestionSource2, listener);
            }
        }

        String getSuggestUrl() {
            return suggestUrl;
        }

        public boolean isDefaultSuggest() {
            return isDefault;
        }

        /**
         * Looks up the named resource file from the config; when that yields no drawable, the
         * given built-in resource is used.
         */
        private Drawable loadIcon(Resources resources, String iconName, int defaultResId) {
            final String iconPath = getIconPath(iconName);
            Drawable result = DrarinoPushedContentManager.getDrawable(iconPath, resources, iconPath);
            return result == null ? resources.getDrawable(defaultResId) : result;
        }
    }
}
