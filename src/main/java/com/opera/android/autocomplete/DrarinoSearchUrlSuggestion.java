package com.opera.android.autocomplete;

/**
 * A search engine's suggestion that names a site on a known domain: it shows the suggested text
 * and opens the site's URL.
 */
class DrarinoSearchUrlSuggestion extends Suggestion {
	private final String displayUrl;
	private final String url;
	private final int score;

	public DrarinoSearchUrlSuggestion(String displayUrl, String url, int score) {
		super(false);
		this.displayUrl = displayUrl;
		this.url = url;
		this.score = score;
	}

	@Override
	public Suggestion.Type getType() {
		return Suggestion.Type.DRARINO_SEARCH_URL;
	}

	@Override
	public String getText() {
		return this.displayUrl;
	}

	@Override
	public String getUrl() {
		return this.url;
	}

	@Override
	public String getDisplayUrl() {
		return this.displayUrl;
	}

	@Override
	public int getScore() {
		return this.score;
	}
}
