/*
 * Base row view for autocomplete suggestions, with static helpers that pick the icon, the layout
 * and row reuse by suggestion type. Adapters call obtainView, which inflates one of two layouts
 * when no recycled row is given and then hands the data to the subclass's bind. Subclasses use the
 * shared helpers to bold text around the typed query and to pick colors and backgrounds, each in
 * two variants chosen by searchMode.
 */
package unnamed;

import com.opera.android.autocomplete.Suggestion;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.opera.android.nightmode.NightModeFrameLayout;
import com.tencent.mtt.R;

import java.util.Locale;

public abstract class SuggestionView extends NightModeFrameLayout {

    protected static int getArrowIcon(boolean searchMode) {
        return R.drawable.arrow_omnibar;
    }

    protected static int getIconRes(Suggestion suggestion, boolean searchMode) {
        switch (suggestion.getType()) {
            case FAVORITE:
                return R.drawable.favorites_omnibar;
            case HISTORY:
                return R.drawable.history_omnibar;
            case SEARCH_SUGGESTION:
            case SEARCH_HISTORY:
                // Only search entries change icon with searchMode; the other listed types keep a
                // single icon, and any unlisted type gets the web icon.
                return searchMode ? R.drawable.search_omnibar : R.drawable.search_omnibar_in_web_page;
            case CLIPBOARD_SUGGESTION:
                return R.drawable.clipboard_omnibar;
            case TYPED:
            default:
                return R.drawable.web_omnibar;
        }
    }

    public static SuggestionView obtainView(Suggestion suggestion, View convertView, ViewGroup parent, Suggestion.SuggestionClickListener listener, boolean searchMode) {
        // A recycled row is reused without checking its layout, so this relies on the adapter
        // passing back only rows of the same getViewType.
        SuggestionView view = (SuggestionView) convertView;
        if (view == null) {
            switch (getViewType(suggestion)) {
                case 0:
                    view = (SuggestionView) LayoutInflater.from(parent.getContext()).inflate(R.layout.url_suggestion_view, parent, false);
                    break;
                case 1:
                    view = (SuggestionView) LayoutInflater.from(parent.getContext()).inflate(R.layout.drarino_search_suggestion_view, parent, false);
                    break;
            }
        }
        view.bind(listener, suggestion, searchMode);
        return view;
    }

    /**
     * Maps suggestion types onto the two layouts counted by getViewTypeCount: 0 for URL rows and 1
     * for search rows. Any other type gives -1.
     */
    public static int getViewType(Suggestion suggestion) {
        switch (suggestion.getType()) {
            case TYPED:
            case HISTORY:
            case FAVORITE:
                return 0;
            case SEARCH_SUGGESTION:
            case SEARCH_HISTORY:
                return 1;
        }
        return -1;
    }

    public static int getViewTypeCount() {
        return 2;
    }

    protected CharSequence suffix;

    protected abstract void bind(Suggestion.SuggestionClickListener suggestionClickListener, Suggestion suggestion, boolean searchMode);

    public SuggestionView(Context context) {
        super(context);
    }

    public SuggestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SuggestionView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs);
    }

    public void setSuffix(CharSequence suffix) {
        // An empty suffix is stored as null, so the highlighter skips the format string.
        this.suffix = TextUtils.isEmpty(suffix) ? null : suffix;
    }

    public abstract void setTitle(CharSequence charSequence);

    public void setTextWithHighlight(TextView text, CharSequence query, CharSequence textString) {
        setTextWithHighlight(text, query, textString, false);
    }

    public void setTextWithHighlight(TextView text, CharSequence query, CharSequence textString, boolean searchMode) {
        // Both the query and the text are lower-cased with Locale.US, so the match ignores case.
        // The match position is found in the text without the suffix.
        String queryStr = query.toString().toLowerCase(Locale.US);
        String textStr = textString.toString();
        if (this.suffix != null) {
            textStr = getResources().getString(R.string.search_suggestion_format_string, textStr, this.suffix);
        }
        int queryStart = textString.toString().toLowerCase(Locale.US).indexOf(queryStr, 0);
        if (queryStart >= 0) {
            SpannableString span = new SpannableString(textStr);
            // StyleSpan(1) is bold. In search mode everything outside the match is bolded;
            // otherwise only the match is. For query "ca" and text "Cat food", queryStart is 0, so
            // search mode bolds "t food" (2 to 8) and the other mode bolds "Ca" (0 to 2).
            if (searchMode) {
                if (queryStart > 0) {
                    span.setSpan(new StyleSpan(1), 0, queryStart, 0);
                }
                if (query.length() + queryStart < textString.length()) {
                    span.setSpan(new StyleSpan(1), query.length() + queryStart, textString.length(), 0);
                }
            } else {
                span.setSpan(new StyleSpan(1), queryStart, query.length() + queryStart, 0);
            }
            text.setText(span, TextView.BufferType.SPANNABLE);
            return;
        }
        // With no match, the text and any suffix are shown without styling.
        text.setText(textStr);
    }

    protected ColorStateList getTitleColor(boolean searchMode) {
        return getResources().getColorStateList(searchMode ? R.color.drarino_suggestion_title : R.color.drarino_suggestion_title_in_web_page);
    }

    protected ColorStateList getUrlColor(boolean searchMode) {
        return getResources().getColorStateList(searchMode ? R.color.drarino_suggestion_url : R.color.drarino_suggestion_url_in_web_page);
    }

    protected void updateBackground(boolean searchMode) {
        setBackgroundResource(searchMode ? R.drawable.suggestion_bg : R.drawable.suggestion_bg_in_web_page);
    }
}
