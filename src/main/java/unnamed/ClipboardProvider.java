/*
 * Offers the clipboard text as one suggestion when it is non-empty and differs from the text last
 * offered. The last offered text is stored in settings under clipboard_provider_pre_string, and
 * the query is ignored.
 */
package unnamed;

import com.opera.android.autocomplete.SuggestionProvider;
import com.opera.android.autocomplete.Suggestion;

import android.text.TextUtils;

import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.ClipboardUtils;

import java.util.ArrayList;
import java.util.List;

public class ClipboardProvider implements SuggestionProvider {

	@Override
	public List<Suggestion> getSuggestions(String query) {
		List<Suggestion> suggestions = new ArrayList<Suggestion>();
		if (ClipboardUtils.hasText()) {
			String text = ClipboardUtils.getText();
			String oldText = SettingsManager.getInstance().getString("clipboard_provider_pre_string");
			if (!TextUtils.isEmpty(text) && !TextUtils.equals(oldText, text)) {
				suggestions.add(new ClipboardSuggestion(text));
				// Recording the text here means the same clipboard content is suggested only once,
				// even across later queries.
				SettingsManager.getInstance().setString("clipboard_provider_pre_string", text);
			}
		}
		return suggestions;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

}
