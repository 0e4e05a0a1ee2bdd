package com.opera.android.search;

/**
 * Receives the suggestions that a search engine fetched for a query.
 */
public interface SearchEngine$SuggestionListener {
    void onSuggestions(String[] suggestions);
}
