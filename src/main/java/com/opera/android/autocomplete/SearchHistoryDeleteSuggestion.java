/*
 * A blank entry of type DRARINO_SEARCH_HISTORY_DELETE with score -1 that is never saved;
 * SearchHistorySuggestionProvider appends it after past searches.
 */
package com.opera.android.autocomplete;

class SearchHistoryDeleteSuggestion extends Suggestion {
	SearchHistoryDeleteSuggestion() {
		super(false);
	}

	@Override
	public Suggestion.Type getType() {
		return Type.DRARINO_SEARCH_HISTORY_DELETE;
	}

	@Override
	public String getText() {
		return "";
	}

	@Override
	public String getUrl() {
		return "";
	}

	@Override
	public boolean isSaved() {
		return false;
	}

	@Override
	public int getScore() {
		return -1;
	}
}
