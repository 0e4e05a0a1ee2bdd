package com.opera.android.search;

/**
 * Looks up the suggestion engine again on each call instead of keeping one.
 */
public class SearchEngineManager$SearchSuggestionProvider
implements SearchEngineProvider {
    @Override
    public SearchEngine getEngine() {
        return SearchEngineManager.getInstance().getSuggestionEngine();
    }
}
