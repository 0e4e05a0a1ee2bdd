/*
 * Row view for a search suggestion. bind fills the icon, URL text, go arrow and background from
 * the suggestion and footer flag. Both the row and the go button send taps to onClick, which tells
 * them apart by view id.
 */
package unnamed;

import com.opera.android.autocomplete.Suggestion;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.mtt.R;

/**
 * Suggestion view for search.
 */
public class SearchSuggestionView extends SuggestionView implements View.OnClickListener {
    protected Suggestion suggestion;
    private Suggestion.SuggestionClickListener listener;

    public SearchSuggestionView(Context context) {
        super(context);
    }

    public SearchSuggestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchSuggestionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void bind(Suggestion.SuggestionClickListener listener, Suggestion suggestion, boolean hasFooter) {
        this.listener = listener;
        this.suggestion = suggestion;
        // Child views are looked up by id on every bind, so the inflated layout must contain all
        // three.
        ImageView icon = (ImageView) findViewById(R.id.suggestion_type_image);
        ImageView gotoButton = (ImageView) findViewById(R.id.suggestion_go_button);
        TextView title = (TextView) findViewById(R.id.suggestion_string);

        icon.setImageResource(getIconRes(suggestion, hasFooter));
        title.setText(suggestion.getUrl());
        gotoButton.setImageResource(getArrowIcon(hasFooter));
        gotoButton.setOnClickListener(this);
        setOnClickListener(this);
        updateBackground(hasFooter);
    }

    @Override
    public void setTitle(CharSequence prefix) {
        TextView titleReference = (TextView) findViewById(R.id.suggestion_string);
        // Passes darkTheme as true in every case. bind must have run first, because the suggestion
        // is read here.
        setTextWithHighlight(titleReference, prefix, suggestion.getUrl(), true);
    }

    @Override
    public void onClick(View view) {
        // The go button leads to onSuggestionGo and any other tap on the row to onSuggestionClick.
        // listener is used without a null check, so bind must have been given a non-null one.
        if (view.getId() == R.id.suggestion_go_button) listener.onSuggestionGo(suggestion);
        else listener.onSuggestionClick(suggestion);
    }
}
