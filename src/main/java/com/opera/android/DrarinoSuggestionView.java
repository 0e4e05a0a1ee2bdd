/*
 * Builds and binds rows in the suggestion list for a wider set of suggestion types. getViewType
 * maps each suggestion to a code. When no recycled view is passed, obtainDrarinoView turns that
 * code into a new view, either a constructed app-store row or an inflated layout, and then binds
 * the listener, suggestion and flag to it. Codes this class does not own are handed whole to
 * SuggestionView.obtainView. A bound row sends clicks on itself to the stored listener, and
 * setHighlightedText colours and bolds the part of the title that matches the typed query.
 */
package com.opera.android;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.QueryParser;

import java.util.List;
import java.util.Locale;

import unnamed.AppStoreSuggestion;
import com.opera.android.autocomplete.Suggestion;
import unnamed.AbstractSuggestionView;
import unnamed.AppstoreDownloadSuggestionView;

public abstract class DrarinoSuggestionView extends SuggestionView
    implements android.view.View.OnClickListener
{

    public DrarinoSuggestionView(Context context)
    {
        super(context);
    }

    public DrarinoSuggestionView(Context context, AttributeSet attributeset)
    {
        super(context, attributeset);
    }

    /**
     * The style argument is dropped here: this delegates to the two-argument constructor, so i
     * never reaches the superclass.
     */
    public DrarinoSuggestionView(Context context, AttributeSet attributeset, int i)
    {
        this(context, attributeset);
    }

    /**
     * Maps a suggestion to a view-type code. Codes 2 to 12 belong to this class. Other types fall
     * back to the base codes 0, 1 or -1, and obtainDrarinoView hands those codes to
     * SuggestionView.obtainView.
     */
    /**
     * The codes getViewType gives run from 0 to 12.
     */
    public static int getViewTypeCount()
    {
        // Kept at one more than the largest code, 12, so that codes 0 to 12 all fit; adding a code
        // in getViewType needs this raised as well.
        return 13;
    }

    /**
     * obtainDrarinoView recomputes this code to pick a layout for a fresh view, so changing a
     * mapping here also changes which layout that type gets, and every code needs a matching case
     * there.
     */
    public static int getViewType(Suggestion suggestion)
    {
        int i = -1;
        Suggestion.Type suggestiontype = suggestion.getType();
        
        switch (suggestiontype) {
        case DRARINO_APPSTORE:
        	// obtainDrarinoView casts to AppStoreSuggestion for codes 2 and 3, so a mismatched
        	// object fails here first.
        	if (!(suggestion instanceof AppStoreSuggestion))
                throw new RuntimeException("Got wrong suggestion type for AppstoreSuggestionView");
            // Only the two READ channels get code 3. Every other channel gets 2, including ones
            // obtainDrarinoView later rejects.
            switch (((AppStoreSuggestion)suggestion).getSource()) {
            case READ:
            case READ_ON_SEARCHVIEW:
            	i = 3;
            	break;
            default:
            	i = 2;
            	break;
            }
        	break;
        // These URL-like types share the layout for code 5. TYPED, HISTORY and FAVORITE are taken
        // here before the base mapping could see them, so a HISTORY suggestion yields 5 even
        // though the base would give it 0.
        case TYPED:
        case HISTORY:
        case DRARINO_TOPURL:
        case DRARINO_SEARCH_URL:
        case FAVORITE:
        case DRARINO_BOOKMARK:
        case ADD_FAVORITE:
        	i = 5;
        	break;
        case DRARINO_SEARCH_HISTORY_DELETE:
        	i = 4;
        	break;
        case BOOKMARK_HISTORY_SEARCH_EMPTY:
        	i = 6;
        	break;
        case HOT_WORDS:
        	i = 7;
        	break;
        case WEATHER_SUGGESTION:
        	i = 9;
        	break;
        case LOTTERY_SUGGESTION:
        	i = 8;
        	break;
        case FAMOUS_WEBSITE_SUGGESTION:
        	i = 11;
        	break;
        case NOVEL_SUGGESTION:
        	i = 10;
        	break;
        case CLIPBOARD_SUGGESTION:
        	i = 12;
        	break;
        // Any other type, such as SEARCH_SUGGESTION (1 in the base), falls to the base mapping,
        // which gives -1 for types it does not list either.
        default:
        	i = SuggestionView.getSuggestionType(suggestion);
        	break;
        }

        return i;
    }

    /**
     * App-store suggestions get one icon, and the URL-like types that getViewType maps to 5 share
     * another; nightMode only matters on the fallback path.
     */
    protected static int getDrarinoIconResourceId(Suggestion suggestion, boolean nightMode)
    {
    	int iconId = -1;
    	Suggestion.Type type = suggestion.getType();
    	switch (type) {
    	case DRARINO_APPSTORE:
    		iconId = 2130838052;
    		break;
    	case TYPED:
    	case HISTORY:
    	case DRARINO_TOPURL:
    	case DRARINO_SEARCH_URL:
    	case FAVORITE:
    	case DRARINO_BOOKMARK:
    	case ADD_FAVORITE:
    		iconId = 2130837700;
    		break;
    	default:
    		iconId = SuggestionView.getIconResourceId(suggestion, nightMode);
    		break;
    	}
        return iconId;
    }

    /**
     * A non-null view is reused as it is, without checking its type, so callers must pass back
     * only a view built for the same code; flag goes to bind unchanged.
     */
    public static View obtainDrarinoView(Suggestion suggestion, View view, ViewGroup viewgroup, Suggestion.SuggestionClickListener suggestionlistener, boolean flag)
    {
        View suggestionview = view;
        if(suggestionview == null)
        {
            // The code is needed only to build a new view; a recycled view skips straight to
            // binding.
            int i = getViewType(suggestion);
            
        	switch (i) {
        	case 2:
        	case 3:
        	{
                    Context context = viewgroup.getContext();
                    AppStoreSuggestion appstoresuggestion = (AppStoreSuggestion)suggestion;
                    // The source is checked again because getViewType sends every non-READ channel
                    // to code 2; only the two APP channels are accepted here, and any other
                    // channel throws.
                    switch (appstoresuggestion.getSource()) {
                    case READ:
                    case READ_ON_SEARCHVIEW:
                    	suggestionview = new DrarinoAppstoreSuggestionView(context);
                    	break;
                    case APP:
                    case APP_ON_SEARCHVIEW:
                	suggestionview = new AppstoreDownloadSuggestionView(context);
                	break;
                    default:
                        throw new RuntimeException("Got invalid ChannelType for app store");
                    }
                    break;
                }

        	case 4:
                    // Each inflated layout is cast to SuggestionView, so the root of every layout
                    // used here must be a SuggestionView, or the cast throws ClassCastException.
                    suggestionview = (SuggestionView)LayoutInflater.from(viewgroup.getContext()).inflate(2130903300, viewgroup, false);
                    break;

            case 5:
                    suggestionview = (SuggestionView)LayoutInflater.from(viewgroup.getContext()).inflate(2130903253, viewgroup, false);
                    break;

        	case 6:
                    suggestionview = (SuggestionView)LayoutInflater.from(viewgroup.getContext()).inflate(2130903263, viewgroup, false);
                    break;

        	case 7:
                    suggestionview = (SuggestionView)LayoutInflater.from(viewgroup.getContext()).inflate(2130903153, viewgroup, false);
                    break;

            case 8:
                    suggestionview = (SuggestionView)LayoutInflater.from(viewgroup.getContext()).inflate(2130903260, viewgroup, false);
                    break;

            case 9:
                    suggestionview = (SuggestionView)LayoutInflater.from(viewgroup.getContext()).inflate(2130903272, viewgroup, false);
                    break;

        	case 10:
                    suggestionview = (SuggestionView)LayoutInflater.from(viewgroup.getContext()).inflate(2130903261, viewgroup, false);
                    break;
           
            case 11:
                    suggestionview = (SuggestionView)LayoutInflater.from(viewgroup.getContext()).inflate(2130903254, viewgroup, false);
                    break;

        	case 12:
                    suggestionview = (SuggestionView)LayoutInflater.from(viewgroup.getContext()).inflate(2130903113, viewgroup, false);
                    break;

        	// Codes 0, 1 and -1 are built and bound entirely by the base class, so the binding
        	// below is skipped for them.
        	default:
        		return SuggestionView.obtainView(suggestion, view, viewgroup, suggestionlistener, flag);
        	}
        }
        // A view that is an AbstractSuggestionView is bound through that type; any other view is
        // cast to SuggestionView, so a view of neither type throws here.
        if (suggestionview instanceof AbstractSuggestionView)
            ((AbstractSuggestionView)suggestionview).bind(suggestionlistener, suggestion, flag);
        else
            ((SuggestionView)suggestionview).bind(suggestionlistener, suggestion, flag);
        return suggestionview;
    }

    /**
     * Only stores the listener and suggestion and makes the whole row clickable. No text or icon
     * is set here, and flag is not read.
     */
    @Override
    public void bind(Suggestion.SuggestionClickListener suggestionlistener, Suggestion suggestion, boolean flag)
    {
        listener = suggestionlistener;
        this.suggestion = suggestion;
        setOnClickListener(this);
    }

    /**
     * Does nothing in this class; matching text is styled only through setHighlightedText.
     */
    @Override
    public void highlightQuery(CharSequence charsequence)
    {
    }

    /**
     * flag is not read here, unlike the base version, where it chooses whether the match or the
     * rest of the title is bolded.
     */
    @Override
    public final void setHighlightedText(TextView textview, CharSequence charsequence, CharSequence charsequence1, boolean flag)
    {
        String query = charsequence.toString().toLowerCase(Locale.US);
        String text = charsequence1.toString();
        if(secondaryText != null)
            text = getResources().getString(2131427373, new Object[] {
                text, secondaryText
            });
        // Matching is case-insensitive, because both the title and the query are lower-cased with
        // Locale.US.
        int i = charsequence1.toString().toLowerCase(Locale.US).indexOf(query, 0);
        // With no direct match, the query is parsed and only its first node is tried. If that node
        // is a group of words, they are joined with no separator, so words "new" and "york" are
        // searched as "newyork".
        if(i < 0)
        {
            QueryParser queryparser = new QueryParser();
            List<QueryParser.QueryNode> list = queryparser.getQueryNodes(query);
            if(list.size() > 0)
            {
                QueryParser.QueryNode querynode = list.get(0);
                String nodeText;
                if(querynode.isLeaf())
                {
                    nodeText = ((QueryParser.QueryNodeWord)querynode).getWord();
                } else
                {
                    StringBuilder stringbuilder = new StringBuilder();
                    for(String word : querynode.getWords())
                        stringbuilder.append(word);

                    nodeText = stringbuilder.toString();
                }
                // query is replaced so the span length below matches the text that was actually found.
                query = nodeText;
                i = charsequence1.toString().toLowerCase(Locale.US).indexOf(query, 0);
            }
        }
        if(i >= 0)
        {
            SpannableString spannablestring = new SpannableString(text);
            StyleSpan stylespan = new StyleSpan(1);
            // Night mode is read from settings here rather than passed in, so the colour follows
            // the setting at the time the text is set.
            boolean nightMode = SettingsManager.getInstance().getBoolean("night_mode");
            int colorId = 2131361847;
            if(nightMode)
                colorId = 2131361848;
            int color = getResources().getColor(colorId);
            // Colour and bold cover the same range, from i to i plus the length of the query,
            // which may have been replaced above.
            spannablestring.setSpan(new ForegroundColorSpan(color), i, i + query.length(), 33);
            spannablestring.setSpan(stylespan, i, i + query.length(), 0);
            textview.setText(spannablestring, android.widget.TextView.BufferType.SPANNABLE);
        } else
        {
            textview.setText(text);
        }
    }

    /**
     * Clicks are ignored until bind has stored a listener.
     */
    @Override
    public void onClick(View view)
    {
        if(listener != null)
            listener.onSuggestionClick(suggestion);
    }

    /**
     * Set by bind; null before the first bind.
     */
    protected Suggestion.SuggestionClickListener listener;
    public Suggestion suggestion;
}
