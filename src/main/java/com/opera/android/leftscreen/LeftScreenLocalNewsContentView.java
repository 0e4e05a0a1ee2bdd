/*
 * A news grid of LocalNewsItem cells using the simple text cell layout. bindCell sets each cell's
 * title and link handler, and chooses a left icon from the cell's position: a numbered icon for
 * the first four positions and a default icon for the rest.
 */
package com.opera.android.leftscreen;

import com.drarino.browser.R;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import unnamed.CellStyle;
import unnamed.LocalNewsItem;
import unnamed.NewsContentView;

public class LeftScreenLocalNewsContentView extends NewsContentView {

    public LeftScreenLocalNewsContentView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public LeftScreenLocalNewsContentView(final Context context) {
        super(context);
    }

    @Override
    protected int getCellViewLayout() {
        return R.layout.left_screen_news_simple_cell_layout;
    }

    @Override
    protected Class<?> getItemClass() {
        return LocalNewsItem.class;
    }

    @Override
    public String getName() {
        return "localnews";
    }

    @Override
    protected final <E> void bindCell(final int position, final View cellView, final E item) {
        // Cells that are not TextViews are left unbound.
        if (cellView instanceof TextView) {
            final LocalNewsItem newsItem = (LocalNewsItem) item;
            attachLinkHandler(cellView, 0, newsItem.url, newsItem.title, CellStyle.LOCAL_NEWS);

            TextView textView = (TextView) cellView;
            textView.setText(newsItem.title);

            int resId = R.drawable.right_screen_new_more;
            // Positions 0 to 3 look up drawables "h1" to "h4" by name; for example, position 2
            // uses "h3". If no drawable has that name, getIdentifier returns 0 and the cell gets
            // no left icon.
            if (position >= 0 && position <= 3) {
                resId = getResources().getIdentifier("h" + (position + 1), "drawable",
                        getContext().getPackageName());
            }
            textView.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
        }
    }
}
