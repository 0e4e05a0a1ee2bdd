/*
 * Base for suggestion rows that show a JsonSuggestionItem and color the part of its title that
 * matches the typed query. Subclasses supply the item and the title view. setTitle receives the
 * query, finds it in the item's title without regard to case and applies a highlight span. The
 * bind helpers fill views by resource id and skip any view that is missing.
 */
package unnamed;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.tencent.mtt.R;

import java.util.Locale;

/**
 * The base view for enhanced suggestions
 *
 */
public abstract class HighlightableSuggestionView extends SuggestionView implements
        View.OnClickListener {

    public HighlightableSuggestionView(Context context) {
        super(context);
    }

    public HighlightableSuggestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * defStyle is not passed on; this constructor delegates to the two-argument one.
     */
    public HighlightableSuggestionView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Both strings are lowercased with Locale.US, so matching ignores case; for example, query
        // "New" in title "Good news" starts at 5, and the span covers 5 to 8.
        String query = title.toString().toLowerCase(Locale.US);
        String itemTitle = getItem().getTitle();
        TextView titleView = getTitleView();
        String lowercaseTitle = itemTitle.toLowerCase(Locale.US);

        int queryStart = lowercaseTitle.indexOf(query);

        // Without a match, the plain item title is shown rather than the query.
        if (queryStart >= 0) {
            SpannableString s = new SpannableString(itemTitle);
            int color = getResources().getColor(R.color.enhanced_suggestion_highlight);
            s.setSpan(new ForegroundColorSpan(color), queryStart, queryStart + title.length(), 0);
            titleView.setText(s, TextView.BufferType.SPANNABLE);
        } else {
            titleView.setText(itemTitle);
        }
    }

    protected void setTextAt(int resId, String text) {
        TextView textView = (TextView) findViewById(resId);
        if (textView != null) textView.setText(text);
    }

    protected abstract JsonSuggestionItem getItem();

    protected abstract TextView getTitleView();

    protected void bindTitle() {
        TextView view=getTitleView();
        if (view == null) return;
        view.setText(getItem().getTitle());
    }

    protected void bindDescription(int resId) {
        TextView view = (TextView) findViewById(resId);
        if (view != null) {
            // The description view shows the item's getFrom() value.
            view.setText(getItem().getFrom());
        }
    }
}
