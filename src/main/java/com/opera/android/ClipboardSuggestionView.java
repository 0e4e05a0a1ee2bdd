/*
 * Shows a clipboard entry as a suggestion row with icon, title, URL text and an action arrow, all
 * filled by bind. Tapping the row or the arrow passes the bound suggestion to the listener.
 * Whether the suggestion is deletable decides between the search and go wording and icon.
 */
package com.opera.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.opera.android.autocomplete.Suggestion;
import com.opera.android.autocomplete.Suggestion.SuggestionClickListener;
import unnamed.SuggestionView;

public class ClipboardSuggestionView extends SuggestionView implements View.OnClickListener {

  /**
   * Both fields are set only by bind, so a tap before bind would dereference null.
   */
  private SuggestionClickListener suggestionListener;
  private Suggestion suggestion;

  public ClipboardSuggestionView(Context context) {
    super(context);
  }

  public ClipboardSuggestionView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ClipboardSuggestionView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public void bind(SuggestionClickListener listener, Suggestion suggestion, boolean dark) {
    this.suggestionListener = listener;
    this.suggestion = suggestion;

    ImageView icon = (ImageView) findViewById(R.id.suggestion_type_image);
    ImageView arrow = (ImageView)findViewById(R.id.suggestion_go_button);
    TextView title = (TextView) findViewById(R.id.suggestion_title);
    TextView suggestionString = (TextView) findViewById(R.id.suggestion_string);
    // The dark flag goes both to getIconRes and to updateBackground.
    icon.setImageResource(getIconRes(suggestion, dark));
    title.setText(getTitleResId());
    suggestionString.setText(suggestion.getUrl());
    arrow.setImageResource(getIconResId());
    arrow.setOnClickListener(this);

    // The row and the arrow share one handler, so either tap reports the same suggestion.
    setOnClickListener(this);
    updateBackground(dark);
  }

  @Override
  public void onClick(View view) {
    suggestionListener.onSuggestionClick(suggestion);
  }

  /**
   * Deletable suggestions get the search title; all others get the go title.
   */
  private int getTitleResId() {
    return suggestion.isDeletable() ?
      R.string.clipboard_search_omnibar_title_search : R.string.clipboard_search_omnibar_title_go;
  }

  private int getIconResId() {
    return suggestion.isDeletable() ?
      R.drawable.clipboard_search_omnibar : R.drawable.clipboard_go_omnibar;
  }

  /**
   * Left empty, so the title comes only from bind.
   */
  @Override
  public void setTitle(CharSequence title) {
  }
}
