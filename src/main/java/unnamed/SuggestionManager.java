package unnamed;

import com.opera.android.EventDispatcher;
import com.opera.android.SearchHistoryDeleteView;
import com.opera.android.autocomplete.SearchHistorySuggestionProvider;
import com.opera.android.autocomplete.SearchSuggestion;
import com.opera.android.autocomplete.Suggestion;
import com.opera.android.autocomplete.SuggestionProvider;

import java.util.Arrays;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * The suggestions for the text typed in the omnibar, taken from the provider set with
 * setSuggestions (the typed history), from the local ones (history, bookmarks, speed dial; on an
 * empty omnibar the search history and hot words), from the suggestion server and from the active search
 * engine (their answers arrive later, through addSuggestion and onResult), kept in Suggestion's
 * order. Subclasses show them when onSuggestionsUpdated is called.
 */
public abstract class SuggestionManager implements SearchEngineInfo.ResultCallback {
    protected final SearchEngineProvider searchEngine;
    protected final SortedSet<Suggestion> suggestions = new TreeSet<>();
    protected String query = "";
    private SuggestionProvider provider;
    private final NetworkSuggestionProvider network;
    private final List<SuggestionProvider> local = Arrays.asList(new HistoryUrlProvider(),
            new HistoryContentProvider(), new CompositeSuggestionProvider(), new DrarinoFavoriteProvider(),
            new SearchHistorySuggestionProvider(), new HotWordsProvider());

    protected SuggestionManager(SearchEngineProvider searchEngine) {
        this.searchEngine = searchEngine;
        this.network = new NetworkSuggestionProvider(this);
        // Deleting the search history empties the list that showed it.
        EventDispatcher.register(new Object() {
            @Subscribe
            public void onSearchHistoryDelete(SearchHistoryDeleteView.DeleteEvent event) {
                clear();
            }
        }, EventDispatcher.Group.Main);
    }

    public void setSuggestions(SuggestionProvider provider) {
        this.provider = provider;
    }

    /** Replaces the suggestions with the provider's for text and asks the server and engine for theirs. */
    public void requestSuggestions(Tab tab, String text, Suggestion.Origin origin) {
        query = text == null ? "" : text;
        suggestions.clear();
        if (provider != null && provider.isEnabled()) {
            suggestions.addAll(provider.getSuggestions(query));
        }
        for (SuggestionProvider source : local) {
            suggestions.addAll(source.getSuggestions(query));
        }
        suggestions.addAll(network.getSuggestions(query));
        searchEngine.getActiveSearchEngine().addListener(query, this);
        onSuggestionsUpdated();
    }

    /** The engine's suggestions for the latest text replace its earlier ones, first one best. */
    @Override
    public void onResult(String[] matches) {
        removeByType(Suggestion.Type.SEARCH_SUGGESTION);
        for (int i = 0; i < matches.length; i++) {
            addSuggestion(new SearchSuggestion(matches[i],
                    Suggestion.ScoreThreshold.SEARCH_CONTENT_BASE.getValue() + matches.length - i));
        }
        notifyChanged();
    }

    /** Drops the suggestions of one type, such as the answers of a search server. */
    public void removeByType(Suggestion.Type type) {
        for (java.util.Iterator<Suggestion> i = suggestions.iterator(); i.hasNext();) {
            if (i.next().getType() == type) {
                i.remove();
            }
        }
    }

    /** Adds a suggestion that arrived after the request, such as an answer of a search server. */
    public void addSuggestion(Suggestion suggestion) {
        suggestions.add(suggestion);
    }

    public void notifyChanged() {
        onSuggestionsUpdated();
    }

    public void clear() {
        query = "";
        suggestions.clear();
        onSuggestionsUpdated();
    }

    protected abstract void onSuggestionsUpdated();
}
