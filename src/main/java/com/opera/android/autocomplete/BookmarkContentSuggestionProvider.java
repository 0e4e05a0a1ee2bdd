/*
 * Suggests bookmarks by title. One lazily created instance registers with BookmarkManager, so its
 * title index follows added, changed and removed bookmarks. A search asks the index for matches,
 * keeps the newest ones with distinct URLs via getTopUnique, and scores them from highest to
 * lowest under a cap. The result count is a static setting shared by every caller of
 * getSuggestions.
 */
package com.opera.android.autocomplete;

import com.opera.android.bookmarks.Bookmark;
import com.opera.android.bookmarks.BookmarkEntry;
import com.opera.android.bookmarks.BookmarkManager;
import com.opera.android.utilities.Index;

import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class BookmarkContentSuggestionProvider extends BookmarkComparator implements SuggestionProvider, BookmarkManager.Listener
{
    private static int maxResults = 5;
    private static BookmarkContentSuggestionProvider instance;

    private final Index index;

    private BookmarkContentSuggestionProvider()
    {
        this.index = new Index();
    }

    public static void setMaxResults(int newMax)
    {
        BookmarkContentSuggestionProvider.maxResults = newMax;
    }

    /**
     * Registers as a bookmark listener only when the instance is first created.
     */
    public static BookmarkContentSuggestionProvider getInstance()
    {
        if (instance == null)
        {
            instance = new BookmarkContentSuggestionProvider();
            BookmarkManager.getInstance().addListener(instance);
        }
        return instance;
    }

    @Override
    public List<Suggestion> getSuggestions(String text)
    {
        return search(text, BookmarkContentSuggestionProvider.maxResults);
    }

    /**
     * Scores count down by rank: with max 5 the first result gets getScore(5) and the fifth
     * getScore(1). Empty text returns an empty list without querying the index.
     */
    public List<Suggestion> search(String text, int max)
    {
        List<Suggestion> result = new LinkedList<Suggestion>();

        if (text.length() > 0)
        {
            int i = 0;
            for (Iterator<Index.Match> itr = getTopUnique(this.index.find(text), max).iterator(); itr.hasNext();)
            {
                Index.Match match = itr.next();

                result.add(new BookmarkSuggestion((Bookmark) match.getItem(), getScore(max - i), true));
                ++i;

                if (i >= max)
                {
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public boolean isEnabled()
    {
        return true;
    }

    @Override
    public void onEntryAdded(BookmarkEntry bookmarkEntry)
    {
        // Folders are never indexed; bookmarks are keyed by title.
        if (!bookmarkEntry.isFolder())
        {
            this.index.add(bookmarkEntry.getTitle(), (Bookmark) bookmarkEntry);
        }
    }

    @Override
    public void onEntryChanged(BookmarkEntry oldBookmarkEntry, BookmarkEntry newBookmarkEntry)
    {
        assert (oldBookmarkEntry != null && newBookmarkEntry != null);
        if (!oldBookmarkEntry.isFolder() && !newBookmarkEntry.isFolder())
        {
            Bookmark oldBookmark = (Bookmark) oldBookmarkEntry;
            Bookmark newBookmark = (Bookmark) newBookmarkEntry;
            // Only a title change touches the index; a change to the URL alone leaves it as is.
            if (!oldBookmark.getTitle().equals(newBookmark.getTitle()))
            {
                this.index.remove(oldBookmark);
                this.index.add(newBookmark.getTitle(), oldBookmark);
            }
        }
    }

    @Override
    public void onEntryRemoved(BookmarkEntry bookmarkEntry)
    {
        if (!bookmarkEntry.isFolder())
        {
            Bookmark bookmark = (Bookmark) bookmarkEntry;
            this.index.remove(bookmark);
        }
    }

    /**
     * Two matches are duplicates when their bookmarks have exactly the same URL, case-sensitive,
     * so one page bookmarked twice appears once.
     */
    protected boolean isDuplicateMatch(Index.Match a, Index.Match b)
    {
        String aUuid = ((Bookmark) a.getItem()).getUrl();
        String bUuid = ((Bookmark) b.getItem()).getUrl();
        return aUuid.equals(bUuid);
    }

    @Override
    protected boolean isDuplicate(Object suggestionA, Object suggestionB)
    {
        return isDuplicateMatch((Index.Match)suggestionA, (Index.Match)suggestionB);
    }

    protected int getScore(int score)
    {
        // The score is the base plus the rank, clamped so it never exceeds BOOKMARK_CONTENT_MAX.
        return Math.min(Suggestion.ScoreThreshold.BOOKMARK_CONTENT_BASE.getValue() + score, Suggestion.ScoreThreshold.BOOKMARK_CONTENT_MAX.getValue());
    }

    @Override
    protected Comparator getComparator()
    {
        return new Comparator<Index.Match>()
        {
            public int compareByDate(Index.Match a, Index.Match b)
            {
                // The negated sign puts bookmarks with the larger time first. Long.signum avoids
                // casting the long difference to int.
                return -Long.signum(((Bookmark)a.getItem()).getTime() - ((Bookmark)b.getItem()).getTime());
            }

            @Override
            public int compare(Index.Match a, Index.Match b)
            {
                return compareByDate(a, b);
            }
        };
    }
}
