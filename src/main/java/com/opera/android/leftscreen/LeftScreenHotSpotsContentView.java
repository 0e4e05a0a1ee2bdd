/*
 * A news grid of HotSpotItem cells. setItems records the highest click count in the list, and
 * bindCell sets each cell's title and click handler and adds a fire icon to every cell whose count
 * equals that maximum.
 */
package com.opera.android.leftscreen;

import com.drarino.browser.R;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import unnamed.CellStyle;
import unnamed.HotSpotItem;
import unnamed.NewsContentView;

class LeftScreenHotSpotsContentView extends NewsContentView {
    /**
     * Recomputed on each setItems call; bindCell compares against it.
     */
    private int maxClicks;

    public LeftScreenHotSpotsContentView(final Context context) {
        super(context);
    }

    public LeftScreenHotSpotsContentView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getCellViewLayout() {
        return R.layout.left_screen_news_big_cell_layout;
    }

    @Override
    protected Class<?> getItemClass() {
        return HotSpotItem.class;
    }

    @Override
    protected final <E> void bindCell(final int position, final View cellView, final E item) {
        HotSpotItem spotItem = (HotSpotItem) item;
        attachClickHandler(cellView, 0, spotItem.originalUrl, spotItem.url, spotItem.title, CellStyle.HOT_SPOTS);
        // The cell layout is expected to hold the title TextView first and the stats TextView
        // second.
        TextView title = (TextView) ((ViewGroup) cellView).getChildAt(0);
        TextView stats = (TextView) ((ViewGroup) cellView).getChildAt(1);
        // The stats line is hidden, although its text is still filled in below.
        stats.setVisibility(View.GONE);
        title.setText(spotItem.title);
        // Ties all get the icon: with clicks 5, 9 and 9, maxClicks is 9 and two cells show the
        // fire icon.
        title.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                spotItem.clicks == maxClicks ? R.drawable.hot_spots_fire_icon : 0, 0);
        stats.setText(getResources().getString(R.string.discover_cards_hot_spots_stats_message,
                spotItem.clicks));
    }

    @Override
    protected String getName() {
        return "hotspots";
    }

    @Override
    final <E> void setItems(final List<E> list) {
        super.setItems(list);

        // Starts from 0, so an empty list leaves maxClicks at 0.
        maxClicks = 0;
        // The list's elements are cast to HotSpotItem, so any other element type fails here.
        for (HotSpotItem item : (List<HotSpotItem>)list) {
            if (item.clicks > maxClicks) {
                maxClicks = item.clicks;
            }
        }
    }
}
