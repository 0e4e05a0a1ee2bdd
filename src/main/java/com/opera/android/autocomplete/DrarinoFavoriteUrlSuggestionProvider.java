package com.opera.android.autocomplete;

import com.opera.android.utilities.UrlUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import unnamed.BaseGridItem;
import unnamed.FavoriteFolder;
import unnamed.FavoriteManager;
import unnamed.FavoriteSuggestion;

/**
 * Favorites whose URL, without its common prefix, starts with the query, in every folder.
 */
class DrarinoFavoriteUrlSuggestionProvider implements SuggestionProvider {
	private static DrarinoFavoriteUrlSuggestionProvider instance;

	public static DrarinoFavoriteUrlSuggestionProvider getInstance() {
		if (instance == null) {
			instance = new DrarinoFavoriteUrlSuggestionProvider();
		}
		return instance;
	}

	@Override
	public List<Suggestion> getSuggestions(String query) {
		List<Suggestion> result = new LinkedList<Suggestion>();
		String prefix = UrlUtils.stripPrefix(query.toLowerCase(Locale.US), UrlUtils.stripPrefixes);
		if (prefix.length() > 0) {
			collect(FavoriteManager.getInstance().getRootFolder(), prefix, result);
		}
		return result;
	}

	private void collect(BaseGridItem folder, String prefix, List<Suggestion> result) {
		for (int i = 0; i < folder.getChildCount(); i++) {
			BaseGridItem item = ((FavoriteFolder) folder).getChild(i);
			if (item.isFolder()) {
				collect(item, prefix, result);
			} else if (item.getUrl() != null && UrlUtils.stripPrefix(item.getUrl().toLowerCase(Locale.US),
					UrlUtils.stripPrefixes).startsWith(prefix)) {
				result.add(new FavoriteSuggestion(item, Suggestion.ScoreThreshold.BOOKMARK_URL_MAX.getValue()));
			}
		}
	}

	@Override
	public boolean isEnabled() {
		return true;
	}
}
