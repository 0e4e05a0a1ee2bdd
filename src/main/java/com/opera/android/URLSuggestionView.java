/*
 * Shows one URL suggestion row. `bind` fills in the type icon, the title, the URL (passed through
 * `UrlUtils.maskPassword`) and the go arrow. It chooses icons, text colors and background from
 * `isInQuery` using the base class helpers. The listener and suggestion are kept in fields so that
 * `setTitle` and `onClick` can use them later, which means `bind` must run before either. Clicks
 * on the go button and on the row both reach `onClick`, which tells them apart by view id.
 */
package com.opera.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.opera.android.utilities.UrlUtils;

import com.opera.android.autocomplete.Suggestion;
import unnamed.SuggestionView;

public class URLSuggestionView extends SuggestionView implements View.OnClickListener {

    public URLSuggestionView(Context context) {
        super(context);
    }

    public URLSuggestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public URLSuggestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private Suggestion.SuggestionClickListener listener;
    private Suggestion suggestion;

    @Override
    public void bind(Suggestion.SuggestionClickListener listener, Suggestion item, boolean isInQuery) {
        this.listener = listener;
        suggestion = item;

        ImageView typeIcon = (ImageView) findViewById(R.id.suggestion_type_image);
        ImageView goButton = (ImageView) findViewById(R.id.suggestion_go_button);
        TextView title = (TextView) findViewById(R.id.suggestion_title);
        TextView url = (TextView) findViewById(R.id.suggestion_string);

        typeIcon.setImageResource(getIconRes(item, isInQuery));
        title.setText(item.getTitle());
        url.setText(UrlUtils.maskPassword(item.getUrl()));
        goButton.setImageResource(getArrowIcon(isInQuery));
        goButton.setOnClickListener(this);
        // The whole row and the go button share this one listener, so a click anywhere else on the
        // row counts as a plain suggestion click.
        setOnClickListener(this);

        title.setTextColor(getTitleColor(isInQuery));
        url.setTextColor(getUrlColor(isInQuery));

        updateBackground(isInQuery);
    }

    @Override
    public void setTitle(CharSequence queryInput) {
        TextView title = (TextView) findViewById(R.id.suggestion_title);
        // Reads the title from the suggestion that `bind` stored, so calling this before `bind`
        // throws `NullPointerException`.
        setTextWithHighlight(title, queryInput, suggestion.getTitle());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.suggestion_go_button) {
            listener.onSuggestionGo(suggestion);
        } else {
            listener.onSuggestionClick(suggestion);
        }
    }
}
