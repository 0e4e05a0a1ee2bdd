/*
 * Turns the suggestions kept by SuggestionManager into a ListAdapter that shows at most ten of
 * them. Each update copies the first getCount() suggestions into visibleSuggestions and records
 * the first deletable one. It then tells the single registered observer and posts a
 * SpeedDialChangedEvent. getView builds each row from that snapshot, adds the active search
 * engine's name to the first deletable row and sets the current query as every row's title.
 */
package unnamed;

import com.opera.android.autocomplete.Suggestion;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.opera.android.EventDispatcher;

import java.util.Iterator;
import java.util.Vector;

public class SpeedDialListAdapter extends SuggestionManager implements ListAdapter {

    protected final Suggestion.SuggestionClickListener listener;
    protected boolean compactMode;

    protected DataSetObserver observer;
    /**
     * The position of the first deletable suggestion in visibleSuggestions, or -1 when there is
     * none.
     */
    protected int firstDeletableIndex = -1;

    protected final Vector<Suggestion> visibleSuggestions = new Vector<>(10);

    public SpeedDialListAdapter(Suggestion.SuggestionClickListener listener, SearchEngineProvider activeSearchEngine){
        super(activeSearchEngine);
        this.listener = listener;
    }

    /**
     * Called on each update. getCount() keeps the loop within the list size, so next() does not
     * run past the end.
     */
    @Override
    protected void onSuggestionsUpdated() {
        firstDeletableIndex = -1;
        visibleSuggestions.clear();
        Iterator<Suggestion> iterator = suggestions.iterator();
        int maxCount = getCount();
        for (int i=0; i<maxCount; i++)
        {
            Suggestion suggestion = iterator.next();
            visibleSuggestions.add(suggestion);
            // Only the first deletable suggestion is recorded: if rows 2 and 5 are deletable, the
            // index is 2.
            if (firstDeletableIndex < 0)
            {
                if (suggestion.isDeletable())
                    firstDeletableIndex = i;
            }
        }
        if (observer != null)
            observer.onChanged();

        EventDispatcher.post(new SpeedDialChangedEvent(this));
    }

    /**
     * Returns the smaller of the limit and the list size: 14 suggestions give 10, and 3 give 3.
     */
    @Override
    public int getCount() {
        return Math.min(getMaxCount(), suggestions.size());
    }


    /**
     * Subclasses may override this to change the limit of ten rows.
     */
    protected int getMaxCount() {
        return 10;
    }

    protected SuggestionView buildView(Suggestion suggestion, View convertView, ViewGroup parent) {

        return AbstractSuggestionView.createView(suggestion, convertView, parent, listener, compactMode);
    }

    public void setCompactMode(boolean compactMode) {
        this.compactMode = compactMode;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final SuggestionView view = buildView(visibleSuggestions.get(position), convertView, parent);

        if (position == firstDeletableIndex)
        {
            view.setSuffix(searchEngine.getActiveSearchEngine().getName());
        }

        view.setTitle(query);

        return view;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    /**
     * Only one observer is kept; a new registration replaces the last one.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        this.observer = observer;
    }

    /**
     * Clears the observer whatever argument is passed.
     */
    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        this.observer = null;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    /**
     * Ids are the row positions, so they change when the list changes; hasStableIds says false.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns -1 for positions outside the snapshot.
     */
    @Override
    public int getItemViewType(int position) {
        if (position<0 || position>=visibleSuggestions.size())
            return -1;

        return AbstractSuggestionView.getSuggestionViewType(visibleSuggestions.get(position));
    }

    @Override
    public int getViewTypeCount() {
        return AbstractSuggestionView.getSuggestionTypeCount();
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isEmpty()
    {
        return getCount() == 0;
    }
}
