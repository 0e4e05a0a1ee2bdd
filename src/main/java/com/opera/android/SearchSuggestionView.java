/*
 * A suggestion row with an icon, a title and a Go button. bind fills these from the suggestion and
 * routes both kinds of click to the listener, and onClick tells them apart by view id.
 * highlightQuery reuses the base highlighting with the unmatched parts bolded.
 */
package com.opera.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.opera.android.autocomplete.Suggestion;

public class SearchSuggestionView extends SuggestionView implements
		android.view.View.OnClickListener {

	private Suggestion.SuggestionClickListener listener;
	protected Suggestion suggestion;

	public SearchSuggestionView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SearchSuggestionView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SearchSuggestionView(Context context) {
		super(context);
	}

	@Override
	public final void bind(Suggestion.SuggestionClickListener listener, Suggestion suggestion,
			boolean nightMode) {
		this.listener = listener;
		this.suggestion = suggestion;
		// The layout must contain first_icon, action_go and url, because each view found here is
		// used without a null check.
		ImageView suggestionImage = (ImageView) findViewById(R.id.first_icon);
		ImageView goButton = (ImageView) findViewById(R.id.action_go);
		TextView suggestionText = (TextView) findViewById(R.id.url);
		suggestionImage.setImageResource(getIconResourceId(suggestion,
				nightMode));
		suggestionText.setText(suggestion.getTitle());
		goButton.setImageResource(2130837546);
		goButton.setOnClickListener(this);
		setOnClickListener(this);
		setBackgroundForTheme(nightMode);
	}

	@Override
	public void highlightQuery(CharSequence query) {
		// Must run after bind, which sets suggestion.
		TextView textView = (TextView) findViewById(R.id.url);
		setHighlightedText(textView, query, suggestion.getTitle(), true);
	}

	@Override
	public void onClick(View view) {
		// A click anywhere in the row other than the Go button reports a plain suggestion click.
		int id = view.getId();
		// The Go button was clicked.
		if (id == R.id.action_go)
			listener.onSuggestionGo(suggestion);
		else
			listener.onSuggestionClick(suggestion);
	}
}
