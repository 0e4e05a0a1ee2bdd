/*
 * Fetches search-engine suggestions asynchronously. getSuggestions starts a request and returns an
 * empty list; onSuggestions later replaces every SEARCH_SUGGESTION entry in the controller, adds
 * at most getMaxResults new ones and refreshes. Entries go through the controller's addSuggestion,
 * so a subclass's override sees each one.
 */
package com.opera.android.autocomplete;

import com.opera.android.search.SearchEngine;
import com.opera.android.search.SearchEngineProvider;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.UrlUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchSuggestionProvider implements SuggestionProvider, SearchEngine.SuggestionListener {
	private final SuggestionController controller;
	private final SearchEngineProvider searchEngineProvider;
	protected boolean isUrlQuery;

	public SearchSuggestionProvider(SuggestionController controller, SearchEngineProvider provider) {
		this.controller = controller;
		this.searchEngineProvider = provider;
	}

	/**
	 * Earlier matches score higher: with 6 matches, index 0 gets base + 6 and index 3 gets base +
	 * 3. The base depends on the isUrlQuery value set by the latest getSuggestions.
	 */
	protected int computeScore(String text, int n, int N) {
		int base = this.isUrlQuery ? Suggestion.ScoreThreshold.SEARCH_URL_BASE.getValue()
				: Suggestion.ScoreThreshold.SEARCH_CONTENT_BASE.getValue();
		return base + N - n;
	}

	@Override
	public List<Suggestion> getSuggestions(String query) {
		this.isUrlQuery = UrlUtils.isUrl(query);
		this.searchEngineProvider.getEngine().requestSuggestions(query, this);

		List<Suggestion> suggestions = new ArrayList();
		return suggestions;
	}

	@Override
	public void onSuggestions(String[] matches) {
		this.controller.removeSuggestionsOfType(Suggestion.Type.SEARCH_SUGGESTION);

		int max = Math.min(getMaxResults(), matches.length);
		for (int i = 0; i < max; i++) {
			Suggestion suggestion = new SearchSuggestion(matches[i],
					computeScore(matches[i], i, matches.length));
			this.controller.addSuggestion(suggestion);
		}

		this.controller.refresh();
	}

	@Override
	public boolean isEnabled() {
		return !SettingsManager.getInstance().isSearchSuggestionDisabled();
	}

	protected int getMaxResults() {
		return 4;
	}
}
