/*
 * An autocomplete provider that matches a typed query against the urls of every cloud suggestion
 * an AddFavAdapter holds, and returns each match as an add-favorite result with the same score.
 */
package unnamed;

import com.opera.android.autocomplete.SuggestionProvider;
import com.opera.android.autocomplete.Suggestion;

import android.text.TextUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class AddFavSearchProvider implements SuggestionProvider {

    private AddFavAdapter adapter;

    public AddFavSearchProvider(AddFavAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public List<Suggestion> getSuggestions(String query) {
        List<Suggestion> result = new LinkedList<Suggestion>();

        // An empty or null query returns an empty list without reading the adapter.
        if (!TextUtils.isEmpty(query)) {
            // The index is rebuilt on every search, keyed by lower-cased url; the query is
            // lower-cased the same way.
            final PrefixIndex<AddFavAdapter.SiteSuggestion> index = new PrefixIndex<AddFavAdapter.SiteSuggestion>();
            for (AddFavAdapter.SiteSuggestion entry : adapter.getAllSuggestions()) {
                index.put(entry.url.toLowerCase(Locale.US), entry);
            }
            List<AddFavAdapter.SiteSuggestion> matched = index.search(query.toLowerCase(Locale.US));

            // Each match keeps its url and name and gets the score from getResultType.
            for (AddFavAdapter.SiteSuggestion s : matched) {
                int priority = getResultType(s);
                result.add(new FavoriteSearchResult(s.url, s.name, priority));
            }
        }

        return result;
    }

    /**
     * Every match receives the same base score; the suggestion itself is not consulted.
     */
    private int getResultType(AddFavAdapter.SiteSuggestion s) {
        return Suggestion.ScoreThreshold.FAVORITE_HISTORY_CONTENT_BASE.getValue();
    }

    @Override
    public boolean isEnabled() {
        // Always enabled.
        return true;
    }

}
