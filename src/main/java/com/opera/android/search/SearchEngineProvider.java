package com.opera.android.search;

/**
 * Gives the search engine that one place of the UI currently uses.
 */
public interface SearchEngineProvider {
    SearchEngine getEngine();
}
