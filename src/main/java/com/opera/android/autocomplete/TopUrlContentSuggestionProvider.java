/*
 * Matches a non-empty query against top URLs in two ways, through the manager's search index and
 * by keyword, and wraps each hit as a top-URL suggestion flagged saved. An empty query yields an
 * empty list.
 */
package com.opera.android.autocomplete;

import com.opera.android.topurl.TopUrlItem;
import com.opera.android.topurl.TopUrlManager;
import com.opera.android.utilities.Index.Match;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

class TopUrlContentSuggestionProvider implements SuggestionProvider {

	private int computeScore(Match<TopUrlItem> match) {
		TopUrlItem item = (TopUrlItem) match.getValue();
		// Index matches score from the content base plus the item's own score.
		int base = Suggestion.ScoreThreshold.TOP_URL_CONTENT_BASE.getValue();
		return base + item.getScore();
	}

	@Override
	public List<Suggestion> getSuggestions(String query) {
		List<Suggestion> suggestions = new LinkedList();

		if (query.length() > 0) {
			TopUrlManager manager = TopUrlManager.getInstance();
			List<Match<TopUrlItem>> indexMatches = manager.getIndex().search(query);
			Iterator<Match<TopUrlItem>> i = indexMatches.iterator();
			while (i.hasNext()) {
				Match<TopUrlItem> match = (Match) i.next();
				int score = computeScore(match);
				suggestions.add(new TopUrlSuggestion((TopUrlItem) match.getValue(), score, true));
			}

			List<TopUrlItem> keywordMatches = manager.getTopUrlsByKeyword(query);
			Iterator<TopUrlItem> j = keywordMatches.iterator();
			while (j.hasNext()) {
				TopUrlItem item = (TopUrlItem) j.next();
				// Keyword matches use a fixed 1000 as the base instead, so an item scored 20 gets
				// 1020.
				int score = 1000 + item.getScore();
				suggestions.add(new TopUrlSuggestion(item, score, true));
			}
		}
		return suggestions;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}
}
