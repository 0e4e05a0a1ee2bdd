/*
 * Builds the suggestion list for searching bookmarks and history. Results from the
 * CompositeSuggestionProvider come first and bookmark results among them get explicit scores, then
 * HistoryContentProvider results are appended. Entries whose fill text repeats an earlier one are
 * dropped. When a non-empty query finds nothing, a single empty-result item is shown without a go
 * button or type icon, and it is not clickable. Rows mark bookmarks and history with separate
 * icons and hide the bottom separator.
 */
package unnamed;

import com.opera.android.autocomplete.Suggestion;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.opera.android.utilities.SystemUtil;
import com.tencent.mtt.R;

import java.util.List;

import com.opera.android.autocomplete.Suggestion.SuggestionClickListener;

public class BookmarkSuggestionAdapter extends BaseSuggestionAdapter {
    private CompositeSuggestionProvider bookmarkSource;
    private HistoryContentProvider drarinoSource;
    private boolean topPriority = true;

    public BookmarkSuggestionAdapter(
            SuggestionClickListener clickListener,
            SearchEngineProvider searchEngine) {

        super(clickListener, searchEngine);
    }


    @Override
    protected void initSources() {
        this.bookmarkSource = new CompositeSuggestionProvider();
        this.drarinoSource = new HistoryContentProvider();

        // Both sources and the adapter have no result cap, so every match reaches the list and
        // de-duplication is the only filter.
        this.bookmarkSource.setMaxResults(Integer.MAX_VALUE);
        this.drarinoSource.setMaxResults(Integer.MAX_VALUE);
        this.sources.add(this.bookmarkSource);
        this.sources.add(this.drarinoSource);

        this.emptyHint.message = SystemUtil.getActivity().getResources().getString(R.string.bookmarkhistory_suggestion_empty);
    }

    @Override
    protected int getMaxCount() {
        return Integer.MAX_VALUE;
    }

    @Override
    public void updateSuggestions(
            BrowserController browserController, String query, Suggestion.Origin scope) {

        // The same query as last time returns early without refreshing. A null stored query always
        // rebuilds.
        if (this.query != null && this.query.equals(query)) {
            return;
        }

        this.query = query;
        List<Suggestion> new_suggestions = null;

        new_suggestions = this.bookmarkSource.getSuggestions(query);
        {
            // With top priority, scores count down from Integer.MAX_VALUE; otherwise they start at
            // Integer.MIN_VALUE plus the list size. For example, three bookmark suggestions get
            // MIN_VALUE+3, +2 and +1, so the count never wraps below MIN_VALUE.
            int score = this.topPriority ? Integer.MAX_VALUE : Integer.MIN_VALUE + new_suggestions.size();
            for (Suggestion suggestion : new_suggestions) {
                if (suggestion.getType() == Suggestion.Type.DRARINO_BOOKMARK) {
                    ((BookmarkSuggestion)suggestion).setScore(score--);  // bookmarks get decreasing scores in list order
                }
            }
        }

        // The bookmark list is extended in place, so the provider must return a mutable list.
        new_suggestions.addAll(drarinoSource.getSuggestions(query));

        if (new_suggestions.isEmpty() && !TextUtils.isEmpty(query)) {
            new_suggestions.add(new EmptySuggestionItem(true));
        }
        this.suggestions.clear();
        // Keeps the first item for each fill text, so a bookmark wins over a later history item
        // with the same text. Items with null fill text are always kept.
        for (Suggestion suggestion : new_suggestions) {
            if (!this.isDuplicate(suggestion)) {
                this.suggestions.add(suggestion);
            }
        }
        this.refresh();
    }

    private boolean isDuplicate(Suggestion suggestion) {
        boolean flag;
        String text = suggestion.getFillText();
        if (text == null) {
            flag = false;
        } else {
            for (Suggestion item : this.suggestions) {
                if (text.equals(item.getFillText())) {
                    return true;
                }
            }
            flag = false;
        }
        return flag;
    }

    @Override
    protected SuggestionView createSuggestionView(Suggestion suggestion, View contentView, ViewGroup parent) {
        SuggestionView itemView = AbstractSuggestionView.createView(
                suggestion, contentView, parent, this.listener, this.showIcons);

        Suggestion.Type type = suggestion.getType();
        if (type == Suggestion.Type.HISTORY || type == Suggestion.Type.SEARCH_HISTORY
                || type == Suggestion.Type.DRARINO_BOOKMARK) {

            ImageView imageView = (ImageView)itemView.findViewById(R.id.drarino_suggestion_type_image);
            // HISTORY and SEARCH_HISTORY share the history icon, and only bookmarks get the
            // favorites icon.
            if (type != Suggestion.Type.DRARINO_BOOKMARK) {
                imageView.setImageResource(R.drawable.history_omnibar);
            } else {
                imageView.setImageResource(R.drawable.favorites_omnibar);
            }
        } else if (type == Suggestion.Type.BOOKMARK_HISTORY_SEARCH_EMPTY) {
            // The placeholder row shows only its hint and cannot be clicked.
            itemView.findViewById(R.id.suggestion_go_button).setVisibility(View.GONE);
            itemView.findViewById(R.id.suggestion_type_image).setVisibility(View.INVISIBLE);
            itemView.setClickable(false);
        }

        return itemView;
    }

    @Override
    public View getView(int position, View contentView, ViewGroup parent) {
        View itemView = super.getView(position, contentView, parent);
        View bottomSeparator = itemView.findViewById(R.id.suggestion_bottom_separator);

        if (bottomSeparator != null) {
            bottomSeparator.setVisibility(View.GONE);
        }

        return itemView;
    }

    public void setTopPriority(boolean topPriority) {
        this.topPriority = topPriority;
    }

    public static class EmptySuggestionItem extends Suggestion {
        private static String text = "";
        public EmptySuggestionItem(boolean showHint) {
            super(showHint);
        }

        @Override
        public String getTitle() {
            return text;
        }

        @Override
        public String getUrl() {
            return text;
        }

        @Override
        public int getScoreValue() {
            return 100000;
        }

        @Override
        public Suggestion.Type getType() {
            return Suggestion.Type.BOOKMARK_HISTORY_SEARCH_EMPTY;
        }

        @Override
        public boolean isDeletable() {
            return false;
        }
    }
}
