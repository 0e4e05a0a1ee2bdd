package com.opera.android.autocomplete;

import com.opera.android.search.SearchEngineProvider;

import java.util.List;

/**
 * The search engine's suggestions for both the omnibar and the search view; they arrive later,
 * through the controller.
 */
class DrarinoSearchSuggestionProvider extends SearchSuggestionProvider implements SuggestionProviderForSearchView {

	public DrarinoSearchSuggestionProvider(SuggestionController controller, SearchEngineProvider provider) {
		super(controller, provider);
	}

	@Override
	public List<Suggestion> getSuggestionsForView(String query) {
		return getSuggestions(query);
	}
}
