/*
 * Suggests bookmarks by URL. One lazily created instance listens to BookmarkManager and keeps a
 * map from lower-cased URL to bookmark. getSuggestions lower-cases the text the same way and looks
 * it up. It keeps up to five of the newest bookmarks with distinct URLs via getTopUnique and
 * scores them from high to low, capped by the URL maximum.
 */
package com.opera.android.autocomplete;

import com.opera.android.bookmarks.Bookmark;
import com.opera.android.bookmarks.BookmarkEntry;
import com.opera.android.bookmarks.BookmarkManager;

import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

class BookmarkUrlSuggestionProvider extends BookmarkComparator implements SuggestionProvider, BookmarkManager.Listener
{
    private final SuggestionUrlMap urlMap;
    private static BookmarkUrlSuggestionProvider instance;

    private BookmarkUrlSuggestionProvider()
    {
        this.urlMap = new SuggestionUrlMap();
    }

    public static BookmarkUrlSuggestionProvider getInstance()
    {
        if (instance == null)
        {
            instance = new BookmarkUrlSuggestionProvider();
            BookmarkManager.getInstance().addListener(instance);
        }
        return instance;
    }

    protected int getScore(int score)
    {
        // The score is the base plus the rank, never above BOOKMARK_URL_MAX.
        return Math.min(Suggestion.ScoreThreshold.BOOKMARK_URL_BASE.getValue() + score, Suggestion.ScoreThreshold.BOOKMARK_URL_MAX.getValue());
    }

    @Override
    public List<Suggestion> getSuggestions(String text)
    {
        List<Suggestion> result = new LinkedList<Suggestion>();

        if (text.length() > 0)
        {
            int i = 0;
            int max = 5;
            // Text and keys are both lower-cased with Locale.US, so matching ignores case and does
            // not change with the device locale.
            for (Iterator<Bookmark> itr = getTopUnique(this.urlMap.find(text.toLowerCase(Locale.US)), max).iterator(); itr.hasNext();)
            {
                Bookmark bookmark = itr.next();

                // The first result gets getScore(5), down to getScore(1) for the fifth.
                result.add(new BookmarkSuggestion(bookmark, getScore(max - i)));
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
        if (!bookmarkEntry.isFolder())
        {
            Bookmark bookmark = (Bookmark) bookmarkEntry;
            // Keys are lower-cased URLs, so URLs that differ only in case map to the same key.
            this.urlMap.put(bookmark.getUrl().toLowerCase(Locale.US), bookmark);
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
            // URLs are compared ignoring case, like the lower-cased keys, so a change in case
            // alone leaves the map untouched.
            if (!oldBookmark.getUrl().equalsIgnoreCase(newBookmark.getUrl()))
            {
                this.urlMap.remove(oldBookmark.getUrl().toLowerCase(Locale.US));
                this.urlMap.put(newBookmark.getUrl().toLowerCase(Locale.US), oldBookmark);
            }
        }
    }

    @Override
    public void onEntryRemoved(BookmarkEntry bookmarkEntry)
    {
        if (!bookmarkEntry.isFolder())
        {
            Bookmark bookmark = (Bookmark) bookmarkEntry;
            this.urlMap.remove(bookmark.getUrl().toLowerCase(Locale.US));
        }
    }

    protected boolean isDuplicateBookmark(Bookmark a, Bookmark b)
    {
        // Duplicates are checked on the exact, case-sensitive URL, unlike the case-insensitive map
        // keys.
        String aUuid = a.getUrl();
        String bUuid = b.getUrl();
        return aUuid.equals(bUuid);
    }

    @Override
    protected boolean isDuplicate(Object suggestionA, Object suggestionB)
    {
        return isDuplicateBookmark((Bookmark)suggestionA, (Bookmark)suggestionB);
    }

    @Override
    protected Comparator getComparator()
    {
        return new Comparator<Bookmark>()
        {
            public int compareByDate(Bookmark a, Bookmark b)
            {
                // Newer bookmarks come first. Comparing the long difference with zero avoids
                // overflow from an int cast.
                long c = a.getTime() - b.getTime();
                return c > 0 ? -1 : (c < 0 ? 1 : 0);
            }

            @Override
            public int compare(Bookmark a, Bookmark b)
            {
                return compareByDate(a, b);
            }
        };
    }
}
