/*
 * Suggests up to five bookmarks whose titles match the query. The title index lives in one static
 * BookmarkIndexer shared by every instance. The first constructor builds that index from the
 * bookmark tree and registers it with BookmarkManager2, whose add, remove, move and load callbacks
 * then keep it current. Queries go through Index.search, matches are sorted by the comparator, and
 * earlier positions get higher scores.
 */
package unnamed;

import com.opera.android.autocomplete.Suggestion;

import com.opera.android.utilities.Index;

import java.util.Comparator;
import java.util.List;

public class BookmarkContentProvider extends SortedSuggestionProvider<Index.Match<BookmarkItem>> {

	/**
	 * Folders are never indexed; only BookmarkItem entries go into the title index.
	 */
	static class BookmarkIndexer implements BookmarkManager2.BookmarkListener {
		
		final Index<BookmarkItem> index = new Index<BookmarkItem>();
		
		BookmarkIndexer() {
			rebuildIndex();
		}
		
		@Override
		public void onItemAdded(BookmarkEntry entry) {
			if (entry.isFolder()) {
				return;
			}
			index.add(entry.getTitle(), (BookmarkItem) entry);
		}

		@Override
		public void onItemRemoved(BookmarkEntry entry) {
			if (entry.isFolder()) {
				return;
			}
			index.remove((BookmarkItem) entry);
		}

		@Override
		public void onItemMoved(BookmarkEntry oldEntry, BookmarkEntry newEntry) {
			if (oldEntry.isFolder() || newEntry.isFolder()) {
				return;
			}
			BookmarkItem oldItem = (BookmarkItem) oldEntry;
			BookmarkItem newItem = (BookmarkItem) newEntry;
			// Re-indexes only when the title changed, so moves that keep the title leave the index
			// as it is.
			if (!oldItem.getTitle().equals(newItem.getTitle())) {
				index.remove(oldItem);
				index.add(newItem.getTitle(), oldItem);
			}
		}

		@Override
		public void onLoaded() {
			// A load replaces the whole index, discarding any incremental changes made before it.
			rebuildIndex();
		}
		
		/**
		 * Indexes root items plus the items returned by getBookmarks() for each non-empty top-level
		 * folder.
		 */
		private void rebuildIndex() {
			index.clear();
			BookmarkFolder root = BookmarkManager2.getInstance().getRootFolder();
			for (BookmarkEntry entry: root.getChildren()) {
				if (entry.isFolder()) {
					BookmarkFolder folder = (BookmarkFolder) entry;
					if (folder.getChildCount() <= 0) {
						continue;
					}
					List<BookmarkItem> items = folder.getBookmarks();
					for (BookmarkItem item: items) {
						index.add(item.getTitle(), item);
					}
				} else {
					index.add(entry.getTitle(), (BookmarkItem) entry);
				}
			}
		}
	}
	
	private static BookmarkIndexer bookmarkIndex;

	public BookmarkContentProvider() {
		setMaxResults(5);
		// Only the first instance creates and registers the indexer. Later instances reuse it, so
		// maxResults is per instance but the index is shared.
		if (bookmarkIndex == null) {
			bookmarkIndex = new BookmarkIndexer();
			BookmarkManager2.getInstance().addListener(bookmarkIndex);
		}
	}

	protected int getScore(int relevance) {
		int score = Suggestion.ScoreThreshold.BOOKMARK_CONTENT_BASE.getValue() + relevance;
		return Math.min(score, Suggestion.ScoreThreshold.BOOKMARK_CONTENT_MAX.getValue());
	}

	@Override
	protected List<Index.Match<BookmarkItem>> findMatches(String query) {
		return bookmarkIndex.index.search(query);
	}

	@Override
	protected Suggestion toSuggestion(Index.Match<BookmarkItem> entry, int relevance) {
		// Example: with maxResults 5, the first match (relevance 0) scores BOOKMARK_CONTENT_BASE+5
		// and the fifth scores BOOKMARK_CONTENT_BASE+1, each capped at BOOKMARK_CONTENT_MAX.
		int score = getScore(getMaxResults() - relevance);
		return new BookmarkSuggestion(entry.getItem(), score, true);
	}
	
	@Override
	protected Comparator<Index.Match<BookmarkItem>> createComparator() {
		return new Comparator<Index.Match<BookmarkItem>>() {
			
			@Override
			public int compare(Index.Match<BookmarkItem> o1, Index.Match<BookmarkItem> o2) {
				BookmarkItem left = o1.getItem();
				BookmarkItem right = o2.getItem();
				// Different items with the same URL compare as 0, so the TreeSet in
				// SortedSuggestionProvider keeps only the first of them. Otherwise the newer time
				// sorts first, and equal times fall back to URL order.
				if (left != right) {
					int diff = left.getUrl().compareTo(right.getUrl());
					if (diff != 0) {
						long time = left.getTime() - right.getTime();
						return time != 0 ? -Long.signum(time) : diff;
					}
				}
				return 0;
			}
		};
	}

}
