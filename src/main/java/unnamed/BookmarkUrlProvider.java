/*
 * Matches the query against bookmark URLs through a PrefixIndex held in one static
 * BookmarkUrlIndexer. The first instance builds that indexer and registers it with
 * BookmarkManager2 for add, remove, move and load callbacks. Keys and queries are both lowercased
 * with Locale.US, so matching ignores case. Matches are sorted newest first and mapped to
 * BookmarkSuggestion objects whose score falls with list position.
 */
package unnamed;

import com.opera.android.autocomplete.Suggestion;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Suggests bookmarks whose URL starts with the query, at most 5 by default.
 */
class BookmarkUrlProvider extends SortedSuggestionProvider<BookmarkItem> {

	static class BookmarkUrlIndexer implements BookmarkManager2.BookmarkListener {

		final PrefixIndex<BookmarkItem> index = new PrefixIndex<BookmarkItem>();

		BookmarkUrlIndexer() {
			rebuildIndex();
		}

		@Override
		public void onItemAdded(BookmarkEntry entry) {
			if (entry.isFolder()) {
				return;
			}
			BookmarkItem item = (BookmarkItem) entry;
			// Keys are lowercased URLs, so remove and move must lowercase the same way or the key
			// will not be found.
			index.put(item.getUrl().toLowerCase(Locale.US), item);
		}

		@Override
		public void onItemRemoved(BookmarkEntry entry) {
			if (entry.isFolder()) {
				return;
			}
			BookmarkItem item = (BookmarkItem) entry;
			index.remove(item.getUrl().toLowerCase(Locale.US));
		}

		@Override
		public void onItemMoved(BookmarkEntry oldEntry, BookmarkEntry newEntry) {
			if (oldEntry.isFolder() || newEntry.isFolder()) {
				return;
			}
			BookmarkItem oldItem = (BookmarkItem) oldEntry;
			BookmarkItem newItem = (BookmarkItem) newEntry;
			// A URL that changes only in case keeps its old key, because keys are already
			// lowercased.
			if (!oldItem.getUrl().equalsIgnoreCase(newItem.getUrl())) {
				index.remove(oldItem.getUrl().toLowerCase(Locale.US));
				index.put(newItem.getUrl().toLowerCase(Locale.US), oldItem);
			}
		}

		@Override
		public void onLoaded() {
			// Rebuilds from scratch on load, dropping earlier incremental updates.
			rebuildIndex();
		}

		/**
		 * Indexes root items plus the bookmarks of each non-empty top-level
		 * folder.
		 */
		private void rebuildIndex() {
			index.clear();
			BookmarkFolder root = BookmarkManager2.getInstance().getRootFolder();
			for (BookmarkEntry entry : root.getChildren()) {
				if (entry.isFolder()) {
					BookmarkFolder folder = (BookmarkFolder) entry;
					if (folder.getChildCount() <= 0) {
						continue;
					}
					List<BookmarkItem> items = folder.getBookmarks();
					for (BookmarkItem item : items) {
						index.put(item.getUrl().toLowerCase(Locale.US), item);
					}
				} else {
					BookmarkItem item = (BookmarkItem) entry;
					index.put(item.getUrl().toLowerCase(Locale.US), item);
				}
			}
		}
	}

	private static BookmarkUrlIndexer urlIndex;

	public BookmarkUrlProvider() {
		setMaxResults(5);
		// Only the first instance creates and registers the shared indexer; later instances reuse
		// it.
		if (urlIndex == null) {
			urlIndex = new BookmarkUrlIndexer();
			BookmarkManager2.getInstance().addListener(urlIndex);
		}
	}

	protected int getScore(int relevance) {
		int score = Suggestion.ScoreThreshold.BOOKMARK_URL_BASE.getValue() + relevance;
		return Math.min(score, Suggestion.ScoreThreshold.BOOKMARK_URL_MAX.getValue());
	}

	@Override
	protected List<BookmarkItem> findMatches(String query) {
		return urlIndex.index.search(query.toLowerCase(Locale.US));
	}

	@Override
	protected Suggestion toSuggestion(BookmarkItem entry, int relevance) {
		// With maxResults 5, relevance 0 to 4 gives BOOKMARK_URL_BASE plus 5 down to 1, capped at
		// BOOKMARK_URL_MAX.
		int score = getScore(getMaxResults() - relevance);
		return new BookmarkSuggestion(entry, score, true);
	}

	@Override
	protected Comparator<BookmarkItem> createComparator() {
		return new Comparator<BookmarkItem>() {

			@Override
			public int compare(BookmarkItem o1, BookmarkItem o2) {
				// The same URL compares as equal, so the TreeSet keeps one bookmark per exact URL.
				// Different URLs sort with the newest time first, then by URL.
				if (o1 != o2) {
					int diff = o1.getUrl().compareTo(o2.getUrl());
					if (diff != 0) {
						long time = o1.getTime() - o2.getTime();
						return time != 0 ? -Long.signum(time) : diff;
					}
				}
				return 0;
			}
		};
	}
}
