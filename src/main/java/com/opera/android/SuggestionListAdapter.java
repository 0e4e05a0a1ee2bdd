package com.opera.android;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.opera.android.autocomplete.Suggestion;
import com.opera.android.autocomplete.SuggestionController;
import com.opera.android.search.SearchEngineProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * The suggestion list as a list adapter: shows the first getMaxCount() suggestions of the
 * controller, in its order, and redraws whenever they change.
 */
public abstract class SuggestionListAdapter extends SuggestionController implements ListAdapter {
	protected final Suggestion.SuggestionClickListener listener;
	protected boolean inWebPage;
	protected final List<Suggestion> items = new ArrayList<Suggestion>();
	protected int selectedPosition = -1;
	private final DataSetObservable observers = new DataSetObservable();

	public SuggestionListAdapter(Suggestion.SuggestionClickListener listener, SearchEngineProvider provider) {
		super(provider);
		this.listener = listener;
	}

	public abstract int getMaxCount();

	protected abstract View obtainView(Suggestion suggestion, View convert, ViewGroup parent);

	@Override
	protected void onSuggestionsChanged() {
		items.clear();
		for (Suggestion suggestion : suggestions) {
			if (items.size() >= getMaxCount()) {
				break;
			}
			items.add(suggestion);
		}
		observers.notifyChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getView(int position, View convert, ViewGroup parent) {
		return obtainView(items.get(position), convert, parent);
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean isEmpty() {
		return items.isEmpty();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		observers.registerObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		observers.unregisterObserver(observer);
	}
}
