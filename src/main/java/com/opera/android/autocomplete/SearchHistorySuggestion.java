/*
 * A search suggestion of type SEARCH_HISTORY that, unlike its parent, reports unsaved, so each
 * update discards it.
 */
package com.opera.android.autocomplete;

class SearchHistorySuggestion extends SearchSuggestion {
	public SearchHistorySuggestion(String text, int score) {
		super(text, score);
	}

	@Override
	public Suggestion.Type getType() {
		return Suggestion.Type.SEARCH_HISTORY;
	}

	@Override
	public boolean isSaved() {
		return false;
	}
}
