package com.opera.android.search;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import com.opera.android.bream.Bream;
import com.opera.android.pushedcontent.DrarinoPushedContentManager;
import com.opera.android.utilities.OpLog;
import com.drarino.browser.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Engine description whose only mutable field is a lazily built text logo.
 */
class SearchEngineManager$SearchEngineImpl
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
    private Drawable cachedLogo;

    SearchEngineManager$SearchEngineImpl(SearchEngineManager manager, String id, String displayName, String urlTemplate, String suggestUrl, Map<String, String> drawableNames, boolean defaultEngine, boolean defaultSuggest, SearchSuggestParser suggestParser, Location location) {
        this.manager = manager;
        // drawableNames must not be null, because the icon lookups read it without checks.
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
     * Uses a pushed "logo" drawable when it loads. Otherwise a text logo of the name is built once
     * and reused for later calls, even with other Resources.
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
     * Returns the pushed drawable for resourceId when it loads, else the bundled fallback.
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
     * A non-blank keyword goes into history only when needToCount is true. Every "%s" in the
     * template is replaced with the form-encoded keyword, so "a b" becomes "a+b". Returns "" only
     * if UTF-8 encoding fails.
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

    /**
     * With an empty query, URL or parser, any pending request is cancelled and empty results
     * arrive later on the main thread. Otherwise "#{query}" is replaced with the URI-encoded
     * query, so "a b" becomes "a%20b".
     */
    @Override
    public void requestSuggestions(String query, SearchEngine.SuggestionListener suggestionListener) {
        String url = this.getSuggestUrl();
        SearchSuggestParser parser = this.getSuggestParser();
        // The globally configured default suggest source takes precedence
        if (!TextUtils.isEmpty(SearchEngineManager.suggestUrl) && SearchEngineManager.suggestParser != null) {
            url = SearchEngineManager.suggestUrl;
            parser = SearchEngineManager.suggestParser;
        }
        if (TextUtils.isEmpty(query) || TextUtils.isEmpty(url) || parser == null) {
            SearchSuggestRequester.cancel();
            SearchEngineManager.mainHandler.post(new SearchEngineManager$SearchEngineImpl$1(this, suggestionListener));
        } else {
            SearchSuggestRequester.request(url.replace("#{query}", Uri.encode(query)), parser, suggestionListener);
        }
    }

    @Override
    public boolean isSuggestionEngine() {
        // Both parts are needed, the same check requestSuggestions makes before it sends a
        // request.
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
}
