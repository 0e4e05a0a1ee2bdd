/*
 * Row view for one suggestion. bind stores the listener and suggestion, fills the type image, text
 * and go button through inherited helpers, and makes this view the click handler for the row and
 * the go button. onClick then tells the listener which was pressed. onUserTextChanged
 * re-highlights the stored suggestion text, so bind must run first.
 */
package unnamed;

import com.opera.android.autocomplete.Suggestion;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.mtt.R;

/** A suggestion row with a type image, the suggestion text and a go button. */
public class SuggestionItemView extends SuggestionViewBase
        implements View.OnClickListener {
    protected Suggestion suggestion;
    private Suggestion.Listener listener;

    public SuggestionItemView(Context context) {
        super(context);
    }

    public SuggestionItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SuggestionItemView(
            Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Bind a listener and suggestion.
     */
    @Override
    public void bind(
            Suggestion.Listener listener, Suggestion suggestion,
            boolean isAutocomplete) {
        // Both fields are replaced on each bind, so a reused row reports its latest suggestion.
        this.listener = listener;
        this.suggestion = suggestion;

        ImageView typeImage =
                (ImageView) findViewById(R.id.suggestion_type_image);
        ImageView goButton =
                (ImageView) findViewById(R.id.suggestion_go_button);
        TextView suggestionText =
                (TextView) findViewById(R.id.suggestion_string);

        // The image depends on both the suggestion and whether this row is the autocomplete one.
        typeImage.setImageResource(getTypeImageResource(suggestion, isAutocomplete));
        suggestionText.setText(suggestion.getText());

        goButton.setImageResource(getGoButtonImageResource(isAutocomplete));
        goButton.setOnClickListener(this);
        // The row and the go button share this handler; onClick tells them apart by view id.
        setOnClickListener(this);

        applyAutocompleteStyle(isAutocomplete);
    }

    @Override
    public void onUserTextChanged(CharSequence userText) {
        TextView suggestionText =
                (TextView) findViewById(R.id.suggestion_string);
        setHighlightedText(suggestionText, userText, suggestion.getText(), true);
    }

    @Override
    public void onClick(View v) {
        // Any click not from the go button, including one on the row itself, counts as a plain
        // suggestion click.
        if (v.getId() == R.id.suggestion_go_button) {
            listener.onSuggestionGo(suggestion);
        } else {
            listener.onSuggestionClick(suggestion);
        }
    }
}
