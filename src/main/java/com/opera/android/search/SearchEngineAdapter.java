/*
 * Serves the main search engine list, showing at most six rows from the SEARCH_VIEW engines. When
 * more than six engines exist, position 5 becomes a "more" row, and the remaining engines are left
 * to the inherited popup logic. Ordinary rows reuse the inherited binding, while the "more" row
 * gets its own view type and a null tag. That null tag tells onClick to open the popup instead of
 * activating an engine.
 */
package com.opera.android.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.opera.android.EventDispatcher;
import com.opera.android.nightmode.NightModeTextView;
import com.opera.android.settings.SettingsManager;
import com.drarino.browser.R;

import java.util.List;

public class SearchEngineAdapter extends PopupSearchEngineAdapter {

    public SearchEngineAdapter(Context context) {
        super(context);
    }

    private View getMoreItemView(int position, View v, ViewGroup parent) {
        if (v == null)
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_engine, parent, false);

        // A null tag marks this row as "more", which onClick tests to open the popup.
        v.setTag(null);

        NightModeTextView title = (NightModeTextView) v.findViewById(R.id.search_engine_title);
        title.setText(R.string.more_search_engine);

        final SearchEngineItemImageView icon = (SearchEngineItemImageView) v.findViewById(R.id.search_engine_icon);
        applyIconSize(icon);
        v.setTag(null);
        icon.setImageResource(R.drawable.more_search_engine_icon);

        final boolean nightMode = SettingsManager.getInstance().isNightMode();
        SearchEngine current = SearchEngineManager.getProvider(Location.SEARCH_VIEW).getEngine();
        List<SearchEngine> engines = SearchEngineManager.getInstance().getEngines(Location.SEARCH_VIEW);
        // selected "more" item when manually selecting any search engine which is not on the top list
        final boolean selected = engines.indexOf(current) >= 5;
        v.setSelected(selected);
        title.setNightMode(nightMode);
        title.setTextColor(textColor);
        v.setOnClickListener(this);
        return v;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with 7 engines, positions 0 to 4 are engines and position 5 is type 1; with
        // exactly 6, position 5 is an ordinary engine.
        return getEngineCount() > 6 && position == 5 ? 1 : 0;
    }

    @Override
    public int getViewTypeCount() {
        // A separate view type keeps a recycled "more" row from being rebound as an engine row,
        // and the reverse.
        return getEngineCount() > 6 ? 2 : 1;
    }

    @Override
    public int getCount() {
        return Math.min(getEngineCount(), 6);
    }

    @Override
    public Object getItem(int position) {
        // The "more" row has no engine behind it, so it yields null.
        return getItemViewType(position) == 1 ? null
                : SearchEngineManager.getInstance().getEngineAt(Location.SEARCH_VIEW, position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItemViewType(position) == 1 ? getMoreItemView(position, convertView, parent)
                : bindView(position, convertView, parent);
    }

    @Override
    public void onClick(View view) {
        if (view.getTag() == null) {
            // Rows with no engine tag are the "more" row, which asks for the popup instead of
            // changing the engine.
            EventDispatcher.post(new SearchEnginePopupActivateOperation());
        } else {
            SearchEngineManager.getInstance().setActiveEngine((SearchEngine) view.getTag(), Location.SEARCH_VIEW);
        }
    }
}
