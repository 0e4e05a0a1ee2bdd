package unnamed;

import com.opera.android.autocomplete.Suggestion;

import java.util.List;

/**
 * A suggestion source that also answers the search view's queries.
 */
public interface SearchViewSource {
    List<Suggestion> getSearchViewSuggestions(String text);
}
