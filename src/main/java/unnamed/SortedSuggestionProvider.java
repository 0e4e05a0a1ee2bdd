/*
 * Provides the shared flow for sorted providers. A non-empty query goes to findMatches, and the
 * matches are ordered by createComparator. Each match is then mapped through toSuggestion with its
 * 0-based position until maxResults suggestions are collected.
 */
package unnamed;

import com.opera.android.autocomplete.SuggestionProvider;
import com.opera.android.autocomplete.Suggestion;

import android.text.TextUtils;

import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

abstract class SortedSuggestionProvider<E> implements SuggestionProvider {

	private int maxResults = Integer.MAX_VALUE;
	
	protected int getMaxResults() {
		return maxResults;
	}
	
	public void setMaxResults(int max) {
		// Negative values mean no limit; 0 makes every query return an empty list.
		this.maxResults = max >= 0 ? max : Integer.MAX_VALUE;
	}
	
	@Override
	public List<Suggestion> getSuggestions(String query) {
		if (TextUtils.isEmpty(query)) {
			return new LinkedList<Suggestion>();
		}
		List<E> matches = findMatches(query);
		return toSuggestions(matches);
	}
	
	private List<Suggestion> toSuggestions(List<E> matches) {
		List<Suggestion> suggestions = new LinkedList<Suggestion>();
		if (matches == null || matches.isEmpty() || maxResults <= 0) {
			return suggestions;
		}
		Iterator<E> iterator;
		Comparator<E> comparator = createComparator();
		// A null comparator keeps the findMatches order. Otherwise the TreeSet both sorts the
		// matches and drops any the comparator calls equal.
		if (comparator == null) {
			iterator = matches.iterator();
		} else {
			SortedSet<E> sortedMatches = new TreeSet<E>(comparator);
			sortedMatches.addAll(matches);
			iterator = sortedMatches.iterator();
		}
		int offset = 0;
		while (iterator.hasNext()) {
			E entry = iterator.next();
			Suggestion suggestion = toSuggestion(entry, offset++);
			suggestions.add(suggestion);
			// The check runs after adding, so maxResults 3 stops right after the third suggestion.
			if (suggestions.size() == maxResults) {
				break;
			}
		}
		return suggestions;
	}
	
	protected abstract Comparator<E> createComparator();
	
	protected abstract Suggestion toSuggestion(E entry, int relevance);

	protected abstract List<E> findMatches(String query);

	@Override
	public boolean isEnabled() {
		return true;
	}
	
}
