/*
 * Adapts suggestions for the add-favorite screen. Its sources are history URL matches, bookmark
 * URL matches and a search entry built from the given AddFavAdapter. Each suggestion gets its own
 * view type, and direct suggestions show a go button.
 */
package unnamed;

import com.opera.android.autocomplete.Suggestion;

import android.view.View;
import android.view.ViewGroup;

import com.opera.android.DrarinoDirectSuggestionView;
import com.tencent.mtt.R;

public class AddFavSuggestionAdapter extends BaseSuggestionAdapter {
    public AddFavSuggestionAdapter(Suggestion.SuggestionClickListener listener, AddFavAdapter adapter) {
        super(listener, null);
        // Adds the search provider to the same sources list that initSources fills.
        addEntry(adapter);
    }

    @Override
    protected void initSources() {
        sources.add(new HistoryUrlProvider());
        sources.add(new BookmarkUrlProvider());
    }

    private void addEntry(AddFavAdapter adapter) {
        sources.add(new AddFavSearchProvider(adapter));
    }

    /**
     * Returns null for an empty list rather than throwing, so callers must check the result.
     */
    public Suggestion getFirstItem() {
        if (suggestions.isEmpty()) {
            return null;
        }
        return suggestions.get(0);
    }

    @Override
    public int getItemViewType(int position) {
        // A position outside the list gets -1 instead of indexing into it.
        if (position < 0 || position >= this.suggestions.size()) {
            return -1;
        }
        return AbstractSuggestionView.getSuggestionViewType(this.suggestions.get(position));
    }

    @Override
    public int getViewTypeCount() {
        return AbstractSuggestionView.getSuggestionTypeCount();
    }

    @Override
    protected SuggestionView createSuggestionView(Suggestion suggestion, View convertView, ViewGroup parent) {
        SuggestionView view = AbstractSuggestionView.createView(suggestion, convertView, parent, this.listener, this.showIcons);
        // The go button is shown only on direct suggestions.
        if (view instanceof DrarinoDirectSuggestionView) {
            view.findViewById(R.id.suggestion_go_button).setVisibility(View.VISIBLE);
        }
        return view;
    }
}
