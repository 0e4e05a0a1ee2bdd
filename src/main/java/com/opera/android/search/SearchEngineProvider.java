package com.opera.android.search;

/**
 * Gives the search engine that one place of the app (omnibox, search view) searches with now.
 */
public interface SearchEngineProvider {
    SearchEngine getEngine();
}
