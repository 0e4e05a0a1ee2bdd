/*
 * Keeps the list of search engines, loaded from pushed XML config or built in as a fallback, and
 * tracks which engine is active for the omnibar and for the search view. The singleton constructor
 * registers for pushed search-engine content and then runs init. init parses the config file,
 * deploys predefined content and retries if that fails, adds a built-in engine if the list is
 * still empty, and then restores the active engines from saved preferences. New pushed bytes are
 * parsed at once, and the resulting list is applied later through Scheduler.post. Changing an
 * active engine saves its id, notifies matching listeners and posts an
 * ActiveSearchEngineChangedEvent.
 */
package com.opera.android.search;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.opera.android.EventDispatcher;
import com.opera.android.bream.Bream;
import com.opera.android.pushedcontent.DrarinoPushedContentManager;
import com.opera.android.pushedcontent.DrarinoPushedContentManager.PushedContentType;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.DrarinoUtils.Text;
import com.opera.android.utilities.OpLog;
import com.opera.android.utilities.SystemUtil;
import com.opera.base.Scheduler;
import com.drarino.browser.R;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SearchEngineManager implements DrarinoPushedContentManager.Listener {
    /**
     * Only Resource entries with these names are kept while parsing, so parsed engines never get
     * entries for the "logo" or "focused_icon" keys that SearchEngineImpl also looks up.
     */
    private static final List<String> iconResourceNames = Arrays.asList(new String[]{
            "icon", "startpage_icon"});

    /**
     * Default suggest source shared by all engines, set by updateSuggestSettings from the first
     * engine flagged defaultSuggest; requestSuggestions uses it instead of an engine's own source
     * when the url is non-empty and the parser is non-null.
     */
    static String suggestUrl = null;
    static SearchSuggestParser suggestParser = null;

    private final List<Listener> listeners = new ArrayList<Listener>();
    /**
     * Stays empty for a location until restoreActiveEngine runs; getActiveEngine then falls back
     * to the default engine without storing it.
     */
    private final Map<Location, SearchEngine> activeEngines = new EnumMap<Location, SearchEngine>(
            Location.class);
    /**
     * Only OMNI_BAR and SEARCH_VIEW have keys, so saving or restoring for Location.ALL would look
     * up a null key.
     */
    private final Map<Location, String> prefKeys = new EnumMap<Location, String>(
            Location.class);

    /**
     * Order matters: the first match wins in getDefaultEngine, getOrCreateEngine and the
     * defaultSuggest checks, and getEngineAt indexes into this order.
     */
    private final List<SearchEngine> engines = new LinkedList<SearchEngine>();
    private static SearchEngineManager instance;

    /**
     * Main-looper handler used to deliver empty suggestion results asynchronously.
     */
    static final Handler mainHandler = new Handler(
            Looper.getMainLooper());

    /**
     * The keys must be stored before init, because init ends in refreshActiveEngines, which reads
     * them.
     */
    private SearchEngineManager(Resources res) {
        this.prefKeys.put(Location.OMNI_BAR, "drarino_search_engine_selected_id");
        this.prefKeys.put(Location.SEARCH_VIEW,
                "search_view_search_engine_selected_id");
        DrarinoPushedContentManager.getInstance().registerPushedContent(
                DrarinoPushedContentManager.PushedContentType.SEARCH_ENGINES,
                this);

        init();
    }

    /**
     * Lazily creates the singleton under the class lock; the first call also parses the engine
     * config synchronously through the constructor.
     */
    public static synchronized SearchEngineManager getInstance() {
        if (instance == null) {
            instance = new SearchEngineManager(SystemUtil.getContext()
                    .getResources());
        }

        return instance;
    }

    /**
     * Every location other than OMNI_BAR maps to the search view provider; ALL is rejected only by
     * the assertion.
     */
    public static final SearchEngineProvider getProvider(Location location) {
        assert location != Location.ALL;
        return location == Location.OMNI_BAR
                ? SearchEngineProviderImp.OMNI_BAR_SEACH_ENGINE_PROVIDER
                : SearchEngineProviderImp.SEARCH_VIEW_SEACH_ENGINE_PROVIDER;
    }

    /**
     * Case-insensitive substring test, e.g. host "m.baidu.com" gets a BaiduSearchSuggestParser,
     * while any host without "baidu" gets null, which makes that engine not a suggestion engine.
     */
    private SearchSuggestParser createSuggestParser(String url) {
        return (TextUtils.isEmpty(url) || url.toLowerCase(Locale.US)
                .indexOf("baidu") < 0) ? null : new BaiduSearchSuggestParser();
    }

    public boolean isEnabled() {
        return false;
    }

    /**
     * Overlays the engine's text on the default search logo, so engines without a pushed logo
     * still get a distinct image.
     */
    Drawable createTextDrawable(Resources res, String text) {
        Drawable d0 = res.getDrawable(R.drawable.default_search_logo);
        int width = d0.getIntrinsicWidth();
        int height = d0.getIntrinsicHeight();

        // The bitmap matches the base logo's intrinsic size, so the two layers line up.
        Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);

        Paint textPaint = new Paint();

        // E.g. a logo 64 px high gets 32 px text, which starts a third of the way across the
        // width.
        textPaint.setTextSize(height / 2);
        textPaint.setAntiAlias(true);

        // Text is vertically centred, with the baseline truncated to whole pixels
        canvas.drawText(text, width / 3, (int) (height / 2 - (textPaint.descent() + textPaint
                .ascent())
                / 2.0F), textPaint);

        Drawable[] layers = new Drawable[2];
        layers[0] = d0;
        layers[1] = new BitmapDrawable(res, bm);

        // Layer order puts the text bitmap above the default logo.
        LayerDrawable layerDrawable = new LayerDrawable(layers);

        return layerDrawable;
    }

    /**
     * Precondition: the parser sits on a SearchEngine start tag. Missing attributes come back
     * null, the id becomes "" through nullToEmpty, and the default flags are true only for the
     * string "true" in any case. Every parsed engine gets Location.ALL. On return the parser sits
     * on the matching end tag, so parseSearchEngines resumes after it.
     */
    private SearchEngine parseSearchEngine(XmlPullParser parser)
            throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "SearchEngine");

        String name = parser.getAttributeValue(null, "name");
        String urlTemplate = parser.getAttributeValue(null, "url");
        String id = parser.getAttributeValue(null, "id");
        String defaultValue = parser.getAttributeValue(null, "default");
        String defaultSuggest = parser.getAttributeValue(null, "defaultSuggest");
        String suggestUrl = parser.getAttributeValue(null, "suggest");
        Location location = Location.ALL;

        final Map<String, String> drawables = new HashMap<String, String>();

        // next() runs before the check, so the loop starts past the start tag and stops on the
        // first SearchEngine end tag.
        do {
            parser.next();
            if ((parser.getEventType() == XmlPullParser.START_TAG)
                    && "Resource".equals(parser.getName())) {
                String resourceId = parser.getAttributeValue(null, "name");
                String drawable = parser.getAttributeValue(null, "fileName");

                // The fileName is resolved to a path in the pushed search-engine content, keyed by
                // the resource name.
                if (iconResourceNames.contains(resourceId)) {
                    drawables
                            .put(resourceId,
                                    DrarinoPushedContentManager
                                            .getInstance()
                                            .getDrawableResourcePath(DrarinoPushedContentManager.PushedContentType.SEARCH_ENGINES,
                                                    drawable));
                }
            }
        } while (!"SearchEngine".equals(parser.getName())
                || (parser.getEventType() != XmlPullParser.END_TAG));

        SearchSuggestParser searchSuggestParser = (TextUtils
                .isEmpty(urlTemplate) || TextUtils.isEmpty(suggestUrl)) ? null
                : createSuggestParser(Uri.parse(urlTemplate).getHost());
        return new SearchEngineImpl(this, Text.nullToEmpty(id), name,
                urlTemplate, suggestUrl, drawables, Boolean.parseBoolean(defaultValue), Boolean
                        .parseBoolean(defaultSuggest), searchSuggestParser,
                location);
    }

    /**
     * require throws unless SearchEngines is the first element after the document start; each
     * SearchEngine child then becomes one entry until the root end tag, so an empty root gives an
     * empty list.
     */
    private List<SearchEngine> parseSearchEngines(InputStream in)
            throws IOException, XmlPullParserException {
        List result = new ArrayList();
        XmlPullParser parser = XmlPullParserFactory.newInstance()
                .newPullParser();

        parser.setInput(in, "UTF-8");
        parser.require(XmlPullParser.START_DOCUMENT, null, null);
        parser.next();
        parser.require(XmlPullParser.START_TAG, null, "SearchEngines");

        do {
            parser.next();
            if ((parser.getEventType() != XmlPullParser.START_TAG)
                    || !"SearchEngine".equals(parser.getName()))
                continue;
            result.add(parseSearchEngine(parser));
        } while (!"SearchEngines".equals(parser.getName())
                || (parser.getEventType() != XmlPullParser.END_TAG));

        return result;
    }

    /**
     * Uses the saved id when an engine with that id exists, and otherwise keeps the given default;
     * setActiveEngine asserts that the chosen engine supports the location.
     */
    private void restoreActiveEngine(Location location, SearchEngine defaultEngine) {
        String id = SettingsManager.getInstance().getString(this.prefKeys.get(location));
        if (!TextUtils.isEmpty(id)) {
            for (SearchEngine engine : this.engines) {
                if (id.equals(engine.getId())) {
                    defaultEngine = engine;
                    break;
                }
            }
        }
        setActiveEngine(defaultEngine, location);
    }

    /**
     * Replaces the contents of the final list in place and recomputes the shared suggest source;
     * activeEngines may still hold old engines until refreshActiveEngines runs.
     */
    private void setEngines(List<SearchEngine> engines) {
        this.engines.clear();
        this.engines.addAll(engines);
        updateSuggestSettings();
    }

    /**
     * Parses on the calling thread, but the list is swapped only when the posted task runs.
     * Returns true when at least one engine was parsed; an empty result or any exception returns
     * false. The stream is not closed here.
     */
    private boolean loadFromStream(final InputStream in, final boolean restoreActiveEngines) {
        assert (in != null);
        try {
            final List<SearchEngine> engines = parseSearchEngines(in);
            if (!engines.isEmpty()) {
                Scheduler.post(new Runnable() {
                    public void run() {
                        setEngines(engines);
                        if (restoreActiveEngines) {
                            refreshActiveEngines();
                        }
                    }
                });
                return true;
            }
        } catch (Exception localException) {
        }
        return false;
    }

    /**
     * Parsed engines without an id attribute are saved under "".
     */
    private void saveActiveEngine(SearchEngine engine, Location location) {
        SettingsManager.getInstance().putString(this.prefKeys.get(location),
                engine.getId());
    }

    final SearchEngine getActiveEngine(Location location) {
        SearchEngine engine = this.activeEngines.get(location);
        return engine != null ? engine : getDefaultEngine(location);
    }

    /**
     * Built-in fallback with no suggest url, so it is not a suggestion engine; it is flagged
     * default and defaultSuggest. Its empty drawable map makes the icons use the resource
     * fallbacks and the logo use a text drawable.
     */
    private SearchEngine createBaiduEngine(Location location) {
        return new SearchEngineImpl(this,
                "baidu",
                "百度一下",
                "http://m.baidu.com/s?from=YOUR_PARTNER_ID&word=%s&bd_page_type=1",
                null, new HashMap<String, String>(), true, true, null, location);
    }

    /**
     * The first engine flagged defaultSuggest returns at once; otherwise the last
     * suggestion-capable engine whose id contains "baidu" is used, since later matches overwrite
     * earlier ones; otherwise the default for ALL.
     */
    final SearchEngine getSuggestionEngine() {
        SearchEngine baidu = null;
        for (SearchEngine engine : engines) {
            if (engine.isDefaultSuggest()) {
                return engine;
            }
            if (engine.isSuggestionEngine() && engine.getId().contains("baidu")) {
                baidu = engine;
            }
        }
        return baidu != null ? baidu : getDefaultEngine(Location.ALL);
    }

    /**
     * If no engine supports the location, a built-in engine for it is appended, so later lookups
     * find it instead of creating another.
     */
    private SearchEngine getOrCreateEngine(Location location) {
        for (SearchEngine engine : this.engines) {
            if (engine.supportsLocation(location)) {
                return engine;
            }
        }
        SearchEngine engine = createBaiduEngine(location);
        engines.add(engine);
        return engine;
    }

    /**
     * Prefers the first engine that is both flagged default and supports the location, and
     * otherwise takes any supporting engine or a new built-in one.
     */
    private SearchEngine getDefaultEngine(Location location) {
        assert (!this.engines.isEmpty());
        for (SearchEngine engine : this.engines) {
            if (engine.isDefault() && engine.supportsLocation(location)) {
                return engine;
            }
        }
        return getOrCreateEngine(location);
    }

    /**
     * Casts every engine to SearchEngineImpl, so any other SearchEngine type
     * in the list throws ClassCastException.
     */
    private void updateSuggestSettings() {
        // Reset first, so when no engine is flagged defaultSuggest the url stays null and
        // requestSuggestions falls back to each engine's own source.
        suggestUrl = null;
        SearchEngineImpl engineImpl = null;
        for (SearchEngine engine : engines) {
            engineImpl = (SearchEngineImpl) engine;
            if (engineImpl.isDefaultSuggest()) {
                suggestUrl = engineImpl.getSuggestUrl();
                suggestParser = engineImpl.getSuggestParser();
                break;
            }
        }
    }

    /**
     * The order guarantees a non-empty list before refreshActiveEngines, whose getDefaultEngine
     * asserts that the list is not empty. Predefined content is deployed and parsed again only
     * when the first load fails.
     */
    private void init() {
        if (!loadPushedEngines()) {
            if (DrarinoPushedContentManager
                    .getInstance()
                    .deployPredefinedContent(DrarinoPushedContentManager.PushedContentType.SEARCH_ENGINES)) {
                loadPushedEngines();
            }
        }
        if (engines.size() == 0) {
            this.engines.add(createBaiduEngine(Location.ALL));
        }
        refreshActiveEngines();
    }

    /**
     * Only listeners whose appliesTo accepts the location are called.
     */
    private void notifyListeners(Location location) {
        for (Listener listener : this.listeners)
            if (listener.appliesTo(location))
                listener.onActiveChanged();
    }

    /**
     * Unlike loadFromStream, this sets the engines immediately on the calling thread. A missing
     * file, malformed XML or any other exception gives false, and the stream is closed in finally.
     */
    private boolean loadPushedEngines() {
        FileInputStream fis = null;
        try {
            fis = DrarinoPushedContentManager
                    .getInstance()
                    .getConfigFileStream(DrarinoPushedContentManager.PushedContentType.SEARCH_ENGINES);
            final List<SearchEngine> engines = parseSearchEngines(fis);
            if (!engines.isEmpty()) {
                setEngines(engines);
                return true;
            }
        } catch (Exception localException) {
        } finally {
            IOUtils.closeQuietly(fis);
        }
        return false;
    }

    /**
     * The search view must be restored first: the omnibar's fallback is the search view's active
     * engine, so with no saved omnibar id both share one engine.
     */
    final void refreshActiveEngines() {
        restoreActiveEngine(Location.SEARCH_VIEW,
                getDefaultEngine(Location.SEARCH_VIEW));
        restoreActiveEngine(Location.OMNI_BAR,
                getActiveEngine(Location.SEARCH_VIEW));
    }

    /**
     * The index counts only engines that support the location; e.g. if only the first and third
     * engines do, index 1 returns the third. Out-of-range indexes give null.
     */
    public SearchEngine getEngineAt(Location location, int index) {
        int j = 0;
        for (SearchEngine engine : this.engines) {
            if (!engine.supportsLocation(location))
                continue;
            if (j == index)
                return engine;
            j++;
        }

        return null;
    }

    public void onEngineSelected(SearchEngine searchEngine) {
    }

    /**
     * The engines are compared by identity, so re-setting the same instance saves nothing and
     * notifies nobody; otherwise the listeners are called before the event is posted.
     */
    public void setActiveEngine(SearchEngine searchEngine, Location location) {
        assert ((location != Location.ALL) && searchEngine
                .supportsLocation(location));

        boolean changed = searchEngine != this.activeEngines.get(location);
        if (changed) {
            this.activeEngines.put(location, searchEngine);
            saveActiveEngine(searchEngine, location);

            notifyListeners(location);
            EventDispatcher.post(new ActiveSearchEngineChangedEvent(
                    location));
        }
    }

    public void removeListener(Listener listener) {
        this.listeners.remove(listener);
    }

    public void onPushedContentChanged(String id, String path) {
    }

    /**
     * The active engines are restored again once the new list is in place, because the old engine
     * instances are replaced.
     */
    @Override
    public boolean onNewPushedContent(byte[] content) {
        return loadFromStream(new ByteArrayInputStream(content), true);
    }

    /**
     * Returns a new list on every call, filtered by supportsLocation.
     */
    public List<SearchEngine> getEngines(Location location) {
        List result = new ArrayList();
        for (SearchEngine engine : this.engines) {
            if (engine.supportsLocation(location)) {
                result.add(engine);
            }
        }
        return result;
    }

    /**
     * The new listener is called at once, whatever its appliesTo returns, so it starts in step
     * with the current state.
     */
    public void addListener(Listener listener) {
        this.listeners.add(listener);
        listener.onActiveChanged();
    }

    public int countEngines(Location location) {
        int count = 0;
        for (SearchEngine engine : this.engines) {
            if (engine.supportsLocation(location)) {
                count++;
            }

        }

        return count;
    }

    /**
     * Posted through EventDispatcher by setActiveEngine with the location whose engine changed.
     */
    public static class ActiveSearchEngineChangedEvent {
        public final Location location;

        public ActiveSearchEngineChangedEvent(Location location) {
            this.location = location;
        }
    }

    /**
     * appliesTo filters which setActiveEngine changes reach onActiveChanged.
     */
    public interface Listener {
        void onActiveChanged();

        boolean appliesTo(Location location);
    }

    /**
     * Holds one engine's fixed settings; the only mutable state is the lazily built logo.
     */
    static class SearchEngineImpl
    implements SearchEngine {
        final SearchEngineManager manager;
        private final String suggestUrl;
        private final String id;
        private final String displayName;
        private final String urlTemplate;
        private final SearchSuggestParser suggestParser;
        private final Map<String, String> drawableNames;
        private final boolean defaultEngine;
        private final boolean defaultSuggest;
        private final Location location;
        /**
         * Built once from the first Resources passed to getLogo and reused afterwards.
         */
        private Drawable cachedLogo;

        SearchEngineImpl(SearchEngineManager manager, String id, String displayName, String urlTemplate, String suggestUrl, Map<String, String> drawableNames, boolean defaultEngine, boolean defaultSuggest, SearchSuggestParser suggestParser, Location location) {
            this.manager = manager;
            assert (drawableNames != null);
            this.id = id;
            this.displayName = displayName;
            this.urlTemplate = urlTemplate;
            this.suggestUrl = suggestUrl;
            this.drawableNames = drawableNames;
            this.defaultEngine = defaultEngine;
            this.defaultSuggest = defaultSuggest;
            this.suggestParser = suggestParser;
            this.location = location;
        }

        @Override
        public String getId() {
            return this.id;
        }

        @Override
        public String getName() {
            return this.displayName;
        }

        @Override
        public Drawable getSearchIcon(Resources resources) {
            return this.getIcon(resources);
        }

        @Override
        public Drawable getIcon(Resources resources) {
            return this.loadDrawable(resources, "icon", R.drawable.default_search_icon);
        }

        /**
         * Uses the pushed "logo" drawable when available, and otherwise a text drawable of the
         * engine name, created once.
         */
        @Override
        public Drawable getLogo(Resources resources) {
            String name = this.drawableNames.get("logo");
            Drawable drawable = DrarinoPushedContentManager.getDrawable(name, resources, name);
            if (drawable == null) {
                if (this.cachedLogo == null) {
                    this.cachedLogo = this.manager.createTextDrawable(resources, this.getName());
                }
                drawable = this.cachedLogo;
            }
            return drawable;
        }

        @Override
        public Drawable getFocusedIcon(Resources resources) {
            return this.loadDrawable(resources, "focused_icon", R.drawable.default_search_icon_focused);
        }

        @Override
        public Drawable getStartpageIcon(Resources resources) {
            return this.loadDrawable(resources, "startpage_icon", R.drawable.default_search_engine);
        }

        /**
         * Falls back to the bundled resource when the pushed drawable lookup returns null.
         */
        private Drawable loadDrawable(Resources resources, String resourceId, int fallbackId) {
            String name = this.drawableNames.get(resourceId);
            Drawable drawable = DrarinoPushedContentManager.getDrawable(name, resources, name);
            if (drawable == null) {
                drawable = resources.getDrawable(fallbackId);
            }
            return drawable;
        }

        /**
         * The keyword must not be null. It is added to history only when needToCount is set and it
         * is non-blank, then URLEncoder-encoded, so spaces become "+", and every "%s" is replaced;
         * e.g. "a b" in ".../s?word=%s" gives ".../s?word=a+b". An encoding failure returns "".
         */
        @Override
        public String buildSearchUrl(String keyword, boolean needToCount) {
            try {
                if (needToCount && !TextUtils.isEmpty(keyword.trim())) {
                    Bream.instance.invokes.addSearchHistory(keyword);
                }
                String search = URLEncoder.encode(keyword, "UTF-8");
                return this.urlTemplate.replace("%s", search);
            }
            catch (UnsupportedEncodingException e) {
                OpLog.error("SearchEngineManager", "Exception occur when encoding search string " + keyword + ", e = " + e);
            }
            return "";
        }

        @Override
        public void requestSuggestions(String query, SearchEngine.SuggestionListener suggestionListener) {
            String url = this.getSuggestUrl();
            SearchSuggestParser parser = this.getSuggestParser();
            // The globally configured default suggest source takes precedence
            if (!TextUtils.isEmpty(SearchEngineManager.suggestUrl) && SearchEngineManager.suggestParser != null) {
                url = SearchEngineManager.suggestUrl;
                parser = SearchEngineManager.suggestParser;
            }
            // Any pending request is cancelled, and the empty result goes through the main
            // handler, so the listener is still called, asynchronously.
            if (TextUtils.isEmpty(query) || TextUtils.isEmpty(url) || parser == null) {
                SearchSuggestRequester.cancel();
                SearchEngineManager.mainHandler.post(new EmptySuggestionsPoster(this, suggestionListener));
            } else {
                // Suggest urls use a "#{query}" placeholder filled with Uri.encode, which turns
                // spaces into "%20", unlike the "%s" form in search urls.
                SearchSuggestRequester.request(url.replace("#{query}", Uri.encode(query)), parser, suggestionListener);
            }
        }

        @Override
        public boolean isSuggestionEngine() {
            // Both a suggest url and a parser are needed.
            return !TextUtils.isEmpty(this.suggestUrl) && this.suggestParser != null;
        }

        @Override
        public boolean isDefaultSuggest() {
            return this.defaultSuggest;
        }

        String getSuggestUrl() {
            return this.suggestUrl;
        }

        public SearchSuggestParser getSuggestParser() {
            return this.suggestParser;
        }

        @Override
        public boolean supportsLocation(Location location) {
            // Delegates to Location.intersects; parsed engines use Location.ALL.
            return this.location.intersects(location);
        }

        @Override
        public boolean isDefault() {
            return this.defaultEngine;
        }

        @Override
        public boolean isRemovable() {
            return false;
        }

        @Override
        public boolean isSecure() {
            return false;
        }

        /**
         * Delivers an empty suggestion array; run reads only the listener.
         */
        static class EmptySuggestionsPoster
        implements Runnable {
            final SearchEngineImpl impl;
            final SearchEngine.SuggestionListener listener;

            EmptySuggestionsPoster(SearchEngineImpl impl,
                    SearchEngine.SuggestionListener suggestionListener) {
                this.impl = impl;
                this.listener = suggestionListener;
            }

            @Override
            public void run() {
                this.listener.onSuggestions(new String[0]);
            }
        }
    }

    /**
     * Each getEngine call looks up the current active engine, so a provider follows later changes.
     */
    enum SearchEngineProviderImp
    implements SearchEngineProvider {
        OMNI_BAR_SEACH_ENGINE_PROVIDER(Location.OMNI_BAR),
        SEARCH_VIEW_SEACH_ENGINE_PROVIDER(Location.SEARCH_VIEW);

        Location location;

        private SearchEngineProviderImp(Location location) {
            this.location = location;
        }

        @Override
        public SearchEngine getEngine() {
            return SearchEngineManager.getInstance().getActiveEngine(this.location);
        }
    }

    /**
     * Resolves the suggestion engine on each call through getSuggestionEngine.
     */
    public static class SearchSuggestionProvider
    implements SearchEngineProvider {
        @Override
        public SearchEngine getEngine() {
            return SearchEngineManager.getInstance().getSuggestionEngine();
        }
    }
}
