/*
 * Builds the suggestion list for the omnibar and a search view. updateSuggestions keeps saved and
 * app-store entries, queries the provider list that matches the origin, and merges the results
 * into the sorted set. URL-type entries pass through isDuplicate, which drops repeats of a
 * normalized URL and caps the leading run of URL entries. Search suggestions that arrive later
 * through addSuggestion become search-URL entries when they name a listed domain. A search-history
 * delete event from EventDispatcher empties the list.
 */
package com.opera.android.autocomplete;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.opera.android.EventDispatcher;
import com.opera.android.DrarinoSuggestionView;
import com.opera.android.SearchHistoryDeleteView;
import com.opera.android.SuggestionListAdapter;
import com.opera.android.SuggestionView;
import com.opera.android.browser.Browser;
import com.opera.android.search.SearchEngineProvider;
import com.opera.android.utilities.StringUtils;
import com.opera.android.utilities.UrlUtils;
import unnamed.FavoriteProvider;
import unnamed.HistoryContentProvider;
import unnamed.HistoryUrlProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class DrarinoSuggestionListAdapter extends SuggestionListAdapter {
	/**
	 * Caps leading URL entries in isDuplicate. It is static, so setMaxCount changes it for every
	 * instance, and zero or less stops updateSuggestions from adding anything new.
	 */
	protected static int maxCount = 3;
	/**
	 * Providers for the search-view origin, filled in initProviders.
	 */
	private List searchViewProviders;
	/**
	 * Origin of the latest update; addSuggestion rewrites search suggestions only when it is
	 * OMNIBAR.
	 */
	private Suggestion.Origin origin;

	static class EventHandler {
		final DrarinoSuggestionListAdapter adapter;

		EventHandler(DrarinoSuggestionListAdapter adapter) {
			this.adapter = adapter;
		}

		/**
		 * Clears saved entries too, unlike updateSuggestions.
		 */
		public void onSearchHistoryDelete(SearchHistoryDeleteView.DeleteEvent event) {
			this.adapter.clearSuggestions();
		}
	}

	public DrarinoSuggestionListAdapter(Suggestion.SuggestionClickListener listener, SearchEngineProvider provider) {
		super(listener, provider);

		EventDispatcher.register(new EventHandler(this), EventDispatcher.Group.Main);
	}

	private String normalizeUrl(String url) {
		if (url.indexOf("://") == -1) {
			url = "http://" + url;
		}
		int protocolLength = url.indexOf("://") + 3;
		if (url.indexOf(47, protocolLength) == -1) {
			url = url + "/";
		}
		return url;
	}

	public static void setMaxCount(int maxCount) {
		DrarinoSuggestionListAdapter.maxCount = maxCount;
	}

	/**
	 * These five types are the URL entries that go through isDuplicate; all other types are added
	 * without checks.
	 */
	private boolean isUrlSuggestion(Suggestion suggestion) {
		boolean result;
		switch (suggestion.getType()) {
			case DRARINO_TOPURL:
			case HISTORY:
			case FAVORITE:
			case DRARINO_SEARCH_URL:
			case DRARINO_BOOKMARK:
				result = true;
				break;
			default:
				result = false;
		}
		return result;
	}

	/**
	 * A fixed 21, unrelated to the static maxCount.
	 */
	@Override
	public int getMaxCount() {
		return 21;
	}

	@Override
	protected View obtainView(Suggestion suggestion, View convert, ViewGroup parent) {
		return DrarinoSuggestionView.obtainDrarinoView(suggestion, convert, parent, this.listener, this.inWebPage);
	}

	@Override
	public void updateSuggestions(Browser browser, String query, Suggestion.Origin origin) {
		BookmarkContentSuggestionProvider.setMaxResults(5);
		this.origin = origin;
		this.query = query;

		// An empty query drops everything; otherwise only saved and app-store entries survive from
		// the last query.
		if (TextUtils.isEmpty(query)) {
			this.suggestions.clear();
		} else {
			Iterator<Suggestion> i = this.suggestions.iterator();
			while (i.hasNext()) {
				Suggestion s = (Suggestion) i.next();
				if (!s.isSaved() && s.getType() != Suggestion.Type.DRARINO_APPSTORE) {
					i.remove();
				}
			}
		}

		// New results are sorted first and fed in one by one, so isDuplicate also sees URL entries
		// added earlier in this batch.
		SortedSet<Suggestion> newSuggestions = new TreeSet();
		if (origin.equals(Suggestion.Origin.OMNIBAR)) {
			for (SuggestionProvider provider : this.providers) {
				if (provider.isEnabled()) {
					newSuggestions.addAll(provider.getSuggestions(query));
				}
			}
		} else if (origin.equals(Suggestion.Origin.DRARINO_SEARCH_VIEW)) {
			Iterator iterator = this.searchViewProviders.iterator();
			while (iterator.hasNext()) {
				SuggestionProviderForSearchView provider = (SuggestionProviderForSearchView) iterator.next();
				newSuggestions.addAll(provider.getSuggestionsForView(query));
			}
		}

		Iterator i = newSuggestions.iterator();
		if (maxCount > 0) {
			while (i.hasNext()) {
				Suggestion s = (Suggestion) i.next();
				if (isUrlSuggestion(s)) {
					if (!isDuplicate(s)) {
						this.suggestions.add(s);
					}
				} else {
					this.suggestions.add(s);
				}
			}
		}
		onSuggestionsChanged();
	}

	/**
	 * Returns true on a matching normalized URL or once the cap is hit. The walk stops at the
	 * first non-URL entry, so only the leading run of URL entries counts. With maxCount 3 and two
	 * such entries a new URL passes; with three, the count reaches 3 and the new URL is refused.
	 */
	protected boolean isDuplicate(Suggestion suggestion) {
		String url = normalizeUrl(suggestion.getDisplayUrl());
		int count = 0;

		for (Suggestion s : this.suggestions) {
			if (!isUrlSuggestion(s)) {
				break;
			}
			count++;
			if (count >= maxCount) {
				return true;
			}
			if (url.equals(normalizeUrl(s.getDisplayUrl()))) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Receives entries that arrive after an update. A URL-like search suggestion in the omnibar is
	 * added unchanged, turned into a search-URL entry or dropped, and never reaches the plain add
	 * at the end.
	 */
	@Override
	void addSuggestion(Suggestion suggestion) {
		if (suggestion.getType() == Suggestion.Type.SEARCH_SUGGESTION && this.origin == Suggestion.Origin.OMNIBAR) {
			String url = suggestion.getDisplayUrl();
			if (!TextUtils.isEmpty(url) && UrlUtils.isUrl(url)) {
				try {
					url = normalizeUrl(url);
					URL u = new URL(url);
					String[] parts = u.getHost().split("\\.");
					// Added unchanged unless the last host label is a listed top-level domain or
					// the label before it is a listed second-level domain.
					if ((parts.length <= 0 || !Arrays.asList(UrlUtils.TOP_LEVEL_DOMAINS).contains(parts[parts.length - 1]))
							&& (parts.length <= 1 || !Arrays.asList(UrlUtils.SECOND_LEVEL_DOMAINS).contains(parts[parts.length - 2]))) {
						this.suggestions.add(suggestion);
						return;
					}

					// A known-domain suggestion becomes an DrarinoSearchUrlSuggestion only if it is
					// not a duplicate and the prefix-stripped query starts its URL. Otherwise it
					// is dropped.
					if (!isDuplicate(suggestion)) {
						String inputHost = UrlUtils.stripPrefix(this.query, UrlUtils.stripPrefixes);
						String urlHost = UrlUtils.stripPrefix(url, UrlUtils.stripPrefixes);
						if (!TextUtils.isEmpty(inputHost) && urlHost.startsWith(inputHost)) {
							Suggestion search = new DrarinoSearchUrlSuggestion(suggestion.getDisplayUrl(),
									url.endsWith("/") && !suggestion.getDisplayUrl().endsWith("/")
											? url.substring(0, url.length() - 1) : url,
									580 + suggestion.getScore() % 100);
							this.suggestions.add(search);
						}
					}
				} catch (MalformedURLException e) {
					// an unparsable URL suggestion is dropped
				}
				return;
			}
		}

		this.suggestions.add(suggestion);
	}

	@Override
	public void initProviders() {
		this.searchViewProviders = new ArrayList();
		this.providers.add(new TopUrlContentSuggestionProvider());
		this.providers.add(new TopUrlSuggestionProvider());
		this.providers.add(new FavoriteProvider());
		this.providers.add(DrarinoFavoriteUrlSuggestionProvider.getInstance());
		this.providers.add(BookmarkContentSuggestionProvider.getInstance());
		this.providers.add(BookmarkUrlSuggestionProvider.getInstance());
		this.providers.add(new HistoryContentProvider());
		this.providers.add(new HistoryUrlProvider());

		// These three providers go into both lists and serve both origins; the rest serve only the
		// omnibar.
		AppstoreSuggestionProvider appstoreProvider = new AppstoreSuggestionProvider(this);
		this.providers.add(appstoreProvider);
		this.searchViewProviders.add(appstoreProvider);

		SearchHistorySuggestionProvider searchHistoryProvider = new SearchHistorySuggestionProvider();
		this.providers.add(searchHistoryProvider);
		this.searchViewProviders.add(searchHistoryProvider);

		DrarinoSearchSuggestionProvider drarinoSearchProvider = new DrarinoSearchSuggestionProvider(this,
				this.searchEngineProvider);
		this.providers.add(drarinoSearchProvider);
		this.searchViewProviders.add(drarinoSearchProvider);
	}

	@Override
	public int getItemViewType(int position) {
		if ((position >= 0) && (position < this.items.size()))
			return DrarinoSuggestionView.getViewType((Suggestion) this.items.get(position));

		return -1;
	}

	@Override
	public View getView(int position, View convert, ViewGroup parent) {
		// Each view request clears the selection first.
		this.selectedPosition = -1;
		return super.getView(position, convert, parent);
	}

	@Override
	public int getViewTypeCount() {
		return DrarinoSuggestionView.getViewTypeCount();
	}
}
