package com.opera.android.autocomplete;

import java.util.List;

/**
 * A source for the search view origin. DrarinoSuggestionListAdapter calls this instead of
 * getSuggestions there.
 */
public abstract interface SuggestionProviderForSearchView {
	public abstract List<Suggestion> getSuggestionsForView(String query);
}
