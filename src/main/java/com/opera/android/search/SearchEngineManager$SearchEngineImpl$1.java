package com.opera.android.search;

/**
 * Delivers an empty suggestion array. It is posted to the main looper when no suggestion request
 * can be made.
 */
class SearchEngineManager$SearchEngineImpl$1
implements Runnable {
    final SearchEngineManager$SearchEngineImpl impl;
    final SearchEngine.SuggestionListener listener;

    SearchEngineManager$SearchEngineImpl$1(SearchEngineManager$SearchEngineImpl impl,
            SearchEngine.SuggestionListener suggestionListener) {
        this.impl = impl;
        this.listener = suggestionListener;
    }

    @Override
    public void run() {
        this.listener.onSuggestions(new String[0]);
    }
}
