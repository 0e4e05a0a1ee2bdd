package com.opera.android.search;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * A search engine the user can search with: its name and icons, the URL of a search, and the
 * suggestions it gives for a query.
 */
public interface SearchEngine {

    /**
     * Gets the suggestions for a query, on the main thread; none when there are none.
     */
    interface SuggestionListener {
        void onSuggestions(String[] suggestions);
    }

    String getId();

    String getName();

    Drawable getSearchIcon(Resources resources);

    Drawable getIcon(Resources resources);

    Drawable getLogo(Resources resources);

    Drawable getFocusedIcon(Resources resources);

    Drawable getStartpageIcon(Resources resources);

    String buildSearchUrl(String keyword, boolean needToCount);

    void requestSuggestions(String query, SuggestionListener listener);

    boolean isSuggestionEngine();

    boolean isDefaultSuggest();

    boolean supportsLocation(Location location);

    boolean isDefault();

    boolean isRemovable();

    boolean isSecure();
}
