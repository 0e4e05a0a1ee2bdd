/*
 * Wraps a bookmark as a suggestion. Title and URL are read from the bookmark on each call. The
 * score is set by the provider and can be replaced with setScore. It reports the bookmark
 * suggestion type and is never deletable.
 */
package com.opera.android.autocomplete;

import com.opera.android.bookmarks.Bookmark;

public class BookmarkSuggestion extends Suggestion
{
    private final Bookmark bookmark;
    private int score;

    /**
     * Passes false for the non-predictive flag; the URL provider uses this form, while the content
     * provider passes true.
     */
    public BookmarkSuggestion(Bookmark bookmark, int score)
    {
        this(bookmark, score, false);
    }

    public BookmarkSuggestion(Bookmark bookmark, int score, boolean isNonPredictive)
    {
        super(isNonPredictive);
        this.bookmark = bookmark;
        this.score = score;
    }

    @Override
    public Suggestion.Type getType()
    {
        return Suggestion.Type.DRARINO_BOOKMARK;
    }

    public void setScore(int score)
    {
        this.score = score;
    }

    @Override
    public String getTitle()
    {
        return bookmark.getTitle();
    }

    @Override
    public String getUrl()
    {
        return bookmark.getUrl();
    }

    @Override
    public boolean isDeletable()
    {
        return false;
    }

    @Override
    public int getScore()
    {
        return score;
    }
}
