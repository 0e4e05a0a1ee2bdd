/*
 * Wraps a top-URL item, taking text, URL and display URL from it and keeping its own score. Its
 * type is DRARINO_TOPURL, so it counts as a URL entry in the adapter's duplicate check.
 */
package com.opera.android.autocomplete;

import com.opera.android.topurl.TopUrlItem;

public class TopUrlSuggestion extends Suggestion {
	private final TopUrlItem item;
	private final int score;

	public TopUrlSuggestion(TopUrlItem item, int score) {
		this(item, score, false);
	}

	public TopUrlSuggestion(TopUrlItem item, int score, boolean saved) {
		super(saved);
		this.item = item;
		this.score = score;
	}

	@Override
	public Suggestion.Type getType() {
		return Type.DRARINO_TOPURL;
	}

	@Override
	public String getText() {
		return this.item.getTitle();
	}

	@Override
	public String getUrl() {
		return this.item.getUrl();
	}

	@Override
	public boolean isSaved() {
		return false;
	}

	@Override
	public int getScore() {
		return this.score;
	}

	@Override
	public String getDisplayUrl() {
		return this.item.getDisplayUrl();
	}

	@Override
	public String getSourceName() {
		return "topurl";
	}
}
