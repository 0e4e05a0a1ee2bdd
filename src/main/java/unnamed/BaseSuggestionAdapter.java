package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.opera.android.autocomplete.Suggestion;
import com.opera.android.autocomplete.SuggestionProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * A list adapter of suggestions gathered from its sources. A subclass registers its sources in
 * initSources and builds each row in createSuggestionView; updateSuggestions collects the sources'
 * suggestions for a query, best score first, and shows at most getMaxCount of them.
 */
public abstract class BaseSuggestionAdapter extends BaseAdapter {

    /** The text shown when a query finds nothing. */
    public static class EmptyHint {
        public String message;
    }

    protected final Suggestion.SuggestionClickListener listener;
    protected final SearchEngineProvider searchEngine;
    protected final List<SuggestionProvider> sources = new ArrayList<SuggestionProvider>();
    protected final List<Suggestion> suggestions = new ArrayList<Suggestion>();
    protected final EmptyHint emptyHint = new EmptyHint();
    protected String query;
    protected boolean showIcons;

    public BaseSuggestionAdapter(Suggestion.SuggestionClickListener listener, SearchEngineProvider searchEngine) {
        this.listener = listener;
        this.searchEngine = searchEngine;
        initSources();
    }

    protected abstract void initSources();

    protected abstract SuggestionView createSuggestionView(Suggestion suggestion, View convertView, ViewGroup parent);

    protected int getMaxCount() {
        return 10;
    }

    public void requestSuggestions(BrowserController browserController, String query, Suggestion.Origin scope) {
        updateSuggestions(browserController, query, scope);
    }

    public void updateSuggestions(BrowserController browserController, String query, Suggestion.Origin scope) {
        this.query = query;
        // Suggestions sort best first (Suggestion's own order).
        TreeSet<Suggestion> found = new TreeSet<Suggestion>();
        for (SuggestionProvider source : sources) {
            found.addAll(source.getSuggestions(query));
        }
        suggestions.clear();
        suggestions.addAll(found);
        refresh();
    }

    public void clearSuggestions() {
        query = null;
        suggestions.clear();
        refresh();
    }

    protected void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return Math.min(getMaxCount(), suggestions.size());
    }

    @Override
    public Suggestion getItem(int position) {
        return suggestions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    // AbstractSuggestionView reuses a recycled row without checking its kind, so rows are
    // recycled by its view types.
    @Override
    public int getItemViewType(int position) {
        return AbstractSuggestionView.getSuggestionViewType(suggestions.get(position));
    }

    @Override
    public int getViewTypeCount() {
        return AbstractSuggestionView.getSuggestionTypeCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createSuggestionView(suggestions.get(position), convertView, parent);
    }
}
