/*
 * Shows most-visited pages as text cells inside the shared news content grid. The base view asks
 * this subclass for the cell layout, the item class, the label strings and a name, and calls
 * bindCell once per item it shows. Each item carries an id, a title and a URL; the URL selects the
 * icon and stands in for the title when the title is empty.
 */
package com.opera.android.leftscreen;

import com.drarino.browser.R;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import unnamed.CellLabelProvider;
import unnamed.CellStyle;
import unnamed.MostVisitedItem;
import unnamed.MostVisitedManager;
import unnamed.NewsContentView;

public class LeftScreenMostVisitedContentView extends NewsContentView {
    
    public LeftScreenMostVisitedContentView(Context context) {
        super(context);
    }
    
    public LeftScreenMostVisitedContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    protected int getCellViewLayout() {
        return R.layout.leftscreen_mostvisited_text_cell;
    }
    
    @Override
    protected final CellLabelProvider createLabelProvider() {
        // Supplies three string ids to the label provider: retry, error, and a placeholder for the
        // most-visited section.
        return new CellLabelProvider(getContext()) {
            @Override
            protected final int[] getStringIds() {
                return new int[] {
                        R.string.button_retry, R.string.error, R.string.leftscreen_placeholder_mostvisited };
            }
        };
    }
    
    @Override
    protected Class<?> getItemClass() {
        return MostVisitedItem.class;
    }
    
    @Override
    protected final <E> void bindCell(int position, View cellView, E item) {
        final MostVisitedItem mostVisitedItem = (MostVisitedItem) item;
        cellView.setVisibility(VISIBLE);
        ((TextView) cellView).setCompoundDrawablesWithIntrinsicBounds(
                MostVisitedManager.getInstance().getIcon(mostVisitedItem.url), null, null, null);
        ((TextView) cellView).setText(TextUtils.isEmpty(mostVisitedItem.title) ? mostVisitedItem.url
                : mostVisitedItem.title);
        setupCell(cellView, mostVisitedItem.id, mostVisitedItem.url, mostVisitedItem.title,
                CellStyle.LINK);
    }
    
    @Override
    protected String getName() {
        return "mostvisited";
    }
}
