/*
 * Scores favorites whose titles match a non-empty query through FavoriteManager's index. Each
 * match is placed between minScore and maxScore by how much of the title its ranges cover and how
 * early they start. Subclasses can change the bounds by assigning the protected fields.
 */
package unnamed;

import com.opera.android.autocomplete.SuggestionProvider;
import com.opera.android.autocomplete.Suggestion;

import com.opera.android.utilities.Index;
import com.opera.android.utilities.Range;

import java.util.LinkedList;
import java.util.List;

public class FavoriteProvider implements SuggestionProvider {

	protected int minScore = Suggestion.ScoreThreshold.FAVORITE_CONTENT_BASE.getValue();
	protected int maxScore = Suggestion.ScoreThreshold.FAVORITE_CONTENT_MAX.getValue();
	
	protected int computeScore(Index.Match<BaseGridItem> match) {
		double range = maxScore - minScore;
		double length = match.getItem().getTitle().length();
		double score = 0.0;
		// Example: a 10-character title matched on range 0 to 5 gives 5/10 * (10-0)/10 = 0.5. With
		// bounds 100 apart the result is minScore + 50, before the cap at maxScore.
		for (Range r: match.getRanges()) {
			score += (r.getEnd() - r.getStart())
				/ length
				* (length - r.getStart())
				/ length;
		}
		int value = minScore + (int) (score * range);
		value = Math.min(maxScore, value);
		if (value >= maxScore) {
		}
		return value;
	}

	@Override
	public List<Suggestion> getSuggestions(String query) {
		List<Suggestion> suggestions = new LinkedList<Suggestion>();
		if (query.length() > 0) {
			Index<BaseGridItem> index = FavoriteManager.getInstance().getIndex();
			List<Index.Match<BaseGridItem>> matches = index.find(query);
			for (Index.Match<BaseGridItem> match: matches) {
				int score = computeScore(match);
				suggestions.add(new FavoriteSuggestion(match.getItem(), score));
			}
		}
		return suggestions;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}
}
