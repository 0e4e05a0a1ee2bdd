package com.opera.android.search;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * A search engine that SearchEngineManager reads from its engine list: its names and icons, the
 * search URL it builds and the suggestions it fetches.
 */
public interface SearchEngine {
    String getId();

    String getName();

    Drawable getSearchIcon(Resources resources);

    Drawable getIcon(Resources resources);

    Drawable getLogo(Resources resources);

    Drawable getFocusedIcon(Resources resources);

    Drawable getStartpageIcon(Resources resources);

    String buildSearchUrl(String keyword, boolean needToCount);

    void requestSuggestions(String query, SearchEngine$SuggestionListener suggestionListener);

    boolean isSuggestionEngine();

    boolean isDefaultSuggest();

    boolean supportsLocation(Location location);

    boolean isDefault();

    boolean isRemovable();

    boolean isSecure();
}
