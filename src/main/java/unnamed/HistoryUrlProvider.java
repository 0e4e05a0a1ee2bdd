/*
 * Suggests history entries whose URL starts with the query, one per URL. They are ordered by
 * position then timestamp and scored as baseScore plus position.
 */
package unnamed;

import com.opera.android.autocomplete.Suggestion;

import java.util.Comparator;
import java.util.List;

public class HistoryUrlProvider extends SortedSuggestionProvider<HistoryEntry> {
	
	/**
	 * Subclasses may reassign this field to shift every score.
	 */
	protected int baseScore = Suggestion.ScoreThreshold.HISTORY_URL_BASE.getValue();
	
	protected int computeScore(HistoryEntry entry) {
		return baseScore + entry.getPosition();
	}

	@Override
	protected List<HistoryEntry> findMatches(String query) {
		return UrlHistory.getInstance().findByPrefix(query);
	}

	@Override
	protected Suggestion toSuggestion(HistoryEntry entry, int relevance) {
		// Relevance is ignored; the score depends only on the entry, so list order does not change
		// it.
		int score = computeScore(entry);
		return new HistorySuggestion(entry, score);
	}
	
	@Override
	protected Comparator<HistoryEntry> createComparator() {
		return new Comparator<HistoryEntry>() {
			
			@Override
			public int compare(HistoryEntry h1, HistoryEntry h2) {
				if (h1 != h2 && !h1.getUrl().equals(h2.getUrl())) {
					long diff = h1.getPosition() - h2.getPosition();
					if (diff == 0) {
						diff = h1.getTimestamp() - h2.getTimestamp();
					}
					return -Long.signum(diff);
				} else {
					return 0;
				}
			}
		};
	}
}
