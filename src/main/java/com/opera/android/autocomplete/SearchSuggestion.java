/*
 * A plain text suggestion whose URL is the text itself. It reports saved, so the unsaved purge in
 * updates keeps it and only removeSuggestionsOfType clears it.
 */
package com.opera.android.autocomplete;

public class SearchSuggestion extends Suggestion {
	private final String text;
	private final int score;

	public SearchSuggestion(String text, int score) {
		super(false);
		this.text = text;
		this.score = score;
	}

	@Override
	public Suggestion.Type getType() {
		return Suggestion.Type.SEARCH_SUGGESTION;
	}

	@Override
	public String getText() {
		return this.text;
	}

	@Override
	public String getUrl() {
		return this.text;
	}

	@Override
	public boolean isSaved() {
		return true;
	}

	@Override
	public int getScore() {
		return this.score;
	}
}
