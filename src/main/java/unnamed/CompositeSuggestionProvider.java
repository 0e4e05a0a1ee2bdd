/*
 * Merges the results of its own BookmarkContentProvider and BookmarkUrlProvider, re-sorts them by
 * score and applies its own result limit. Suggestions pass through unchanged, so the child
 * providers' scores decide the order.
 */
package unnamed;

import com.opera.android.autocomplete.Suggestion;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class CompositeSuggestionProvider extends SortedSuggestionProvider<Suggestion> {
	
	private final BookmarkContentProvider bookmarkProvider;
	private final BookmarkUrlProvider urlProvider;
	
	public CompositeSuggestionProvider() {
		bookmarkProvider = new BookmarkContentProvider();
		urlProvider = new BookmarkUrlProvider();
	}
	
	@Override
	public void setMaxResults(int max) {
		bookmarkProvider.setMaxResults(max);
		urlProvider.setMaxResults(max);
		// The limit goes to both children and to this provider. Each child returns at most max
		// results, and the merged list is cut to max again.
		super.setMaxResults(max);
	}

	@Override
	protected Suggestion toSuggestion(Suggestion suggestion, int relevance) {
		return suggestion;
	}

	@Override
	protected Comparator<Suggestion> createComparator() {
		return new Comparator<Suggestion>() {

			@Override
			public int compare(Suggestion o1, Suggestion o2) {
				return o1.compareScore(o2);
			}
		};
	}

	@Override
	protected List<Suggestion> findMatches(String query) {
		List<Suggestion> matches = new LinkedList<Suggestion>();
		matches.addAll(bookmarkProvider.getSuggestions(query));
		matches.addAll(urlProvider.getSuggestions(query));
		return matches;
	}

}
