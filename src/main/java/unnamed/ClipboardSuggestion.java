/*
 * Turns clipboard text into a suggestion whose title, URL and fill text are all that text, with
 * the fixed CLIPBOARD_BASE score.
 */
package unnamed;

import com.opera.android.autocomplete.Suggestion;

import com.opera.android.utilities.UrlUtils;

public class ClipboardSuggestion extends Suggestion {

	private final String text;

	public ClipboardSuggestion(String text) {
		super(false);
		this.text = text;
	}

	@Override
	public Suggestion.Type getType() {
		return Suggestion.Type.CLIPBOARD_SUGGESTION;
	}

	@Override
	public String getTitle() {
		return text;
	}

	@Override
	public boolean isDeletable() {
		// Web URLs cannot be deleted; any other clipboard text can.
		return !UrlUtils.isWebUrl(text);
	}

	@Override
	public String getUrl() {
		return text;
	}

	@Override
	public String getFillText() {
		return text;
	}

	@Override
	public int getScoreValue() {
		return Suggestion.ScoreThreshold.CLIPBOARD_BASE.getValue();
	}
}
