/*
 * Wraps a BookmarkItem as a non-deletable suggestion. Its title and URL are read from the bookmark
 * on every call, and its score can be changed after creation.
 */
package unnamed;

import com.opera.android.autocomplete.Suggestion;

public class BookmarkSuggestion extends Suggestion {

    private final BookmarkItem bookmark;
    private int score;

    public BookmarkSuggestion(BookmarkItem bookmark, int score, boolean prefillFlag) {
        super(prefillFlag);
        this.bookmark = bookmark;
        this.score = score;
    }

    @Override
    public Suggestion.Type getType() {
        return Suggestion.Type.DRARINO_BOOKMARK;
    }

    @Override
    public String getTitle() {
        return this.bookmark.getTitle();
    }

    @Override
    public boolean isDeletable() {
        return false;
    }

    @Override
    public String getUrl() {
        // Returns the bookmark's URL as the suggestion URL.
        return this.bookmark.getUrl();
    }

    @Override
    public int getScoreValue() {
        return this.score;
    }

    /**
     * Lets callers rescore the suggestion after construction; the wrapped bookmark stays fixed.
     */
    public void setScore(int score) {
        this.score = score;
    }
}
