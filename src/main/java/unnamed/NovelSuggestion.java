/*
 * Novel suggestion exposing author, status, chapter, novel name and detail from its JSON fields.
 * Each getter returns an empty string when its key is missing.
 */
package unnamed;

import com.opera.android.autocomplete.Suggestion;

public class NovelSuggestion extends JsonSuggestionItem {

    public NovelSuggestion(String data, int priority) {
        super(data, priority);
    }

    @Override
    public Suggestion.Type getType() {
        return Suggestion.Type.NOVEL_SUGGESTION;
    }

    public String getAuthor() {
        return getJsonString("author");
    }

    public String getStatus() {
        return getJsonString("status");
    }

    public String getChapter() {
        return getJsonString("chapter");
    }

    public String getNovelName() {
        return getJsonString("novel");
    }

    public String getDetail() {
        return getJsonString("detail");
    }
}
