/*
 * A source of suggestions per query, which SuggestionController skips while isEnabled is false.
 */
package com.opera.android.autocomplete;

import java.util.List;

public abstract interface SuggestionProvider {
	public abstract List<Suggestion> getSuggestions(String query);

	public abstract boolean isEnabled();
}
