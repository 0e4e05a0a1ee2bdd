/*
 * Backs the popup list that shows the search-view engines which do not fit in the main list. Both
 * lists read the engine order from SearchEngineManager for Location.SEARCH_VIEW, and the main list
 * fills its last slot with a "more" entry, so this popup starts at engine index 5. Clicking an
 * entry makes that engine active and posts a close operation. As a SearchEngineManager listener,
 * it refreshes on engine changes and closes itself once every engine fits in the main list. Icon
 * size and text color are set from outside and applied when each row is bound.
 */
package com.opera.android.search;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.opera.android.EventDispatcher;
import com.opera.android.nightmode.NightModeTextView;
import com.opera.android.settings.SettingsManager;
import com.drarino.browser.R;

/**
 * Serves search engine selection for the popup list, listing the engines that do not fit
 * in the main list.
 */
public class PopupSearchEngineAdapter extends BaseAdapter implements View.OnClickListener,
        SearchEngineManager.Listener {
    /**
     * Only stored and returned through setMode and getMode; this adapter never reads it itself.
     */
    protected int mode;

    // Size applied to the engine icons.
    protected int iconWidth;
    protected int iconHeight;

    // The text color of the engine title.
    protected ColorStateList textColor;

    public PopupSearchEngineAdapter(Context context) {
    }

    public int getMode() {
        return mode;
    }

    /**
     * Fills the search engine view with content data.
     */
    protected View bindView(int position, View v, ViewGroup parent) {
        if (v == null)
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_engine, parent, false);
        SearchEngine engine = (SearchEngine) getItem(position);
        // The row carries its engine as a tag so onClick can recover which engine was chosen.
        v.setTag(engine);
        NightModeTextView title = (NightModeTextView) v.findViewById(R.id.search_engine_title);
        title.setText(engine.getName());
        ImageView icon = (ImageView) v.findViewById(R.id.search_engine_icon);
        applyIconSize(icon);
        icon.setTag(engine);
        boolean nightMode = SettingsManager.getInstance().isNightMode();
        SearchEngine selected = SearchEngineManager.getProvider(Location.SEARCH_VIEW).getEngine();
        // Compared by identity against the engine the SEARCH_VIEW provider currently returns, so
        // exactly that instance shows as selected.
        final boolean isSelected = engine == selected;
        v.setSelected(isSelected);
        title.setNightMode(nightMode);
        title.setTextColor(textColor);
        v.setOnClickListener(this);
        return v;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setIconSize(int width, int height) {
        iconWidth = width;
        iconHeight = height;
    }

    public void setTextColor(ColorStateList color) {
        textColor = color;
    }

    /**
     * Changes the icon's existing layout params in place, so the icon must already have params, as
     * it does when inflated with a parent.
     */
    protected void applyIconSize(ImageView icon) {
        ViewGroup.LayoutParams lp = icon.getLayoutParams();
        lp.height = iconHeight;
        lp.width = iconWidth;
        icon.setLayoutParams(lp);
    }

    @Override
    public boolean appliesTo(Location location) {
        // Holds for SEARCH_VIEW and ALL, whose flags share bit 0x2; changes that only concern
        // OMNI_BAR are ignored.
        return location.intersects(Location.SEARCH_VIEW);
    }

    protected int getEngineCount() {
        return SearchEngineManager.getInstance().countEngines(Location.SEARCH_VIEW);
    }

    @Override
    public void onActiveChanged() {
        // Close the popup when all engines fit in the main list
        if (getEngineCount() <= 6) {
            EventDispatcher.post(new SearchEnginePopupCloseOperation(true));
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        int count = SearchEngineManager.getInstance().countEngines(Location.SEARCH_VIEW);
        // Example: with 8 engines the popup holds 8 - 6 + 1 = 3 rows, covering indices 5, 6 and 7,
        // including the engine displaced by the "more" slot.
        return count <= 6 ? 0 : count - 6 + 1;
    }

    @Override
    public Object getItem(int position) {
        int count = SearchEngineManager.getInstance().countEngines(Location.SEARCH_VIEW);
        // Position 0 maps to engine index 5, matching the count above.
        return count <= 6 ? null
                : SearchEngineManager.getInstance().getEngineAt(Location.SEARCH_VIEW, position + 6 - 1);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent);
    }

    @Override
    public void onClick(View view) {
        SearchEngineManager.getInstance().setActiveEngine((SearchEngine) view.getTag(), Location.SEARCH_VIEW);
        // Unlike the main list, choosing here also closes the popup.
        EventDispatcher.post(new SearchEnginePopupCloseOperation(true));
    }
}
