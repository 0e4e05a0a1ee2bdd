/*
 * A row that clears search history. bind makes both the delete button and the whole row route
 * clicks to this view, and picks the icon variant by night mode. Any click unregisters the
 * recent-title list and posts a DeleteEvent. setTitle does nothing, so the row's text comes only
 * from the layout.
 */
package com.opera.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import unnamed.RecentTitleList;
import com.opera.android.autocomplete.Suggestion;
import unnamed.SuggestionView;

public class SearchHistoryDeleteView extends SuggestionView implements View.OnClickListener {

    public SearchHistoryDeleteView(Context context) {
        super(context);
    }
    public SearchHistoryDeleteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public SearchHistoryDeleteView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void bind(Suggestion.SuggestionClickListener listener, Suggestion sug, boolean nightMode) {
        TextView button = (TextView) findViewById(R.id.search_history_delete_button);
        button.setOnClickListener(this);
        setOnClickListener(this); // whole view
        int iconId;
        // Night mode uses the plain icon, and day mode uses the web-page variant.
        if (nightMode) {
            iconId = R.drawable.search_history_delete_icon;
        } else {
            iconId = R.drawable.search_history_delete_icon_in_web_page;
        }
        button.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
        button.setTextColor(getUrlColor(nightMode));
    }

    @Override
    public void setTitle(CharSequence title)
    {
       // do nothing
    }

    @Override
    public void onClick(View v) {
        // The button and the row behave the same, since the clicked view is not checked.
        RecentTitleList.getInstance().unregister();
        EventDispatcher.post(new DeleteEvent());
    }

    /**
     * A marker event with no data; only its type tells receivers that history deletion was
     * requested.
     */
    public static class DeleteEvent {
    }
}
