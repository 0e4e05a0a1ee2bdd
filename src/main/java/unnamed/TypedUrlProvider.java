/*
 * Suggests DomainManager entries that match the query by prefix after UrlUtils.stripHostPrefix.
 * Each becomes a TypedUrlSuggestion with the same score.
 */
package unnamed;

import com.opera.android.autocomplete.SuggestionProvider;
import com.opera.android.autocomplete.Suggestion;

import com.opera.android.domains.DomainItem;
import com.opera.android.domains.DomainManager;
import com.opera.android.utilities.UrlUtils;

import java.util.ArrayList;
import java.util.List;

public class TypedUrlProvider implements SuggestionProvider {

	@Override
	public List<Suggestion> getSuggestions(String query) {
		query = UrlUtils.stripHostPrefix(query);
		List<Suggestion> suggestions = new ArrayList<Suggestion>();
		// The check runs after stripping, so a query that strips to nothing yields no suggestions.
		if (query.length() > 0) {
			List<DomainItem> typedUrls = DomainManager.getInstance().findByPrefix(query);
			for (DomainItem entry: typedUrls) {
				int score = computeScore(entry);
				suggestions.add(new TypedUrlSuggestion(entry.getText(), score));
			}
		}
		return suggestions;
	}

	private int computeScore(DomainItem entry) {
		// Every domain gets 700, whatever the entry.
		return 700;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}
}
