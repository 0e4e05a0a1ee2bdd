/*
 * Shows a direct suggestion as a row with a type icon, title, link line and go arrow. bind fills
 * and colours these views. setTitle bolds and colours the user's query in the title, using the
 * inherited tag-based highlighter, and in the link line, using highlightUrl. highlightUrl finds
 * the query in the URL just after its stripped prefix, or just after a dot. onClick sends
 * go-button taps to onSuggestionGo and all other taps to onSuggestionClick.
 */
package com.opera.android;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.UrlUtils;

import java.util.Locale;

import unnamed.AbstractSuggestionView;
import com.opera.android.autocomplete.Suggestion;

public class DrarinoDirectSuggestionView extends AbstractSuggestionView
{
	public DrarinoDirectSuggestionView(Context context)
	{
		super(context);
	}

	public DrarinoDirectSuggestionView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public DrarinoDirectSuggestionView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

    @Override
    public void bind(Suggestion.SuggestionClickListener clickListener, Suggestion sug, boolean nightMode)
    {
        super.bind(clickListener, sug, nightMode);

        ImageView typeImage = (ImageView) findViewById(R.id.drarino_suggestion_type_image);
        typeImage.setImageResource(getIconResource(sug, nightMode));
        TextView title = (TextView) findViewById(R.id.drarino_suggestion_title);
        TextView linkText = (TextView) findViewById(R.id.drarino_suggestion_string);

        title.setText(sug.getTitle());
        linkText.setText(sug.getFillText());

        title.setTextColor(getTitleColor(nightMode));
        linkText.setTextColor(getUrlColor(nightMode));

        updateBackground(nightMode);

        ImageView goButton = (ImageView) findViewById(R.id.suggestion_go_button);
        goButton.setImageResource(getArrowIcon(nightMode));

        // Only the go button is wired here; it is told apart from other clicks by its id in
        // onClick.
        goButton.setOnClickListener(this);
    }

	@Override
	public void setTitle(CharSequence userQuery)
	{
		String title = suggestion.getTitle();
		String urlLink = suggestion.getFillText();
        // An empty title or link leaves that line with the text set in bind.
        if (!TextUtils.isEmpty(title)) {
            TextView titleView = (TextView) findViewById(R.id.drarino_suggestion_title);
            setTextWithHighlight(titleView, userQuery, title);
        }
        if (!TextUtils.isEmpty(urlLink)) {
            TextView urlInputText = (TextView) findViewById(R.id.drarino_suggestion_string);
            highlightUrl(urlInputText, userQuery, urlLink);
        }
	}

	public void highlightUrl(TextView view, CharSequence userQuery, CharSequence url)
	{
		String userQueryLower = userQuery.toString().toLowerCase(Locale.US);
		userQueryLower = UrlUtils.stripPrefix(userQueryLower, UrlUtils.stripPrefixes);

		if (TextUtils.isEmpty(userQueryLower)) {
			return;
		}

		String urlString = url.toString();
		String strippedUrl = UrlUtils.stripPrefix(urlString, UrlUtils.stripPrefixes);
		// urlPrefixLength is the number of characters the prefix strip removed from the URL, and
		// the query search begins at that index.
		int urlPrefixLength = urlString.length() - strippedUrl.length();

		// When the inherited suffix is set, the displayed string is the formatted URL plus suffix.
		// Span positions are still computed on the unformatted lowercase URL.
		if (suffix != null) {
			urlString = getResources().getString(R.string.search_suggestion_format_string, urlString, suffix);
		}

		String urlInLowercase = url.toString().toLowerCase(Locale.US);

		// i.e. http://my.com/ is the previous input,  http://www.\ is the text changed
		// --> www. 为无意义关键字，当找到不到无意义关键字相同位置的，则查找下一个url
		// --> 如果点后面的字符串与输入数列匹配，输入示例： my.c\ , url_title: my.c, http://my.com/
		int startPos = urlInLowercase.indexOf(userQueryLower, urlPrefixLength);
		if (startPos != urlPrefixLength) {
			startPos = urlInLowercase.indexOf("." + userQueryLower, urlPrefixLength);
            if (startPos == -1) {
                return;
            } else {
                startPos += 1;
            }
		}

		if (startPos >= 0) {
			SpannableString str = new SpannableString(urlString);
			StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);

			int color = R.color.drarino_suggestion_highlight_color;
			if (SettingsManager.getInstance().isNightMode()) {
				color = R.color.drarino_suggestion_highlight_color_night_mode;
			}
			ForegroundColorSpan fcSpan = new ForegroundColorSpan(getResources().getColor(color));

			// The highlighted range is exactly the query's length, starting at the match.
			str.setSpan(fcSpan, startPos, startPos + userQueryLower.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			str.setSpan(styleSpan, startPos, startPos + userQueryLower.length(), 0);
			view.setText(str, TextView.BufferType.SPANNABLE);
		} else {
			view.setText(urlString);
		}
	}

    @Override
    public void onClick(View v)
    {
        // With no listener set, clicks are ignored.
        if (listener != null) {
            if (v.getId() == R.id.suggestion_go_button) {
                listener.onSuggestionGo(suggestion);
            } else {
                listener.onSuggestionClick(suggestion);
            }
        }
    }
}
