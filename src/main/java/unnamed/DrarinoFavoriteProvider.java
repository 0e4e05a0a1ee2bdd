/*
 * Finds favorites whose titles match a non-empty query. Each match becomes a prefill-enabled
 * FavoriteSuggestion scored by the inherited computeScore.
 */
package unnamed;

import com.opera.android.autocomplete.Suggestion;

import com.opera.android.utilities.Index;

import java.util.LinkedList;
import java.util.List;

/**
 * Uses the DRARINO_FAVORITE score bounds, Index.search instead of find, and marks suggestions for
 * prefill.
 */
class DrarinoFavoriteProvider extends FavoriteProvider {
	
	public DrarinoFavoriteProvider() {
		// The inherited computeScore reads these fields, so narrowing the bounds here changes the
		// score of every match.
		minScore = Suggestion.ScoreThreshold.DRARINO_FAVORITE_CONTENT_BASE.getValue();
		maxScore = Suggestion.ScoreThreshold.DRARINO_FAVORITE_CONTENT_MAX.getValue();
	}
	
	@Override
	public List<Suggestion> getSuggestions(String query) {
		List<Suggestion> suggestions = new LinkedList<Suggestion>();
		// An empty query returns an empty list without touching the index.
		if (query.length() > 0) {
			Index<BaseGridItem> index = FavoriteManager.getInstance().getIndex();
			List<Index.Match<BaseGridItem>> matches = index.search(query);
			for (Index.Match<BaseGridItem> match: matches) {
				int score = computeScore(match);
				suggestions.add(new FavoriteSuggestion(match.getItem(), score, true));
			}
		}
		return suggestions;
	}
}
