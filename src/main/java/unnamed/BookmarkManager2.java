/*
 * Keeps an in-memory tree of bookmark entries keyed by integer id, with a fixed root folder at id
 * -1, and forwards adds, moves, reorders, updates and deletes to BookmarkManager's store while
 * notifying registered BookmarkListeners. One instance is built when the class initializes, and
 * its constructor registers a ManagerStoreListener. That listener swaps in the map the store
 * loads, attaches each entry to its parent folder, and on readiness notifies listeners and may run
 * an import. Add and create methods return -1 until the store reports loaded, -2 for a URL already
 * in the tree and -3 for a folder title already in use. The "selected" state of entries is their
 * expanded flag, which drives the bulk open, move and delete paths; the create, edit and import
 * dialogs are built on the same methods.
 */
package unnamed;

import com.opera.android.OpThemedToast;
import com.opera.android.custom_views.OperaDialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.opera.android.EventDispatcher;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.Check;
import com.opera.android.utilities.IMEController;
import com.opera.android.utilities.IMEController.KeyboardMode;
import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.OpLog;
import com.opera.android.utilities.SystemUtil;
import com.opera.android.utilities.UrlUtils;
import com.tencent.mtt.R;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class BookmarkManager2 {


	public static BookmarkManager2 getInstance() { return instance; }

	/**
	 * Created eagerly. By the time the constructor body runs, the field initializers below (items,
	 * rootFolder, listeners) have already run, so the constructor can use them.
	 */
	private static BookmarkManager2 instance = new BookmarkManager2();

	/**
	 * Receives store change callbacks through ManagerStoreListener; while it is null those
	 * callbacks are dropped.
	 */
	private DownloadStateListener ui;
	
	public void setUi(DownloadStateListener a) {
		ui = a;
	}

	/**
	 * Flat id-to-entry map holding every known entry, root included under -1. It is replaced as a
	 * whole when the store finishes loading.
	 */
	private SparseArray<BookmarkEntry> items = new SparseArray<BookmarkEntry>();
	
	private int lastId = 0;
	/**
	 * Advances lastId, wraps to 1 once the increment overflows to a non-positive value, and skips
	 * ids already present. For example, with lastId 4 and id 5 taken it returns 6. Ids are
	 * therefore always positive and never clash with the root's -1.
	 */
	private int nextId() {
		while(true) {
			lastId += 1;
			if(lastId <= 0) lastId = 1;
			if(items.get(lastId) == null) return lastId;
		}
	}

	public void load() {
		BookmarkManager.getInstance().start();
	}
	
	public boolean isLoaded() {
		return BookmarkManager.getInstance().isLoaded();
	}

	/**
	 * Registering root under -1 lets entries whose parent id is -1 resolve to the root even before
	 * the store has loaded.
	 */
	private BookmarkManager2() {
		items.put(-1, rootFolder);
		BookmarkManager.getInstance().setListener(new ManagerStoreListener());
	}

	private Context getContext() {
		return SystemUtil.getAppContext();
	}

	private String getString2(int r) {
		return getContext().getResources().getString(r);
	}

	boolean containsItem(BookmarkEntry item) {
		// SparseArray.indexOfValue compares by reference, so only the exact instance stored in the
		// map matches, found by a linear scan.
		return items.indexOfValue(item) >= 0;
	}

	BookmarkEntry getItem(int id) {
		return items.get(id);
	}

	BookmarkFolder getParent(BookmarkEntry item) {
		// Returns null for an unknown parent id; a parent id that maps to a non-folder fails at
		// the cast.
		return (BookmarkFolder) getItem(item.getParentId());
	}

	/**
	 * For an unknown id the record keeps its default field values. Otherwise selected carries the
	 * folder flag and id carries the parent id. url is filled only for non-folders, since only
	 * BookmarkItem has one.
	 */
	public BookmarkRecord getItemInfo(int id) {
		BookmarkEntry bookmark = items.get(id);
		BookmarkRecord item = new BookmarkRecord();
		if (bookmark != null) {
			item.selected = bookmark.isFolder();
			item.uuid = bookmark.getUuid();
			item.id = bookmark.getParentId();
			item.title = bookmark.getTitle();
			item.time = bookmark.getTime();
			if (!item.selected) {
				item.url = ((BookmarkItem) bookmark).getUrl();
			}
		}
		return item;
	}

	/**
	 * Matches url against each entry's uuid by a linear scan over all entries; url must be
	 * non-null. Returns -1 before load or when nothing matches.
	 */
	public int findIdByUrl(String url) {
		if (!isLoaded()) {
			return -1;
		}
		for (int i = 0; i < items.size(); ++i) {
			BookmarkEntry entry = items.valueAt(i);
			if (url.equals(entry.getUuid())) {
				return entry.getId();
			}
		}
		return -1;
	}

	public int[] getPathIds(int id) {
		// Returns the child ids of the given entry, or an empty array when the id is unknown.
		BookmarkEntry folder = items.get(id);
		int[] childIds = new int[0];
		if (folder != null) {
			childIds = folder.getChildIds();
		}
		return childIds;
	}

	private void addItem(BookmarkEntry item) {
		placeItem(item, -1, false);
	}

	/**
	 * With append false the parent's addEntry picks the position. With append true the entry goes
	 * to index, where a negative index means the end and out-of-range values are clamped: index 7
	 * in a folder of 3 children inserts at 3. The parent id must name an existing folder.
	 */
	private void placeItem(BookmarkEntry item, int index, boolean append) {
		BookmarkFolder parent = (BookmarkFolder) items.get(item.getParentId());
		BookmarkEntry prev = null;
		if (!append) {
			prev = parent.addEntry(item);
		} else {
			if (index < 0) {
				index = parent.getChildCount();
			}
			prev = parent.insertAt(Math.max(0, Math.min(index, parent.getChildCount())), item);
		}

		// The map is updated before listeners are notified so they can look the new entry up by
		// id.
		items.put(item.getId(), item);
		notifyAdded(item);

		// Whatever neighbour entry addEntry or insertAt returns is re-saved through the store
		// before the new entry itself is inserted.
		if (prev != null) {
			BookmarkManager.getInstance().move(prev, append);
		}
		BookmarkManager.getInstance().insert(item, append);
	}

	/**
	 * Used by updateItem so listeners see field edits as a move from the old entry to the new one.
	 */
	private void notifyMoved(BookmarkEntry oldItem,
			BookmarkEntry newItem) 
	{
		for (BookmarkListener l : listeners) {
			l.onItemMoved(oldItem, newItem);
		}
	}

	/**
	 * A move between folders appends the entry, with any children, to the target through moveItems
	 * and then reorders it to targetIndex within the target.
	 */
	void moveChild(BookmarkFolder source, int sourceIndex,
			BookmarkFolder target, int targetIndex) {
		// Within one folder only the order changes, so no cross-folder move is needed.
		if (source == target) {
			reorderChild(source, sourceIndex, targetIndex);
			return;
		}

		BookmarkEntry fromChild = source.getChild(sourceIndex);
		moveItems(Arrays.asList(fromChild.getId()), target.getId(), true);
		// After moveItems appends, the entry is the target's last child. For example, with 3
		// children before the move, last is 3; a targetIndex of 1 moves it from 3 to 1, and a
		// negative targetIndex leaves it at the end.
		int last = target.getChildCount() - 1;
		reorderChild(target, last, targetIndex < 0 ? last : Math.min(targetIndex, last));
	}

	/**
	 * Does nothing for folders with fewer than two children or when the indexes match. Listeners
	 * see a remove followed by an add, and the store then saves the entry and both its old and new
	 * neighbours.
	 */
	private void reorderChild(BookmarkFolder folder, int fromIndex, int toIndex) {
		if (folder.getChildCount() > 1 && fromIndex != toIndex) {
			BookmarkEntry item = folder.getChild(fromIndex);
			BookmarkEntry oldPrev = folder.removeEntry(item);
			items.remove(item.getId());
			notifyRemoved(item);

			BookmarkEntry prev = folder.insertAt(toIndex, item);
			items.put(item.getId(), item);
			notifyAdded(item);

			BookmarkManager.getInstance().move(item, true);
			if (oldPrev != null)
				BookmarkManager.getInstance().move(oldPrev, true);
			if (prev != null)
				BookmarkManager.getInstance().move(prev, true);
		}
	}

	/**
	 * Goes through addItem, so the folder positions the entry itself from the values passed to the
	 * entry constructor rather than by index.
	 */
	public int addBookmark(int parent, String title, int position,
			String previousId, 
			String uuid, long creation) {
		if (!isLoaded()) {
			return -1;
		}
		int id = nextId();
		addItem(new BookmarkItem(id, title, position, previousId, uuid, creation, parent));
		return id;
	}

	public int addFolder(int parent, String title, int position,
			String previousId, long creation) {
		if (!isLoaded()) {
			return -1;
		}
		int id = nextId();
		addItem(new BookmarkFolder(id, title, previousId, creation, parent));
		return id;
	}

	public int addBookmarkByTitle(String title, String url) {
		return addBookmarkInFolder(title, url, null);
	}

	public int addBookmarkInFolder(String title, String url, BookmarkFolder folder) {
		return addBookmarkWithTip(title, url, folder, true);
	}

	/**
	 * A null folder means the root (-1). A positive result shows the "added" tip and -2 shows the
	 * "exists" tip; -1 (not loaded) shows nothing.
	 */
	public int addBookmarkWithTip(String title, String url, BookmarkFolder folder, boolean showTip) {
		int folderId = folder == null ? -1 : folder.getId();
		int result = addBookmarkInternal(title, url, folderId, -1);
		if (showTip) {
			int tip = 0;
			if (result > 0) {
				tip = R.string.tooltip_added_to_bookmark;
			} else if (result == -2) {
				tip = R.string.tooltip_bookmarks_bookmark_exists;
			}
			if (tip > 0) {
				showTip(tip);
			}
		}
		return result;
	}

	int addBookmarkInternal(String title, String url, int parent, int index) {
		if (!isLoaded()) {
			return -1;
		}
		// The duplicate check spans the whole tree from the root, not only the target parent.
		if(hasBookmarkUrlConflict(null, url)) return -2;
		if (TextUtils.isEmpty(title)) {
			try {
				title = URI.create(url).getHost();
			} catch (Exception e) {
				// ignore
			}
			title = TextUtils.isEmpty(title) ? url : title;
		}
		int id = nextId();

		placeItem(new BookmarkItem(id, parent, title, url, -1), index, true);
		return id;
	}

	int createFolder(String title, int parent, int index) { return createFolderInternal(title, parent, index, true); }

	/**
	 * The rebuild flag only ends up as the folder's open state through setOpen.
	 */
	private int createFolderInternal(String title, int parent, int index, boolean rebuild) {
		if (!isLoaded()) {
			return -1;
		}
		if(hasFolderNameConflict(null, title)) return -3;
		int id = nextId();
		BookmarkFolder folder = new BookmarkFolder(id, title, parent, -1);
		folder.setOpen(rebuild);
		placeItem(folder, index, true);
		return id;
	}

	public BookmarkFolder getRootFolder() {
		return rootFolder;
	}

	/**
	 * Walks only the root's direct children. A selected folder contributes its full child count;
	 * an unselected folder contributes its selected bookmarks. For example, a selected folder with
	 * 3 children plus one selected top-level bookmark gives 4.
	 */
	int getSelectedCount() {
		int count = 0;
		List<BookmarkEntry> items = rootFolder.getChildren();
		for (BookmarkEntry e : items) {
			if (e.isFolder()) {
				BookmarkFolder bm = (BookmarkFolder) e;
				if (bm.getChildCount() > 0) {
					if (bm.isExpanded()) {
						count += bm.getChildCount();
					} else {
						for (BookmarkItem b : bm.getBookmarks()) {
							if (b.isExpanded()) {
								count++;
							}
						}
					}
				}
			} else {
				if (e.isExpanded()) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Same walk as getSelectedCount, but it collects the bookmarks: all of a selected folder's
	 * bookmarks, or just the selected ones inside an unselected folder.
	 */
	private List<BookmarkItem> getSelectedBookmarks() {
		List<BookmarkItem> bookmarks = new LinkedList<BookmarkItem>();
		List<BookmarkEntry> items = rootFolder.getChildren();
		for (BookmarkEntry e : items) {
			if (e.isFolder()) {
				BookmarkFolder bm = (BookmarkFolder) e;
				if (bm.getChildCount() > 0) {
					if (bm.isExpanded()) {
						bookmarks.addAll(bm.getBookmarks());
					} else {
						for (BookmarkItem b : bm.getBookmarks()) {
							if (b.isExpanded()) {
								bookmarks.add(b);
							}
						}
					}
				}
			} else {
				if (e.isExpanded()) {
					bookmarks.add((BookmarkItem) e);
				}
			}
		}
		return bookmarks;
	}

	/**
	 * Counts only top-level folders whose expanded flag is set.
	 */
	int getSelectedFolderCount() {
		int count = 0;
		List<BookmarkEntry> items = rootFolder.getChildren();
		for (BookmarkEntry e : items) {
			if (e.isFolder()) {
				BookmarkFolder bm = (BookmarkFolder) e;
				if (bm.isExpanded()) {
					count++;
				}
			}
		}
		return count;
	}

	private List<BookmarkFolder> getSelectedFolders() {
		List<BookmarkFolder> folders = new LinkedList<BookmarkFolder>();
		List<BookmarkEntry> items = rootFolder.getChildren();
		for (BookmarkEntry e : items) {
			if (e.isFolder()) {
				BookmarkFolder f = (BookmarkFolder) e;
				if (f.isExpanded()) {
					folders.add(f);
				}
			}
		}
		return folders;
	}

	/**
	 * Resets the flag on every entry in the map, root included, so no selection survives a bulk
	 * action.
	 */
	private void clearSelection() { 
		for(int i=0; i<items.size(); i++) {
		items.valueAt(i).setExpanded(false);
		}
	}

	/**
	 * Opens each selected bookmark through BookmarkActions, then shows one toast and clears the
	 * selection. It returns early, with no toast, when nothing is selected.
	 */
	void openSelectedInBackground() {
		List<BookmarkItem> bms = getSelectedBookmarks();
		if (bms.isEmpty()) {
			return;
		}
		for (BookmarkItem b : bms) {
			BookmarkActions.openBookmark(b, NavigationRequest.Disposition.NEW_TAB_FOREGROUND);
		}
		showTip(R.string.bookmarks_history_load_background_toast);
		clearSelection();
	}
	
	/**
	 * The previous id is set before moveItems, whose afterTarget false path places the entry
	 * through addEntry. Returns false only for an unknown idFrom; a move into the current parent
	 * is skipped inside moveItems but still returns true.
	 */
	public boolean moveItem(int idFrom, int toFolderId, int idAfter) {
		BookmarkEntry entry = items.get(idFrom);
		if (entry == null) {
			return false;
		}
		entry.setPreviousId(idAfter);
		moveItems(Arrays.asList(idFrom), toFolderId, false);
		return true;
	}

	private void moveBookmarkToFolder(BookmarkItem bookmark,
			BookmarkFolder folder) {
		// A same-folder call does nothing and shows no tip.
		if (bookmark.getParentId() != folder.getId()) {
			moveItems(Arrays.asList(bookmark.getId()), folder.getId(), true);
			showTip(R.string.tooltip_bookmarks_move_to_folder);
		}
	}

	void moveSelectedToFolder(BookmarkFolder folder) {
		List<BookmarkItem> bms = getSelectedBookmarks();
		if (bms.isEmpty()) {
			return;
		}
		List<Integer> ids = new LinkedList<Integer>();
		for (BookmarkItem b : bms) {
			ids.add(b.getId());
		}
		// All selected ids go to the store in one moveItems call, appended at the end of the
		// folder.
		moveItems(ids, folder.getId(), true);
		clearSelection();
		showTip(R.string.tooltip_bookmarks_move_to_folder);
	}

	/**
	 * Each id is skipped if it is unknown or already in the target. Otherwise the entry is removed
	 * from its old folder and placed in the target. Listeners see a remove and then an add for
	 * each moved entry.
	 */
	private void moveItems(List<Integer> idsToMove, int toFolderId,
			boolean afterTarget) {
		BookmarkEntry to = items.get(toFolderId);
		if (to instanceof BookmarkFolder) {
			BookmarkFolder toFolder = (BookmarkFolder) to;
			// Collects the moved entries and the neighbours returned by removeEntry and insertAt,
			// without duplicates, so the store gets a single reorder call at the end.
			List<BookmarkEntry> updated = new ArrayList<BookmarkEntry>();
			for (int idToMove : idsToMove) {
				BookmarkEntry entryToMove = items.get(idToMove);
				if (entryToMove == null) {
					OpLog.w("BookmarkManager", "try move a non-existed bookmark, ignore...");
					continue;
				}

				if (entryToMove.getParentId() == toFolderId) {
					OpLog.w("BookmarkManager", "moving a bookmark to same folder, ignore...");
					continue;
				}
				updated.add(entryToMove);
				// to is reused here for the old folder, while toFolder keeps the target.
				to = items.get(entryToMove.getParentId());
				if (!(to instanceof BookmarkFolder)) {
					OpLog.w("BookmarkManager", "item's old folder's state is wrong, old folder = " + to);
					continue;
				}

				BookmarkFolder fromFolder = (BookmarkFolder) to;
				BookmarkEntry oldPrev = fromFolder.removeEntry(entryToMove);
				items.remove(entryToMove.getId());
				notifyRemoved(entryToMove);
				if (oldPrev != null && !updated.contains(oldPrev)) {
					updated.add(oldPrev);
				}

				BookmarkEntry prev = null;
				if (afterTarget) {
					prev = toFolder.insertAt(toFolder.getChildCount(),
					entryToMove);
				} else {
					// check size before and after
					int childCount = toFolder.getChildCount();
					prev = toFolder.addEntry(entryToMove);
					if (childCount == toFolder.getChildCount()) {
						// not added: append at the end
						prev = toFolder.insertAt(toFolder.getChildCount(),
						entryToMove);
					}
				}

				items.put(entryToMove.getId(), entryToMove);
				notifyAdded(entryToMove);

				if (prev != null && !updated.contains(prev)) {
					updated.add(prev);
				}
			}// for
			// Called once per batch, even when every id was skipped.
			BookmarkManager.getInstance().reorder(updated, afterTarget);
		} else {
			OpLog.w("BookmarkManager", "try move ids to a non-existed folder, folder = " + to);
		}
	}

	public boolean removeItems(List<Integer> ids) {
		return removeItemsInternal(ids, false);
	}
	
	/**
	 * Bookmark ids are listed before folder ids. The toast is the generic one when any folder is
	 * deleted, otherwise a message formatted with the bookmark count.
	 */
	void deleteSelected() {
		List<BookmarkItem> bms = getSelectedBookmarks();
		List<BookmarkFolder> folders = getSelectedFolders();
		if (bms.isEmpty() && folders.isEmpty()) {
			return;
		}
		List<Integer> ids = new LinkedList<Integer>();
		for (BookmarkItem b : bms) {
			ids.add(b.getId());
		}
		for (BookmarkFolder f : folders) {
			ids.add(f.getId());
		}
		removeItemsInternal(ids, true);
		if (folders.size() > 0) {
			showTip(R.string.bookmarks_delete_all_toast);
		} else {
			showToast(getContext().getString(
					R.string.bookmarks_delete_bookmarks_toast, bms.size()));
		}
	}
	
	void removeItem(BookmarkEntry item) {
		removeItemsInternal(Arrays.asList(item.getId()), true);
	}

	/**
	 * Checks every id before changing anything: one unknown id returns false and leaves the tree
	 * untouched. A duplicate id that passed the check is skipped on its second pass by
	 * removeItemById's null check.
	 */
	private boolean removeItemsInternal(List<Integer> ids, boolean persist) {
		for (int id : ids) {
			if (items.get(id) == null) {
				return false;
			}
		}

		for (int id : ids) {
			removeItemById(id, persist);
		}
		clearSelection();

		// The store gets one delete call for the whole list with the persist flag.
		BookmarkManager.getInstance().delete(ids, persist);
		return true;
	}

	private void removeItemById(int id, boolean sync) {
		BookmarkEntry item = items.get(id);
		if (item != null) {
			// A folder's direct children are detached and removed from the map first, each with
			// its neighbour re-saved. Then the folder itself leaves its own parent.
			if (item.isFolder()) {
				BookmarkFolder folder = (BookmarkFolder) item;
				List<BookmarkEntry> childs = folder.getChildren();
				for (BookmarkEntry b : childs) {
					BookmarkEntry oldPrev = folder.removeEntry(b);
					items.remove(b.getId());
					notifyRemoved(b);

					if (oldPrev != null) {
						BookmarkManager.getInstance().move(oldPrev, sync);
					}
				}
			}
			BookmarkEntry oldPrev = ((BookmarkFolder) items.get(item.getParentId())).removeEntry(item);
			items.remove(id);
			notifyRemoved(item);
			if (oldPrev != null) {
				BookmarkManager.getInstance().move(oldPrev, sync);
			}
		}
	}

	/**
	 * Appends "(1)", "(2)" and so on until the title is free; if the base name and name(1) are
	 * taken, it returns name(2).
	 */
	private String newFolderName() {
		String name = getString2(R.string.bookmarks_new_folder_name);
		String newName = name;
		for (int i = 1; hasFolderNameConflict(null, newName); i++) {
			newName = name + "(" + String.valueOf(i) + ")";
		}
		return newName;
	}

	private String newBookmarkTitle() {
		return getString2(R.string.bookmarks_new_bookmark_dialog_title);
	}

	void showTip(int id) {
		showToast(getString2(id));
	}

	/**
	 * A single Toast is kept and its text replaced on later calls instead of building a new one
	 * each time.
	 */
	private Toast toast;
	void showToast(String tip) {
		if (toast == null) {
			toast = OpThemedToast.makeText(getContext(), tip, Toast.LENGTH_SHORT);
		} else {
			toast.setText(tip);
		}
		toast.show();
	}
		
	/**
	 * Holds the destination folder chosen in the editor; the folder browser callback changes it
	 * and the OK handler reads it.
	 */
	static class BookmarkFolderDialog extends OperaDialog {
		private BookmarkFolder folder;

		public BookmarkFolderDialog(Context context, BookmarkFolder folder) {
			super(context);
			this.folder = folder;
		}

		public BookmarkFolder getFolder() {
			return folder;
		}

		public void setFolder(BookmarkFolder folder) {
			this.folder = folder;
		}
	}

	void showCreateDialog(Context context, final boolean isFolder) {
		showCreateDialogWithCallback(context, isFolder, null);
	}

	/**
	 * Saves the keyboard mode now and restores it when the dialog is dismissed. Folder mode hides
	 * the URL and folder rows, and the destination starts as the root.
	 */
	void showCreateDialogWithCallback(final Context context, final boolean isFolder, final Runnable callback) {
		final KeyboardMode mode = IMEController.getKeyboardMode();
		final BookmarkFolderDialog dialog = new BookmarkFolderDialog(context, rootFolder);

		View content = LayoutInflater.from(context).inflate(
		R.layout.bookmark_editor, null, false);

		final EditText titleText = (EditText) content
		.findViewById(R.id.bookmarks_editor_title);

		final EditText urlText = (EditText) content
		.findViewById(R.id.bookmarks_editor_url);

		final TextView folderText = (TextView) content
		.findViewById(R.id.bookmarks_editor_folder);

		View urlLayout = content
		.findViewById(R.id.bookmarks_editor_url_layout);

		View folderLayout = content
		.findViewById(R.id.bookmarks_editor_folder_layout);

		if (isFolder) {
			urlLayout.setVisibility(View.GONE);
			folderLayout.setVisibility(View.GONE);
		} else {
			urlLayout.setVisibility(View.VISIBLE);
			folderLayout.setVisibility(View.VISIBLE);
		}

		// On OK, a title or URL conflict shows a tip and returns without dismissing, so the user
		// can correct the input. Cancel falls through to dismiss.
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					String title = titleText.getText().toString();
					String url = urlText.getText().toString();
					if (isFolder && hasFolderNameConflict(null, title)
							|| !isFolder && hasBookmarkUrlConflict(null, url)) {
						showTip(isFolder ? R.string.tooltip_bookmarks_folder_exists
								: R.string.tooltip_bookmarks_bookmark_exists);
						return;
					}

					final BookmarkFolder folder = ((BookmarkFolderDialog)dialog)
					.getFolder();
					if (isFolder) {
						// New folders always go to the root at index 0; with append true that puts
						// them first.
						createFolderInternal(title, -1, 0, false);
					} else {
						// An invalid URL also keeps the dialog open. A valid bookmark goes first
						// in the chosen folder, and the callback runs only after a successful add.
						if(!UrlUtils.isWebUrl(url)){
							showTip(R.string.tooltip_invalid_url);
							return;
						}
						addBookmarkInternal(title, url, folder.getId(), 0);
					}

					if (callback != null) {
						callback.run();
					}
				}
				dialog.dismiss();
			}
		};
		dialog.setTitle(isFolder ? R.string.bookmarks_new_folder_dialog_title : R.string.bookmarks_new_bookmark_dialog_title);
		dialog.setPositiveButton(R.string.ok_button, listener);
		dialog.setNegativeButton(R.string.cancel_button, listener);

		String title = isFolder ? newFolderName() : newBookmarkTitle();
		titleText.setText(title);
		titleText.setSelection(0, title.length());
		// Pre-filled prefix for the URL field.
		urlText.setText("http://www.");

		folderText.setText(dialog.getFolder().getTitle());
		final TextWatcher textWatcher = new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Checks only the text of the field that changed, so the OK button follows
				// whichever field was last edited.
				dialog.setPositiveButtonEnabled(!TextUtils.isEmpty(s
						.toString().trim()));
			}

			@Override
			public void afterTextChanged(Editable editable) {
			}
		};
		
		titleText.addTextChangedListener(textWatcher);
		urlText.addTextChangedListener(textWatcher);

		dialog.setCustomView(content);

		// Hides rather than dismisses this dialog, so its state is kept and its onDismiss keyboard
		// restore does not fire; cancelling the browser shows it again.
		folderText.setOnClickListener(
		new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FolderBrowserDialog browser = FolderBrowserDialog
				.newInstance();
				browser.setListener(
				new FolderBrowserDialog.FolderListener() {

					@Override
					public void onCancel() {
						dialog.show();
					}

					@Override
					public void onFolderSelected(BookmarkFolder folder) {
						if (folder != dialog.getFolder()) {
							dialog.setFolder(folder);
							folderText.setText(folder.getTitle());
						}
					}
				});

				EventDispatcher.post(new FragmentDialogOperation(browser));
				dialog.hide();
			}
		});

		// Primes the OK button from the initial title before the user types.
		textWatcher.onTextChanged(title, 0, 0, 0);
		// The context must be an Activity; the window keeps ADJUST_NOTHING until dismissal
		// restores the saved mode.
		IMEController.setKeyboardMode(((Activity)context).getWindow(), KeyboardMode.ADJUST_NOTHING);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dlg) {
				IMEController.restoreKeyboardMode(((Activity)context).getWindow(), mode);
			}
		});
		
		dialog.show();
	}

	/**
	 * Returns false for an unknown id.
	 */
	private boolean updateItem(int id, String title, String url, long time,
			boolean sync) { 
		BookmarkEntry item = items.get(id);
		if (item == null) {
			return false;
		}
		// listeners get the current entry together with an entry holding the new values
		notifyMoved(item, new BookmarkItem(id, null, 0, title, url, time, -1));
		// A null title, a null url or a zero time each mean "leave unchanged"; url is ignored for
		// folders.
		if (title != null) {
			item.setTitle(title);
		}
		if (url != null && !item.isFolder()) {
			((BookmarkItem) item).setUrl(url);
		}
		if (time != 0L) {
			item.setTime(time);
		}
		// sync is passed straight to the store's update.
		BookmarkManager.getInstance().update(item, sync);
		return true;
	}

	/**
	 * Same field update without the sync flag set.
	 */
	public boolean updateItemFields(int id, String title, String url, long time) {
		return updateItem(id, title, url, time, false);
	}

	/**
	 * ignore excludes the entry being edited so that keeping its own URL or title is not a
	 * conflict.
	 */
	private boolean hasBookmarkUrlConflict(BookmarkItem ignore, String uuid) {
		return rootFolder.hasUrlConflict(ignore, uuid);
	}

	private boolean hasFolderNameConflict(BookmarkFolder ignore, String title) {
		return rootFolder.hasTitleConflict(ignore, title);
	}

	void showEditDialog(Context context, final BookmarkEntry item) {
		showEditDialogWithCallback(context, item, null);
	}

	/**
	 * Prefills and fully selects the title and, for bookmarks, the URL. Folders hide the URL and
	 * folder rows. The destination starts as the current parent.
	 */
	void showEditDialogWithCallback(final Context context, final BookmarkEntry item, final Runnable callback) {
		if (item == null) {
			return;
		}
		final KeyboardMode mode = IMEController.getKeyboardMode();
		final LinearLayout linear = (LinearLayout) LayoutInflater.from(context)
		.inflate(R.layout.bookmark_editor, null, false);
		final EditText title = (EditText) linear
		.findViewById(R.id.bookmarks_editor_title);
		title.setText(item.getTitle());
		title.setSelection(0, item.getTitle().length());

		final EditText url = (EditText) linear
		.findViewById(R.id.bookmarks_editor_url);

		if (item.isFolder()) {
			linear.findViewById(R.id.bookmarks_editor_url_layout)
			.setVisibility(View.GONE);

		} else {
			BookmarkItem bm = (BookmarkItem) item;
			url.setText(bm.getUrl());
			url.setSelection(0, bm.getUrl().length());
		}

		final TextView folderSelect = (TextView) linear
		.findViewById(R.id.bookmarks_editor_folder);

		final View folderLayout = linear
		.findViewById(R.id.bookmarks_editor_folder_layout);

		BookmarkFolder folder = (BookmarkFolder) items.get(item.getParentId());
		folderSelect.setText(folder.getTitle());
		folderLayout.setVisibility(item.isFolder() ? View.GONE : View.VISIBLE);

		final BookmarkFolderDialog dialog = new BookmarkFolderDialog(context, folder);
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface di, int which) {
				// Holds either 0 or a string resource id: the -3 and -2 results are mapped to tip
				// ids. The dialog stays open whenever it is non-zero; cancel leaves it 0 and
				// dismisses.
				int errorCode = 0;
				if (which == DialogInterface.BUTTON_POSITIVE) {
					if (item.isFolder()) {
						errorCode = renameFolder((BookmarkFolder) item, title
								.getText().toString());
						if (errorCode == -3) {
							errorCode = R.string.tooltip_bookmarks_folder_exists;
						}
					} else {
						errorCode = updateBookmark((BookmarkItem) item, title
								.getText().toString(), url.getText().toString());
						// The folder move runs only after the title and URL update succeeded, and
						// only when a different folder was chosen.
						if (errorCode == 0) {
							BookmarkFolder newParent = ((BookmarkFolderDialog) di)
							.getFolder();
							if (newParent != null
									&& newParent != items.get(item
											.getParentId())) {
								moveBookmarkToFolder((BookmarkItem) item, newParent);
							}
						} else if (errorCode == -2) {
							errorCode = R.string.tooltip_bookmarks_bookmark_exists;
						}
					}
					if (errorCode != 0) {
						showTip(errorCode);
					}
					if (errorCode == 0) {
						if (callback != null) {
							callback.run();
						}
					}
				}
				if (errorCode == 0) {
					di.dismiss();
				}
			}
		};

		dialog.setTitle(item.isFolder() ? R.string.bookmarks_edit_folder_name
				: R.string.bookmarks_edit_dialog_title);
		dialog.setPositiveButton(R.string.ok_button, listener);
		dialog.setNegativeButton(R.string.cancel_button, listener);
		final TextWatcher textWatcher = new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Non-short-circuit &, so both fields are read. OK needs a non-empty title and,
				// for a BookmarkItem, a non-empty URL, whichever field changed.
				boolean enable = !TextUtils.isEmpty(title.getText())
						& (!(item instanceof BookmarkItem) || !TextUtils
								.isEmpty(url.getText()));
				dialog.setPositiveButtonEnabled(enable);
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		};

		title.addTextChangedListener(textWatcher);
		url.addTextChangedListener(textWatcher);
		dialog.setCustomView(linear);

		folderSelect.setOnClickListener(
		new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FolderBrowserDialog browser = FolderBrowserDialog
				.newInstance();
				browser.setListener(
				new FolderBrowserDialog.FolderListener() {

					@Override
					public void onCancel() {
						dialog.show();
					}

					@Override
					public void onFolderSelected(BookmarkFolder folder) {
						if (folder != dialog.getFolder()) {
							dialog.setFolder(folder);
							folderSelect.setText(folder.getTitle());
						}
					}
				});

				EventDispatcher.post(new FragmentDialogOperation(browser));
				dialog.hide();
			}
		});

		// Primes the button state from the current title.
		textWatcher.onTextChanged(item.getTitle(), 0, 0, 0);
		IMEController.setKeyboardMode(((Activity)context).getWindow(), KeyboardMode.ADJUST_NOTHING);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dlg) {
				IMEController.restoreKeyboardMode(((Activity)context).getWindow(), mode);
			}
		});
		
		dialog.show();
	}

	/**
	 * A changed URL is checked for conflicts first and returns -2 on a clash. The title is
	 * compared only when the URL is unchanged. Either change writes both values with the current
	 * time and sync true; with no change nothing is written and 0 is returned.
	 */
	private int updateBookmark(BookmarkItem item, String title, String url) {
		boolean showMsg = false;

		boolean update = !item.getUrl().equals(url);
		if (update) {
			if (hasBookmarkUrlConflict(item, url)) {
				return -2;
			}
			showMsg = true;
		}

		update = !showMsg && !item.getTitle().equals(title);
		if (update) {
			showMsg = true;
		}

		if (showMsg) {
			updateItem(item.getId(), title, url, System.currentTimeMillis(), true);
		}
		return 0;
	}

	/**
	 * An unchanged title returns 0 without a write; a title used by another folder returns -3.
	 */
	private int renameFolder(BookmarkFolder folder, String title) {
		if (!folder.getTitle().equals(title)) {
			if (hasFolderNameConflict(folder, title)) {
				return -3;
			}
			updateItem(folder.getId(), title, null, System.currentTimeMillis(), true);
		}
		return 0;
	}

	/**
	 * Root entry with id -1; the constructor and every load register it under key -1.
	 */
	private final BookmarkFolder rootFolder = new BookmarkFolder(-1,
	getString2(R.string.bookmarks), -1);

	public interface BookmarkListener {
		public void onLoaded();

		public void onItemAdded(BookmarkEntry item);

		public void onItemMoved(BookmarkEntry oldItem, BookmarkEntry newItem);

		public void onItemRemoved(BookmarkEntry item);
	}

	public void addListener(BookmarkListener listener) {
		listeners.add(listener);
	}

	public void removeListener(BookmarkListener listener) {
		listeners.remove(listener);
	}

	private void notifyAdded(BookmarkEntry item) {
		for (BookmarkListener l : listeners) {
			l.onItemAdded(item);
		}
	}

	private void notifyRemoved(BookmarkEntry item) {
		for (BookmarkListener l : listeners) {
			l.onItemRemoved(item);
		}
	}

	private void notifyLoaded() {
		for (BookmarkListener l : listeners) {
			l.onLoaded();
		}
	}
	
	/**
	 * Copy-on-write iteration works on a snapshot, so a listener can add or remove listeners
	 * during a notification without a ConcurrentModificationException.
	 */
	private final CopyOnWriteArrayList<BookmarkListener> listeners = new CopyOnWriteArrayList<BookmarkListener>();

	/**
	 * Bridges store callbacks to this manager's map, the ui and the listeners.
	 */
	class ManagerStoreListener implements BookmarkManager.Listener {

		private ManagerStoreListener() {
		}
		
		@Override
		public void onLoaded(SparseArray<BookmarkEntry> items) {
			// Root is added before rebuildParents so top-level entries find their parent; the
			// field is assigned only after children are attached.
			items.put(-1, rootFolder);
			rebuildParents(items);
			BookmarkManager2.this.items = items;
		}

		@Override
		public void onEntryInserted(BookmarkEntry entry) {
			// Reports the inserted id through onErrorCode and then calls onStart.
			if(ui!=null) {
				ui.onErrorCode(entry.getId());
				ui.onStart();
			}
		}

		@Override
		public void onEntriesDeleted(List<Pair<String, Boolean>> uuids) {
			if(ui!=null) {
				// Each deleted uuid is forwarded with its flag before a single onStart.
				for(Pair<String, Boolean> uuid : uuids) {
					ui.onFinished(uuid.first, uuid.second);
				}
				ui.onStart();
			}
		}

		@Override
		public void onPositionsUpdated(List<BookmarkEntry> entries) {
			if(ui!=null) {
				for(BookmarkEntry entry : entries) {
					ui.onStateChanged(entry.getId());
				}
				ui.onStart();
			}
		}

		@Override
		public void onEntryChanged(int id, String title, String link, int faviconEdition) {
			// Nothing is reported when both title and link are null. Bit 2 marks a title, bit 4 a
			// link, and 0x10 is always set: a title only gives 0x12 (18), both give 0x16 (22).
			if(ui!=null && (title!=null || link!=null)) {
				int flags = 0 | (title!=null ? 2 : 0)
						| (link!=null ? 4 : 0)
						| (0x10);
				ui.onProgress(id, flags);
				ui.onStart();
			}
		}

		@Override
		public void onReady() {
			// Listeners learn that loading finished before any import starts.
			notifyLoaded();
			maybeMigrate();
		}

		@Override
		public void onEntryMoved(BookmarkEntry entry) {
			if(ui!=null) {
				// Always 17 (0x10 | 1) for a move.
				int flags = 16 | 1;
				ui.onProgress(entry.getId(), flags);
				ui.onStart();
			}
		}

	}
	
	/**
	 * Imports only when the root has no children and the stored last version code differs from the
	 * installed package's version code.
	 */
	private void maybeMigrate() {
		SettingsManager sm = SettingsManager.getInstance();

		int num = rootFolder.getChildCount();
		if (num == 0
		&& sm.getLastVersionCode() != SystemUtil.getPackageInfo(SystemUtil.getAppContext()).versionCode
		) {
			BookmarkImporter bi = new BookmarkImporter();
			bi.importBookmarks();
		}
	}
	
	/**
	 * Attaches each non-root entry to its parent with sortInsert, in key order. An entry whose
	 * parent id is missing stays in the map but in no folder.
	 */
	private void rebuildParents(SparseArray<BookmarkEntry> items) {
		final int size = items.size();
		for(int jj=0;jj<size;jj++) {
			BookmarkEntry entry = items.valueAt(jj);
			if(entry==rootFolder) continue;
			BookmarkFolder parent = (BookmarkFolder) items.get(entry.getParentId());
			if(parent!=null) parent.sortInsert(entry);
		}		
	}

	public int getParentId(int id) {
		BookmarkEntry item = items.get(id);
		// Unknown ids give -1, the same value as the root's id.
		return (item!=null ? item.getParentId() : -1);
	}

	public int getItemType(int id) {
		BookmarkEntry item = items.get(id);
		// Returns the entry's previous id, or -1 for an unknown id.
		return (item!=null ? item.getPreviousId() : -1);
	}

	public List<BookmarkItem> getAllBookmarks() {
		// Requires the store to be loaded. Collects depth-first in each folder's child order.
		Check.check(isLoaded());
		List<BookmarkItem> bookmarks = new LinkedList<BookmarkItem>();
		collectBookmarks(bookmarks, getRootFolder());
		return bookmarks;
	}

	private void collectBookmarks(List<BookmarkItem> bookmarks, BookmarkEntry item) {
		if (item instanceof BookmarkItem) {
			Check.check(!((BookmarkItem)item).isFolder());
			bookmarks.add((BookmarkItem)item);
		} else if (item instanceof BookmarkFolder) {
			Check.check(((BookmarkFolder)item).isFolder());
			List<BookmarkEntry> childs = ((BookmarkFolder)item).getChildren();
			Check.notNull(childs);
			for (BookmarkEntry e : childs) {
				collectBookmarks(bookmarks, e);
			}
		}
	}
	
	/**
	 * For a folder node, its new URLs become bookmarks first, and a folder with none is skipped.
	 * An untitled match creates the folder at the root's end. A folder already in the migration
	 * flags is reused; otherwise the bookmarks go to a folder named with the flag suffix. Plain
	 * nodes go to the root's end, and the flags are saved once at the end.
	 */
	public void importMigration(List<MiniMigrationHelper.BookmarkNode> migration) {
		String migrateFemp = getString2(R.string.mini_migration_flag);
		Set<String> migrateFolders = SettingsManager.getInstance().getMigrationFlags();
		for(MiniMigrationHelper.BookmarkNode n : migration) {
			if(n.isFolder) {
				List<Integer> ids = collectIds(n.children);
				if(ids.size()==0) continue;
				BookmarkFolder folder = rootFolder.findFolderByTitle(n.title);
				int folderId;
				if(folder==null) {
					folderId = createFolder(n.title, -1, -1);
				}
				else if(migrateFolders.contains(String.valueOf(folder.getId()))) {
					folderId = folder.getId();
				}
				else {
					folderId = getOrCreateFolder(n.title + "_" + migrateFemp);
				}
				// Recording the folder id lets a later import reuse this folder instead of making
				// a suffixed one.
				migrateFolders.add(String.valueOf(folderId));
				moveItems(ids, folderId, true);
			}
			else {
				addBookmarkInternal(n.title, n.url, -1, -1);
			}
		}
		SettingsManager.getInstance().setMigrationFlags(migrateFolders);
	}
	
	private List<Integer> collectIds(List<MiniMigrationHelper.UrlEntry> children) {
		// Each URL not already in the tree is added at the root through addBookmarkByTitle, which
		// also shows a tip, and its id is kept for a later move.
		ArrayList<Integer> ids = new ArrayList<Integer>(children.size());
		for(MiniMigrationHelper.UrlEntry n : children) {
						// skip existing bookmarks
						if(hasBookmarkUrlConflict(null, n.url)) continue;
			int id = addBookmarkByTitle(n.title, n.url);
			ids.add(id);
		}
		return ids;
	}
	
	/**
	 * Imported bookmarks are moved to a folder titled with the flag string, created if missing,
	 * and that folder's id is added to the migration flags.
	 */
	public void importBookmarks(List<MiniMigrationHelper.UrlEntry> children) {
		List<Integer> ids = collectIds(children);
		if(ids.size()==0) return;
		String migrateFemp = getString2(R.string.mini_migration_flag);
		int folderId = getOrCreateFolder(migrateFemp);
		moveItems(ids, folderId, true);
		Set<String> migrateFolders = SettingsManager.getInstance().getMigrationFlags();
		migrateFolders.add(String.valueOf(folderId));
		SettingsManager.getInstance().setMigrationFlags(migrateFolders);
	}
	
	/**
	 * Looks for the title among the root's folders and creates the folder at index 0 when absent.
	 */
	private int getOrCreateFolder(String appName) {
		int parentId = -1;
		BookmarkFolder folder = rootFolder.findFolderByTitle(appName);
		return folder!=null ? folder.getId() : createFolder(appName, parentId, 0);
	}

	/**
	 * OK runs the import on the spot and toasts the count; cancel or a touch outside just closes
	 * the dialog.
	 */
	void showMigrateDialog(Context context) {
		final OperaDialog dialog = new OperaDialog(context);
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				if(which==DialogInterface.BUTTON_POSITIVE) {
					int migrateCount = migrateFromBrowser();
					String tip = getContext().getResources().getString(R.string.bookmarks_migrated, migrateCount);
					showToast(tip);
				}
				dialog.dismiss();
			}
		};
		
		dialog.setTitle(R.string.bookmarks_migrate_menu_text);
		dialog.setMessage(R.string.bookmarks_import_tips);
		dialog.setPositiveButton(R.string.ok_button, listener);
		dialog.setNegativeButton(R.string.cancel_button, listener);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	/**
	 * Reads the platform browser's bookmarks provider and keeps only rows whose bookmark column is
	 * "1" and whose title and URL are both non-empty. Each kept row goes into the import folder.
	 * Only positive ids count, so duplicates (-2) are not counted. Any exception ends the loop and
	 * returns the count reached so far; the cursor is closed in every case.
	 */
	private int migrateFromBrowser() {
		int count = 0;
		Uri bookmarks = Uri.parse("content://browser/bookmarks");
		Cursor c = null;
		try {
			int parentId = getOrCreateFolder(getString2(R.string.bookmarks_migrate_folder_title));
			c = getContext().getContentResolver().query(bookmarks,
				new String[] { "bookmark",
						"title",
						"url" },
				null, null, null);
			int isBookmark = c
					.getColumnIndex("bookmark");
			int title = c.getColumnIndex("title");
			int url = c.getColumnIndex("url");

			while (c.moveToNext()) {
				if ("1".equals(c.getString(isBookmark))) {
					String titleString = c.getString(title);
					String urlString = c.getString(url);
					if (!TextUtils.isEmpty(titleString) && !TextUtils.isEmpty(urlString)) {
						int id = addBookmarkInternal(titleString, urlString, parentId, -1);
						if (id > 0) {
							count++;
						}
						
					}
				}
			}
		} catch (Exception ignored) {} finally {
			IOUtils.closeQuietly(c);
		}		
		return count;
	}
}
