/*
 * Offers past searches only when the query is empty, for both the omnibar and the search view,
 * followed by a delete entry when any exist.
 */
package com.opera.android.autocomplete;

import android.text.TextUtils;

import unnamed.RecentTitleList;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class SearchHistorySuggestionProvider implements SuggestionProvider, SuggestionProviderForSearchView {
	@Override
	public List<Suggestion> getSuggestions(String query) {
		List<Suggestion> suggestions = new LinkedList();
		if (TextUtils.isEmpty(query)) {
			int index = 0;

			// The searches the omnibar's engines record, oldest first.
			List<String> history = RecentTitleList.getInstance().getNames();
			Iterator<String> i = history.iterator();
			while (i.hasNext()) {
				String historyWord = (String) i.next();
				// The score is the list position, so two entries get 0 and 1 and keep the list's
				// order.
				suggestions.add(new SearchHistorySuggestion(historyWord, index++));
			}

			// An empty history gets no delete entry.
			if (suggestions.size() > 0) {
				suggestions.add(new SearchHistoryDeleteSuggestion());
			}
		}
		return suggestions;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public List<Suggestion> getSuggestionsForView(String query) {
		return getSuggestions(query);
	}
}
