/*
 * Builds and fills the row views for autocomplete suggestions. getSuggestionViewType maps a
 * suggestion's type to a view-type number. createView inflates the layout for that number when no
 * recycled view is passed in, then binds the suggestion, and hands any type not listed here to the
 * base SuggestionView. Views built here share bind, which stores the listener and suggestion and
 * makes a tap on the row report onSuggestionClick, and setTextWithHighlight, which bolds and
 * colours the part of a title that matches the typed text.
 */
package unnamed;

import com.opera.android.autocomplete.Suggestion;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.opera.android.DrarinoAppstoreSuggestionView;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.QueryParser;
import com.tencent.mtt.R;

import java.util.List;
import java.util.Locale;

public abstract class AbstractSuggestionView extends SuggestionView
        implements View.OnClickListener {
    /**
     * Set by bind and read by onClick; null until the view is first bound.
     */
    protected Suggestion.SuggestionClickListener listener;
    protected Suggestion suggestion;

    /**
     * Create a suggestion view base on the type of suggestion.
     *
     * @param suggestion The suggestion to be shown.
     * @param view The un-used convertView.
     * @param parent The parent view group to be attached.
     * @param listener The listener to be triggered when the suggestion is clicked or the goto button is clicked.
     * @param hasFooter Whether this suggestion is in the foot of suggestions.   @return The suggestion view to be displayed directly.
     */
    public static SuggestionView createView(Suggestion suggestion, View view, ViewGroup parent,
                                            Suggestion.SuggestionClickListener listener, boolean hasFooter) {
        // A recycled view is reused without inflating anything, so the caller must only pass a
        // convertView built for the same view type, as reported by getSuggestionViewType. The cast
        // also requires it to be a SuggestionView or null.
        SuggestionView result = (SuggestionView) view;
        if (result == null) {
            // The case numbers below must match the values getSuggestionViewType returns, or a
            // suggestion gets the wrong layout.
            int type = getSuggestionViewType(suggestion);
            switch (type) {
                case 5:
                    result = (SuggestionView) LayoutInflater.from(parent.getContext()).inflate(R.layout.drarino_direct_suggestion_view, parent, false);
                    break;
                case 4:
                    result = (SuggestionView) LayoutInflater.from(parent.getContext()).inflate(R.layout.search_history_delete_view, parent, false);
                    break;
                case 6:
                    result = (SuggestionView) LayoutInflater.from(parent.getContext()).inflate(R.layout.drarino_search_suggestion_view, parent, false);
                    break;
                case 2:
                case 3:
                    // Both appstore types come from
                    // DrarinoAppstoreSuggestionView.getViewType2.
                    result = DrarinoAppstoreSuggestionView.createView(parent.getContext(), suggestion);
                    break;
                case 7:
                    result = (SuggestionView) LayoutInflater.from(parent.getContext()).inflate(R.layout.hot_words_suggestion_view, parent, false);
                    break;
                case 9:
                    result = (SuggestionView) LayoutInflater.from(parent.getContext()).inflate(R.layout.drarino_weather_suggestion_view, parent, false);
                    break;
                case 8:
                    result = (SuggestionView) LayoutInflater.from(parent.getContext()).inflate(R.layout.drarino_lottery_suggestion_view, parent, false);
                    break;
                case 10:
                    result = (SuggestionView) LayoutInflater.from(parent.getContext()).inflate(R.layout.drarino_novel_suggestion_view, parent, false);
                    break;
                case 11:
                    result = (SuggestionView) LayoutInflater.from(parent.getContext()).inflate(R.layout.drarino_famous_website_suggestion_view, parent, false);
                    break;
                case 12:
                    result = (SuggestionView) LayoutInflater.from(parent.getContext()).inflate(R.layout.clipboard_suggestion_view, parent, false);
                    break;
                default:
                    // Types with no case here are built by SuggestionView.obtainView and returned
                    // at once, so the bind call below is not made for them here.
                    return SuggestionView.obtainView(suggestion, view, parent, listener, hasFooter);
            }
        }

        // Runs for freshly inflated and recycled views alike, so a reused row is refilled with the
        // new suggestion, listener and footer flag.
        result.bind(listener, suggestion, hasFooter);
        return result;
    }


    /**
     * Get the type of view for suggestions.
     */
    public static int getSuggestionViewType(Suggestion type) {
        // Typed text, history, bookmarks, top URLs, favorites and search URLs all share view type
        // 5. The numbers returned here are the keys createView switches on.
        switch(type.getType()) {
            case DRARINO_SEARCH_HISTORY_DELETE:
                return 4;
            case TYPED:
            case HISTORY:
            case DRARINO_BOOKMARK:
            case DRARINO_TOPURL:
            case ADD_FAVORITE:
            case FAVORITE:
            case DRARINO_SEARCH_URL:
                return 5;
            case HOT_WORDS:
                return 7;
            case BOOKMARK_HISTORY_SEARCH_EMPTY:
                return 6;
            case DRARINO_APPSTORE:
                return DrarinoAppstoreSuggestionView.getViewType2(type);
            case WEATHER_SUGGESTION:
                return 9;
            case LOTTERY_SUGGESTION:
                return 8;
            case NOVEL_SUGGESTION:
                return 10;
            case FAMOUS_WEBSITE_SUGGESTION:
                return 11;
            case CLIPBOARD_SUGGESTION:
                return 12;
            default:
                return SuggestionView.getViewType(type);
        }
    }

    /**
     * Get the amount of types for suggestion views.
     */
    public static int getSuggestionTypeCount() {
        // Adds one slot for each of the eleven numbers 2 through 12 that createView handles, on
        // top of the base class types.
        return SuggestionView.getViewTypeCount() + 11;
    }

    public AbstractSuggestionView(Context context) {
        super(context);
    }

    public AbstractSuggestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbstractSuggestionView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs);
    }

    @Override
    public void bind(Suggestion.SuggestionClickListener listener, Suggestion suggestion, boolean hasFooter) {
        // onClick reads both fields, and the click listener set here is what routes row taps to
        // it. An override of bind that skips these lines leaves taps unreported.
        this.listener = listener;
        this.suggestion = suggestion;
        setOnClickListener(this);
    }

    @Override
    public void setTitle(CharSequence prefix) {}

    @Override
    public void setTextWithHighlight(TextView view, CharSequence prefix, CharSequence target, boolean darkTheme) {
        // Lower-casing with Locale.US makes the match case-insensitive in the same way on every
        // device locale. The target is lower-cased the same way before each search.
        String prefixString = prefix.toString().toLowerCase(Locale.US);
        String targetString = target.toString();
        if (suffix != null) targetString = getResources().getString(R.string.search_suggestion_format_string, targetString, suffix);

        // First, try to find prefix directly
        int start = target.toString().toLowerCase(Locale.US).indexOf(prefixString, 0);
        // When the whole typed text is not found, the query is parsed and only its first node is
        // tried. A single word is used as is, while a compound node has its words joined with
        // nothing between them, so words foo and bar become foobar.
        if (start < 0) {
            // Highlight first term.
            List<QueryParser.QueryNode> nodes = new QueryParser().getQueryNodes(prefixString);
            if (nodes.size() > 0) {
                QueryParser.QueryNode queryNode = nodes.get(0);
                if (queryNode.isLeaf()) { // Single term
                    prefixString = ((QueryParser.QueryNodeWord)queryNode).getWord();
                } else {
                    StringBuilder builder = new StringBuilder();
                    for (String s : queryNode.getWords()) builder.append(s);
                    prefixString = builder.toString();
                }
                start = target.toString().toLowerCase(Locale.US).indexOf(prefixString, 0);
            }
        }

        // Both spans cover prefixString.length() characters from start. For prefix goo and target
        // Google, start is 0, and characters 0 to 3 (Goo) are coloured and bolded.
        if (start >= 0) {
            SpannableString matchStr = new SpannableString(targetString);
            StyleSpan wordBoldSpan = new StyleSpan(Typeface.BOLD);
            int highLightColor;
            // The colour resource follows the app's night mode setting, not the darkTheme
            // argument.
            if (SettingsManager.getInstance().isNightMode()) {
                highLightColor = R.color.drarino_suggestion_highlight_color_night_mode;
            } else {
                highLightColor = R.color.drarino_suggestion_highlight_color;
            }
            ForegroundColorSpan wordColorSpan = new ForegroundColorSpan(getResources().getColor(highLightColor));
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps the colour from spreading to text inserted at either
            // edge of the match.
            matchStr.setSpan(wordColorSpan, start, start + prefixString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            matchStr.setSpan(wordBoldSpan, start, start + prefixString.length(), 0);
            view.setText(matchStr, TextView.BufferType.SPANNABLE);
        } else view.setText(targetString);
    }

    /**
     * Get the image resource for current suggestion.
     */
    protected static int getIconResource(Suggestion type, boolean hasFooter) {
        // Uses the same set of direct types that getSuggestionViewType maps to view type 5, giving
        // them one shared icon.
        switch (type.getType()) {
            case TYPED:
            case HISTORY:
            case DRARINO_BOOKMARK:
            case DRARINO_TOPURL:
            case ADD_FAVORITE:
            case FAVORITE:
            case DRARINO_SEARCH_URL:
                return R.drawable.direct_sug_icon;
            case DRARINO_APPSTORE:
                return R.drawable.drarino_download_omnibar;
            default:
                return SuggestionView.getIconRes(type, hasFooter);
        }
    }

    @Override
    public void onClick(View view) {
        // With no listener bound, a tap is ignored.
        if (listener != null) {
            listener.onSuggestionClick(suggestion);
        }
    }
}
