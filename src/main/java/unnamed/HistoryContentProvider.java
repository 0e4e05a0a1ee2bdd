/*
 * Finds history entries whose titles match the query through UrlHistory's title index and keeps
 * one entry per URL. Entries are sorted by position and then timestamp. Each is scored from its
 * position plus a base chosen by whether its URL is also a favorite.
 */
package unnamed;

import com.opera.android.autocomplete.Suggestion;

import com.opera.android.utilities.Index;

import java.util.Comparator;
import java.util.List;

public class HistoryContentProvider extends SortedSuggestionProvider<Index.Match<HistoryEntry>> {

	protected int computeScore(Index.Match<HistoryEntry> match) {
		HistoryEntry entry = match.getItem();
		// Does one FavoriteManager lookup per suggestion; null means the URL is not a favorite.
		BaseGridItem favorite = FavoriteManager.getInstance().findByUrl(entry.getUrl());
		int baseScore;
		if (favorite != null) {
			baseScore = Suggestion.ScoreThreshold.FAVORITE_HISTORY_CONTENT_BASE.getValue();
		} else {
			baseScore = Suggestion.ScoreThreshold.HISTORY_CONTENT_BASE.getValue();
		}
		int score = baseScore + entry.getPosition();
		return score;
	}
	
	@Override
	protected Comparator<Index.Match<HistoryEntry>> createComparator() {
		return new Comparator<Index.Match<HistoryEntry>>() {
			
			@Override
			public int compare(Index.Match<HistoryEntry> o1, Index.Match<HistoryEntry> o2) {
				HistoryEntry h1 = o1.getItem();
				HistoryEntry h2 = o2.getItem();
				// The same URL returns 0, so the TreeSet keeps one match per URL. Otherwise the
				// higher position comes first, and on a tie the newer timestamp wins.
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

	@Override
	protected List<Index.Match<HistoryEntry>> findMatches(String query) {
		return UrlHistory.getInstance().getTitleIndex().find(query);
	}

	@Override
	protected Suggestion toSuggestion(Index.Match<HistoryEntry> entry, int relevance) {
		int score = computeScore(entry);
		return new HistorySuggestion(entry.getItem(), score);
	}

}
