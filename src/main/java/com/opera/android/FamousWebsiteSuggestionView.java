/*
 * Displays a keyword suggestion row: bind keeps the click listener and the item, fills the title
 * and data-source description through the base class, and makes the whole row clickable, and a
 * click returns the stored item to that listener.
 */
package com.opera.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import unnamed.HighlightableSuggestionView;
import unnamed.JsonSuggestionItem;
import unnamed.KeywordSuggestion;
import com.opera.android.autocomplete.Suggestion;

public class FamousWebsiteSuggestionView extends HighlightableSuggestionView implements View.OnClickListener {

    private Suggestion.SuggestionClickListener listener;
    protected KeywordSuggestion data;

    public FamousWebsiteSuggestionView(Context context) {
        super(context);
    }

    public FamousWebsiteSuggestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FamousWebsiteSuggestionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void bind(final Suggestion.SuggestionClickListener listener, Suggestion data, boolean highlight) {
        this.listener = listener;
        // The cast fails with ClassCastException if bind receives any other Suggestion type.
        this.data = (KeywordSuggestion) data;
        bindTitle();
        int resourceId = R.id.famouse_website_suggestion_datasource;
        bindDescription(resourceId);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // With no listener bound, a click is ignored.
        if (listener != null) {
            listener.onSuggestionClick(data);
        }
    }

    @Override
    public JsonSuggestionItem getItem() {
        return data;
    }

    @Override
    public TextView getTitleView() {
        // The title view is looked up on each call rather than kept in a field.
        return (TextView) findViewById(R.id.famouse_website_suggestion_title);
    }

}
