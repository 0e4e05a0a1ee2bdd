/*
 * Keyword suggestion reported with the famous-website type, whose title comes from the "kw" field
 * instead of "title".
 */
package unnamed;

import com.opera.android.autocomplete.Suggestion;

public class KeywordSuggestion extends JsonSuggestionItem {

    public KeywordSuggestion(String data, int priority) {
        super(data, priority);
    }

    @Override
    public Suggestion.Type getType() {
        return Suggestion.Type.FAMOUS_WEBSITE_SUGGESTION;
    }

    @Override
    public String getTitle() {
        return getJsonString("kw");
    }
}
