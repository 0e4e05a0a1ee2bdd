/*
 * Base for suggestion rows whose content comes from a SuggestionItem that subclasses supply
 * through getSuggestion, with getTextView returning the title view. The helpers fill text views
 * from that item and skip silently when a view is absent. highlightQuery colours the first
 * case-insensitive match of the query inside the title.
 */
package com.opera.android;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

import unnamed.SuggestionItem;

public abstract class EnhancedSuggestionView extends SuggestionView
    implements View.OnClickListener
{

    public EnhancedSuggestionView(Context context)
    {
        super(context);
    }

    public EnhancedSuggestionView(Context context, AttributeSet attributeset)
    {
        super(context, attributeset);
    }

    /**
     * The style argument is dropped, and the two-argument constructor is used instead.
     */
    public EnhancedSuggestionView(Context context, AttributeSet attributeset, int i)
    {
        this(context, attributeset);
    }

    protected abstract SuggestionItem getSuggestion();

    protected abstract TextView getTextView();

    protected final void refreshTitleText()
    {
        TextView textview = getTextView();
        if(textview != null)
            textview.setText(getSuggestion().getTitle());
    }

    /**
     * i is a view id looked up within this row; the item's description, not its title, is placed
     * there.
     */
    protected final void bindTextViewFromSuggestion(int i)
    {
        TextView textview = (TextView)findViewById(i);
        if(textview != null)
            textview.setText(getSuggestion().getDescription());
    }

    protected final void setTextViewText(int i, String s)
    {
        TextView textview = (TextView)findViewById(i);
        if(textview != null)
            textview.setText(s);
    }

    /**
     * getTextView must not return null here, unlike in refreshTitleText, which tolerates null.
     */
    @Override
    public final void highlightQuery(CharSequence charsequence)
    {
        String s = charsequence.toString().toLowerCase(Locale.US);
        String s1 = getSuggestion().getTitle();
        TextView textview = getTextView();
        int i = s1.toLowerCase(Locale.US).indexOf(s);
        if(i >= 0)
        {
            SpannableString spannablestring = new SpannableString(s1);
            int j = getResources().getColor(2131362231);
            // With title "Weather" and query "ath", the match starts at 2, so characters 2 to 5
            // are coloured.
            spannablestring.setSpan(new ForegroundColorSpan(j), i, i + charsequence.length(), 0);
            textview.setText(spannablestring, android.widget.TextView.BufferType.SPANNABLE);
        } else
        {
            textview.setText(s1);
        }
    }
}
