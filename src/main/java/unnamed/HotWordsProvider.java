/*
 * Produces one hot-word suggestion, only for an empty or null query. The words come from what
 * SearchResourcesProvider holds for the omnibar's active search engine.
 */
package unnamed;

import com.opera.android.autocomplete.SuggestionProvider;
import com.opera.android.search.Location;

import com.opera.android.autocomplete.Suggestion;

import android.text.TextUtils;

import com.opera.android.search.SearchResourcesProvider;

import java.util.ArrayList;
import java.util.List;

class HotWordsProvider implements SuggestionProvider {

	@Override
	public List<Suggestion> getSuggestions(String query) {
		List<Suggestion> suggestions = new ArrayList<Suggestion>();
		if (TextUtils.isEmpty(query)) {
			String engineId = SearchEngineManager.getProvider(Location.OMNI_BAR).getActiveSearchEngine().getId();
			HotWordsParser.HotWordGroup group = SearchResourcesProvider.getHotWords(engineId);
			// No group, or a group with no words, yields an empty list instead of an empty
			// suggestion.
			if (group != null) {
				List<HotWordsParser.HotWord> subItems = group.getHotWords();
				if (subItems.size() > 0) {
					suggestions.add(new HotWordSuggestion(subItems, Suggestion.ScoreThreshold.HOT_WORDS_BASE.getValue()));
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
