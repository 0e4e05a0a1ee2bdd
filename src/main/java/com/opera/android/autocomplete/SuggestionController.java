/*
 * Keeps a sorted set of suggestions fed by a list of providers. updateSuggestions drops unsaved
 * entries, adds every enabled provider's results and calls onSuggestionsChanged, an empty hook for
 * subclasses. Asynchronous providers later change the set through addSuggestion or
 * removeSuggestionsOfType and then call refresh. Entries that compare equal under Suggestion's
 * ordering are held once, since the set is a TreeSet.
 */
package com.opera.android.autocomplete;

import com.opera.android.browser.Browser;
import com.opera.android.search.SearchEngineProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import unnamed.FavoriteProvider;
import unnamed.HistoryContentProvider;
import unnamed.HistoryUrlProvider;
import unnamed.TypedUrlProvider;

public class SuggestionController {
	protected final List<SuggestionProvider> providers;
	protected final SortedSet<Suggestion> suggestions;
	protected String query;
	protected SearchEngineProvider searchEngineProvider;

	public SuggestionController(SearchEngineProvider provider) {
		this.searchEngineProvider = provider;
		this.providers = new ArrayList();
		this.suggestions = new TreeSet();
		// initProviders is overridable and runs inside this constructor, so an override runs
		// before the subclass's own field initializers and constructor body.
		initProviders();
	}

	void removeSuggestionsOfType(Suggestion.Type type) {
		// Removal goes through the iterator, because removing from the set directly while looping
		// would throw ConcurrentModificationException.
		Iterator<Suggestion> i = this.suggestions.iterator();
		while (i.hasNext()) {
			Suggestion s = (Suggestion) i.next();
			if (s.getType() == type) {
				i.remove();
			}
		}
	}

	public void addProvider(SuggestionProvider provider) {
		this.providers.add(provider);
	}

	public void updateSuggestions(Browser browser, String query, Suggestion.Origin origin) {
		this.query = query;

		Iterator<Suggestion> i = this.suggestions.iterator();
		while (i.hasNext()) {
			Suggestion s = (Suggestion) i.next();
			if (!s.isSaved()) {
				i.remove();
			}
		}
		for (SuggestionProvider provider : this.providers) {
			if (provider.isEnabled()) {
				this.suggestions.addAll(provider.getSuggestions(query));
			}
		}
		onSuggestionsChanged();
	}

	/**
	 * Empty here; it is called after every change so subclasses can redraw.
	 */
	protected void onSuggestionsChanged() {
	}

	void addSuggestion(Suggestion suggestion) {
		this.suggestions.add(suggestion);
	}

	protected void initProviders() {
		this.providers.add(new FavoriteProvider());
		this.providers.add(new HistoryContentProvider());
		this.providers.add(new HistoryUrlProvider());
		this.providers.add(new SearchSuggestionProvider(this, this.searchEngineProvider));
		this.providers.add(new TypedUrlProvider());
	}

	public void refresh() {
		onSuggestionsChanged();
	}

	public void clearSuggestions() {
		this.suggestions.clear();
		onSuggestionsChanged();
	}
}
