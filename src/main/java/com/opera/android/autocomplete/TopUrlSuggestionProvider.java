/*
 * Suggests top URLs whose display URL contains the lowercased query, scored as the top-URL base
 * plus the item's score.
 */
package com.opera.android.autocomplete;

import com.opera.android.topurl.TopUrlItem;
import com.opera.android.topurl.TopUrlManager;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

class TopUrlSuggestionProvider implements SuggestionProvider {
	private int computeScore(TopUrlItem item) {
		return Suggestion.ScoreThreshold.TOP_URL_BASE.getValue() + item.getScore();
	}

	@Override
	public List<Suggestion> getSuggestions(String query) {
		List<Suggestion> suggestions = new LinkedList();

		if (query.length() > 0) {
			// Locale.US keeps the lowercasing independent of the device language, as with the
			// Turkish dotted i. The display URL is compared as stored, so 'Goo' matches
			// 'google.com' but not 'Google.com'.
			query = query.toLowerCase(Locale.US);
			TopUrlManager manager = TopUrlManager.getInstance();
			List<TopUrlItem> matches = manager.findUrls(query);
			Iterator<TopUrlItem> i = matches.iterator();
			while (i.hasNext()) {
				TopUrlItem item = (TopUrlItem) i.next();
				if (item.getDisplayUrl().indexOf(query) != -1) {
					int score = computeScore(item);
					suggestions.add(new TopUrlSuggestion(item, score));
				}
			}
		}
		return suggestions;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}
}
