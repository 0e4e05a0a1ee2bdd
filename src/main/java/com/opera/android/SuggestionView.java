/*
 * Abstract base for one row in the suggestion list. getSuggestionType groups suggestion types into
 * codes 0, 1 or -1. When no view is recycled, obtainView inflates the matching layout, and it
 * calls the subclass's bind in every case. Subclasses supply bind and highlightQuery and can use
 * the shared colour, background and highlighting helpers. setSecondaryText stores text that
 * setHighlightedText appends to the title through a format string.
 */
package com.opera.android;

import android.annotation.SuppressLint;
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

import java.util.Locale;

import com.opera.android.autocomplete.Suggestion;

public abstract class SuggestionView extends NightModeFrameLayout {

	protected CharSequence secondaryText;

	public SuggestionView(Context context) {
		super(context);
	}

	public SuggestionView(Context context, AttributeSet attrs, int defStyle) {
		// The style argument is dropped, and the two-argument constructor is used instead.
		this(context, attrs);
	}

	public SuggestionView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Any type not listed gives -1, and obtainView has no layout for that code.
	 */
	public static int getSuggestionType(Suggestion suggestion) {
		int type = -1;
		Suggestion.Type suggestiontype = suggestion.getType();

		switch (suggestiontype) {
		case TYPED:
		case HISTORY:
		case FAVORITE:
			type = 0;
			break;

		case SEARCH_SUGGESTION:
		case SEARCH_HISTORY:
			type = 1;
			break;

		default:
			type = -1;
			break;
		}

		return type;
	}

	/**
	 * Only the search types change icon with nightMode; every unlisted type gets the same default
	 * icon.
	 */
	protected static int getIconResourceId(Suggestion suggestion,
			boolean nightMode) {
		int res = -1;
		Suggestion.Type suggestiontype = suggestion.getType();

		switch (suggestiontype) {
		case HISTORY:
			res = 2130837852;
			break;

		case FAVORITE:
			res = 2130837751;
			break;

		case SEARCH_SUGGESTION:
		case SEARCH_HISTORY:
			res = nightMode ? 2130838129 : 2130838130;
			break;

		case CLIPBOARD_SUGGESTION:
			res = 2130837646;
			break;

		default:
			res = 2130838466;
			break;
		}

		return res;
	}

	public static SuggestionView obtainView(Suggestion suggestion, View view,
			ViewGroup viewgroup, Suggestion.SuggestionClickListener suggestionlistener,
			boolean flag) {
		// A recycled view is cast and rebound as it is, so it must have been built for the same
		// type code.
		SuggestionView suggestionView = (SuggestionView) view;
		if (suggestionView == null) {
			switch (getSuggestionType(suggestion)) {
			case 0:
				suggestionView = (SuggestionView) LayoutInflater.from(
						viewgroup.getContext()).inflate(
						2130903352, viewgroup,
						false);
				break;

			case 1:
				suggestionView = (SuggestionView) LayoutInflater.from(
						viewgroup.getContext()).inflate(
						2130903263, viewgroup, false);
				break;

			default:
				break;
			}
		}

		// bind runs on new and recycled views alike, so a reused row shows the given suggestion.
		suggestionView.bind(suggestionlistener, suggestion, flag);
		return suggestionView;
	}

	protected abstract void bind(final Suggestion.SuggestionClickListener listener,
			final Suggestion suggestion, final boolean nightMode);

	public abstract void highlightQuery(CharSequence query);

	protected final ColorStateList getTextColor(boolean nightMode) {
		return getResources().getColorStateList(
				nightMode ? 2131362286 : 2131362287);
	}

	public final void setSecondaryText(CharSequence charsequence) {
		// Empty or null text is stored as null, so setHighlightedText adds no secondary part.
		secondaryText = TextUtils.isEmpty(charsequence) ? null : charsequence;
	}

	protected final ColorStateList getSecondaryTextColor(boolean nightMode) {
		return getResources().getColorStateList(
				nightMode ? 2131362288
						: 2131362289);
	}

	protected final void setBackgroundForTheme(boolean nightMode) {
		setBackgroundResource(nightMode ? 2130838213
				: 2130838214);
	}

	/**
	 * Defaults to bolding the matched part rather than the rest of the title.
	 */
	public void setHighlightedText(TextView textview,
			CharSequence charsequence, CharSequence charsequence1) {
		setHighlightedText(textview, charsequence, charsequence1, false);
	}

	@SuppressLint("DefaultLocale")
	public void setHighlightedText(TextView textview,
			CharSequence charsequence, CharSequence charsequence1,
			boolean boldUnmatched) {
		String query = charsequence.toString().toLowerCase(Locale.US);
		String text = charsequence1.toString();
		if (secondaryText != null)
			text = getResources().getString(2131427373,
					new Object[] { text, secondaryText });
		// Searches only the lower-cased title, and styles only the first occurrence.
		int i = charsequence1.toString().toLowerCase(Locale.US).indexOf(query, 0);
		if (i >= 0) {
			SpannableString spannableString = new SpannableString(text);
			// With title "facebook" and query "face", i is 0. A true boldUnmatched bolds 4 to 8 ("book");
			// false bolds 0 to 4 ("face").
			if (boldUnmatched) {
				if (i > 0)
					spannableString.setSpan(new StyleSpan(1), 0, i, 0);
				// The bounds come from the title, so with "facebook" and query "book" (i is 4)
				// only 0 to 4 is bolded and nothing follows.
				if (i + charsequence.length() < charsequence1.length())
					spannableString.setSpan(new StyleSpan(1), i
							+ charsequence.length(), charsequence1.length(), 0);
			} else {
				spannableString.setSpan(new StyleSpan(1), i,
						i + charsequence.length(), 0);
			}
			textview.setText(spannableString, TextView.BufferType.SPANNABLE);
		} else {
			// With no match, the text is shown plain, including any secondary part.
			textview.setText(text);
		}
	}

}
