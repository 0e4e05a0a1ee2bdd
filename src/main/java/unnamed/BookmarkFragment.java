/*
 * Shows the bookmark tree as a flat, draggable list in which each open folder is followed by its
 * children, or by a placeholder row when it is empty. visibleItems is the flattened list the
 * adapter reads. insertItem, removeItem and rebuildItems keep it in step with the model, driven by
 * BookmarkModelListener callbacks and by folder toggles. A selection mode, entered by the edit
 * button or a long press, shows check and edit buttons and a footer for removing, moving or
 * opening in the background. Each entry's expanded flag serves as its selection mark, and the drop
 * handler turns list positions into folder indexes for moveChild.
 */
package unnamed;

import com.opera.android.OpThemedToast;
import com.opera.android.custom_views.OperaDialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.opera.android.EventDispatcher;
import com.opera.android.nightmode.NightModeFrameLayout;
import com.opera.android.utilities.Check;
import com.opera.android.utilities.DisplayUtil;
import com.tencent.mtt.R;

import java.util.LinkedList;
import java.util.List;

public class BookmarkFragment extends BasePage {

    private static final int MARGIN = DisplayUtil.dpToPx(20.0f);

    /**
     * Shared model instance; modelListener is registered on it in setupListView and removed in
     * onDestroy.
     */
    private final BookmarkManager2 bookmarkManager = BookmarkManager2.getInstance();
    /**
     * Rows in display order: root children, each open folder's children right after it, and one
     * placeholder row for an open empty folder. Because it is a LinkedList, index lookups and
     * positional inserts walk the list.
     */
    private final List<BookmarkEntry> visibleItems = new LinkedList<>();

    private View pageView;
    private DragSortListView listView;
    private View footerView;
    private View removeButton;
    private View moveButton;
    private View openBgButton;
    private BookmarkAdapter adapter;
    /**
     * Set in setupListView and cleared in onDestroy, so the listener is removed at most once.
     */
    private BookmarkModelListener modelListener;
    /**
     * True while the checkboxes, edit buttons and footer are shown; change it only through
     * setSelectionMode so that list state, selection and footer follow.
     */
    private boolean isSelectionMode;
    /**
     * Created with the fragment and added to LinkSyncManager on the first page creation; sync and
     * login changes only redraw the rows.
     */
    private BookmarkSettingsListener settingsListener = new BookmarkSettingsListener();

    public BookmarkFragment(Context context) {
        super(context, R.layout.fragment_bookmark_content, R.string.bookmarks, R.drawable.indicator_bookmark_icon);
    }

    @Override
    protected View createContextMenu() {
        View menu = LayoutInflater.from(getContext()).inflate(R.layout.bookmark_page_menu, null);
        menu.findViewById(R.id.bookmarks_new_folder_button).setOnClickListener(this);
        menu.findViewById(R.id.bookmarks_import_button).setOnClickListener(this);
        menu.findViewById(R.id.bookmarks_edit_button).setOnClickListener(this);
        return menu;
    }

    @Override
    public View createPageView() {
        // The page is built once and later calls return the cached view, so listeners and handlers
        // are registered only on the first call.
        if (pageView == null) {
            pageView = super.createPageView();

            pageView.setOnClickListener(this);

            footerView = pageView.findViewById(R.id.fragment_action_footer);
            removeButton = footerView.findViewById(R.id.bookmark_bottom_remove);
            moveButton = footerView.findViewById(R.id.bookmark_bottom_move);
            openBgButton = footerView.findViewById(R.id.bookmark_bottom_open_bg);
            removeButton.setOnClickListener(this);
            moveButton.setOnClickListener(this);
            openBgButton.setOnClickListener(this);

            // setupListView needs pageView to be assigned, since it looks up the list and empty
            // views inside it.
            setupListView();

            LinkSyncManager.getInstance().addHandler(settingsListener);
        }
        return pageView;
    }

    @Override
    public void onDestroy() {
        // Guards against onDestroy running before createPageView, or running twice.
        if (modelListener != null) {
            bookmarkManager.removeListener(modelListener);
            modelListener = null;
        }
        LinkSyncManager.getInstance().removeHandlerObj(settingsListener);
    }

    @Override
    public void onClick(View v) {
        // Handles clicks from the page menu, the footer buttons and row children. Back and
        // select-all return early only in selection mode; every other case falls through to the
        // base class handler.
        switch (v.getId()) {
            case R.id.back:
                if (isSelectionMode) {
                    setSelectionMode(false);
                    return;
                }
                break;
            case R.id.bookmarks_import_button:
                bookmarkManager.showMigrateDialog(getContext());
                break;
            case R.id.bookmarks_new_folder_button:
                bookmarkManager.showCreateDialog(getContext(), true);
                break;
            case R.id.select_all_button:
                if (isSelectionMode) {
                    // Acts as a toggle: if every non-placeholder row is already selected,
                    // everything is cleared, otherwise everything is selected.
                    adapter.setAllSelected(!isAllSelected());
                    return;
                }
                break;
            case R.id.bookmarks_edit_button:
                // Selection mode needs at least one row; with an empty list a short toast is shown
                // instead.
                if (visibleItems.size() > 0) {
                    setSelectionMode(true);
                } else {
                    OpThemedToast.makeText(getContext(), getContext().getResources().getString(R.string.savedpage_edit_tip),
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.bookmark_bottom_remove:
                showRemoveDialog();
                break;
            case R.id.bookmark_bottom_move:
                showMoveDialog();
                break;
            case R.id.bookmark_bottom_open_bg:
                // Opening in the background acts on the manager's selection, and the mode is left
                // only when there was something to open.
                if (getSelectedCount() > 0) {
                    bookmarkManager.openSelectedInBackground();
                    setSelectionMode(false);
                }
                break;
            case R.id.bookmark_folder_arrow_icon: {
                // The arrow's tag is the FolderItemView that bound it in bindFolder.
                FolderItemView folderView = (FolderItemView) v.getTag();
                if (folderView != null) {
                    folderView.toggleFolder();
                }
                break;
            }
            case R.id.bookmark_item_check:
                if (isSelectionMode) {
                    BookmarkEntry item = (BookmarkEntry) v.getTag();
                    if (item != null) {
                        // The check's tag is the bound entry. Its index in visibleItems is also
                        // its adapter position, because the adapter reads that list directly.
                        int position = visibleItems.indexOf(item);
                        if (position >= 0) {
                            // The new state is the inverse of the entry's expanded flag, which is
                            // used as its selection mark.
                            v.setSelected(!item.isExpanded());
                            adapter.setItemSelected(position, !item.isExpanded());
                        }
                    }
                }
                break;
            case R.id.bookmark_edit_button:
                if (isSelectionMode) {
                    BookmarkEntry item = (BookmarkEntry) v.getTag();
                    if (item != null) {
                        editItem(item);
                    }
                }
                break;
        }
        super.onClick(v);
    }

    @Override
    public boolean onKeyUp(int keyCode) {
        boolean backPressed = keyCode == KeyEvent.KEYCODE_BACK;

        // In selection mode every key-up is consumed, and back leaves the mode instead of leaving
        // the page.
        if (isSelectionMode) {
            if (backPressed) {
                setSelectionMode(false);
            }
            return true;
        } else {
            // Otherwise the base class gets the first try; an unhandled back goes to handleBack,
            // and back is reported as handled either way.
            boolean handled = super.onKeyUp(keyCode);
            if (!handled && backPressed) {
                handleBack();
            }
            return backPressed || handled;
        }
    }

    /**
     * The root folder is always the current folder, so rows whose parent is the root are top-level
     * and all others are folder children.
     */
    private BookmarkFolder getCurrentFolder() {
        return bookmarkManager.getRootFolder();
    }

    private int getSelectedCount() {
        return bookmarkManager.getSelectedCount();
    }

    private int getSelectedFolderCount() {
        return bookmarkManager.getSelectedFolderCount();
    }

    /**
     * Placeholder rows are skipped, so a list holding only placeholders, or no rows at all, counts
     * as all selected. Only rows on screen are checked; bookmarks inside closed folders are not
     * looked at.
     */
    private boolean isAllSelected() {
        for (BookmarkEntry item : visibleItems) {
            if (BookmarkItem.isHeader(item)) {
                continue;
            }
            if (!item.isExpanded()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Remove is enabled by selected bookmarks or folders, while move and background open need
     * selected bookmarks; the footer shows only in selection mode.
     */
    private void updateBottomBar() {
        int selected = getSelectedCount();
        footerView.setVisibility(isSelectionMode ? View.VISIBLE : View.GONE);
        removeButton.setEnabled(selected > 0 || getSelectedFolderCount() > 0);
        moveButton.setEnabled(selected > 0);
        openBgButton.setEnabled(selected > 0);
    }

    private void onSelectionChanged() {
        updateBottomBar();
        if (isSelectionMode) {
            // The posted count is the manager's selected bookmarks plus its selected folders;
            // nothing is posted outside selection mode.
            int selectableCount = adapter.getSelectableCount();
            EventDispatcher.post(new IndexedFlag(selectableCount, isAllSelected()));
        }
    }

    /**
     * Does nothing when the mode is unchanged. Entering or leaving always clears every visible
     * row's selection, so each session starts empty and none is left behind afterwards.
     */
    private void setSelectionMode(boolean enable) {
        if (isSelectionMode != enable) {
            isSelectionMode = enable;

            listView.b(!isSelectionMode);
            adapter.setAllSelected(false);
            updateBottomBar();

            // Posted only after the flag, the selection and the footer have been updated.
            EventDispatcher.post(new ToggleState(isSelectionMode));
        }
    }

    private void setupListView() {
        // Rows are built before the listener is attached and the adapter is created, so the
        // adapter's first count already matches the model.
        rebuildItems();

        modelListener = new BookmarkModelListener();
        bookmarkManager.addListener(modelListener);

        listView = (DragSortListView) pageView.findViewById(R.id.bookmark_list_view);
        DragSortController controller = createDragController(listView);
        listView.a(controller);
        listView.setOnTouchListener(controller);
        listView.b(true);

        // One listener object takes plain clicks, long clicks and both of the list's drag
        // callbacks.
        BookmarkItemClickListener clickListener = new BookmarkItemClickListener();
        listView.a((DragSortListView.b) clickListener);
        listView.a((DragSortListView.g) clickListener);
        listView.setOnItemClickListener(clickListener);
        listView.setOnItemLongClickListener(clickListener);

        adapter = new BookmarkAdapter();
        listView.setAdapter(adapter);

        // updateEmptyState reads adapter.getCount, so it has to run after the adapter is created.
        listView.setEmptyView(pageView.findViewById(R.id.bookmarks_empty_container));
        updateEmptyState();
    }

    private DragSortController createDragController(DragSortListView listView) {
        DragSortController controller = new DragSortController(listView);
        controller.c(R.id.bookmark_drag);
        controller.b(false);
        controller.a(0);
        controller.b(1);
        return controller;
    }

    /**
     * Called after model changes and after remove or move. When no rows are left it sets the empty
     * text and leaves selection mode, since there is nothing left to select.
     */
    private void updateEmptyState() {
        boolean isEmpty = adapter.getCount() == 0;
        listView.setEmptyView(pageView.findViewById(R.id.bookmarks_empty_container));
        if (isEmpty) {
            TextView textView = (TextView) pageView.findViewById(R.id.bookmark_empty_text);
            textView.setText(R.string.bookmarks_empty);
            setSelectionMode(false);
        }
    }

    private void showRemoveDialog() {
        final int selectedCount = getSelectedCount();
        final int selectedFolderCount = getSelectedFolderCount();
        // There is nothing to confirm when neither bookmarks nor folders are selected.
        if (selectedCount == 0 && selectedFolderCount == 0) {
            return;
        }

        final OperaDialog dialog = new OperaDialog(getContext());
        // Both buttons share this listener; only the positive one deletes, and the dialog is
        // dismissed in every case.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int btn) {
                if (btn == DialogInterface.BUTTON_POSITIVE) {
                    bookmarkManager.deleteSelected();
                    updateEmptyState();
                    setSelectionMode(false);
                }
                dialog.dismiss();
            }
        };

        dialog.setTitle(R.string.remove_button);
        // Any selected folder switches to a general warning; otherwise the message states the
        // number of bookmarks, e.g. 3 when three are selected.
        if (selectedFolderCount > 0) {
            dialog.setMessage(R.string.bookmarks_delete_all_tips);
        } else {
            String text = getContext().getString(R.string.bookmarks_delete_bookmarks_tips, selectedCount);
            dialog.setMessage(text);
        }
        dialog.setPositiveButton(R.string.ok_button, listener);
        dialog.setNegativeButton(R.string.cancel_button, listener);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void showMoveDialog() {
        // Only bookmarks count here, so a selection made of folders alone opens no dialog.
        if (getSelectedCount() == 0) {
            return;
        }

        FolderBrowserDialog dialog = FolderBrowserDialog.newInstance();
        dialog.setListener(new FolderBrowserDialog.FolderListener() {
            @Override
            public void onFolderSelected(BookmarkFolder folder) {
                bookmarkManager.moveSelectedToFolder(folder);
                updateEmptyState();
                setSelectionMode(false);
            }

            @Override
            public void onCancel() {
            }
        });

        dialog.setTitle(R.string.bookmarks_move_to_folder_dialog_title);
        dialog.setSelectText(R.string.bookmarks_move_to_folder_button);

        // Scans only the rows on screen; each selected folder is put on the dialog's disabled
        // list, so it cannot be picked as the target.
        int count = adapter.getCount();
        for (int i = 0; i < count; ++i) {
            if (adapter.isItemSelected(i)) {
                BookmarkEntry item = adapter.getItemAt(i);
                if (item.isFolder()) {
                    dialog.getDisabledFolders().add(item);
                }
            }
        }

        // The dialog is shown by posting it on the event dispatcher rather than directly.
        EventDispatcher.post(new FragmentDialogOperation(dialog));
    }

    private void editItem(BookmarkEntry item) {
        bookmarkManager.showEditDialog(getContext(), item);
    }

    /**
     * The placeholder's parent id is the folder's id, which insertItem and removeItem compare to
     * find the placeholder and drop it.
     */
    private BookmarkItem createPlaceholder(int parentId) {
        String text = getContext().getString(R.string.bookmarks_empty_folder_placeholder_text);
        return BookmarkItem.create(parentId, text);
    }

    /**
     * Inserts an entry at position while keeping the flattening rule that an open folder is
     * followed by its children or, when empty, by one placeholder. When a bookmark becomes the
     * only child of a nested folder, the placeholder right after it is removed. Example: open
     * empty folder F at row 4 with its placeholder at 5; adding bookmark B at 5 pushes the
     * placeholder to 6, where its parent id matches F and it is dropped.
     */
    private void insertItem(int position, BookmarkEntry item) {
        visibleItems.add(position, item);

        if (item.isFolder()) {
            BookmarkFolder folder = (BookmarkFolder) item;
            if (folder.isOpen()) {
                if (folder.getChildCount() > 0) {
                    // Children are added as a block without recursing, so nested rows go only one
                    // level deep.
                    visibleItems.addAll(position + 1, folder.getChildren());
                } else {
                    visibleItems.add(position + 1, createPlaceholder(folder.getId()));
                }
            }
        } else {
            BookmarkFolder parent = bookmarkManager.getParent(item);
            // A count of one means this bookmark is the folder's only child, so the folder's
            // placeholder row is no longer wanted.
            if (parent != getCurrentFolder() && parent.getChildCount() == 1) {
                int nextPos = position + 1;
                if (nextPos < visibleItems.size()) {
                    BookmarkEntry nextItem = visibleItems.get(nextPos);
                    if (BookmarkItem.isHeader(nextItem) && nextItem.getParentId() == parent.getId()) {
                        visibleItems.remove(nextPos);
                    }
                }
            }
        }
    }

    /**
     * Used by rebuildItems for root children; appending runs the same flattening as any insert.
     */
    private void appendItem(BookmarkEntry item) {
        insertItem(visibleItems.size(), item);
    }

    /**
     * Removes an entry's rows: a folder takes its child rows or its placeholder with it, and a
     * bookmark that leaves an open nested folder empty is replaced by a placeholder at the same
     * position. Entries without a row are ignored.
     */
    private void removeItem(BookmarkEntry item) {
        int position = visibleItems.indexOf(item);
        if (position < 0) {
            return;
        }

        visibleItems.remove(position);
        if (item.isFolder()) {
            BookmarkFolder folder = (BookmarkFolder) item;
            if (folder.getChildCount() > 0) {
                // removeAll drops the children wherever they appear; for a closed folder none are
                // listed and the list is unchanged.
                visibleItems.removeAll(folder.getChildren());
            } else if (position < visibleItems.size()) {
                BookmarkEntry nextItem = visibleItems.get(position);
                if (BookmarkItem.isHeader(nextItem) && nextItem.getParentId() == folder.getId()) {
                    visibleItems.remove(position);
                }
            }
        } else {
            BookmarkFolder parent = bookmarkManager.getParent(item);
            // A count of zero means the folder holds nothing more, so an open one gets a
            // placeholder to show that it is empty.
            if (parent != getCurrentFolder() && parent.getChildCount() == 0) {
                if (parent.isOpen()) {
                    BookmarkItem placeholder = createPlaceholder(parent.getId());
                    visibleItems.add(position, placeholder);
                }
            }
        }
    }

    /**
     * Rebuilds from the root's children; open folders bring their child rows in through
     * insertItem.
     */
    private void rebuildItems() {
        visibleItems.clear();
        BookmarkFolder folder = getCurrentFolder();
        for (BookmarkEntry item : folder.getChildren()) {
            appendItem(item);
        }
    }

    /**
     * Runs after a 1 ms delay so the list has taken the latest adapter change; the entry's
     * position is looked up again at that point and the method does nothing if it has no row.
     */
    private void scrollToItem(final BookmarkEntry entry) {
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                int position = visibleItems.indexOf(entry);
                if (position < 0) {
                    return;
                }

                int firstVisible = listView.getFirstVisiblePosition();
                int lastVisible = listView.getLastVisiblePosition();

                // bottom is the last row the entry owns: an open folder at row 10 with 3 children
                // gives 13, and an open empty folder at 10 gives 11 for its placeholder.
                int bottom = position;
                if (entry.isFolder()) {
                    BookmarkFolder folder = (BookmarkFolder) entry;
                    if (folder.isOpen()) {
                        if (folder.getChildCount() > 0) {
                            bottom += folder.getChildCount();
                        } else {
                            bottom += 1;
                        }
                    }
                }

                // Fully visible requires bottom to be strictly above the last visible row, so a
                // block ending on the last visible row still scrolls.
                if (firstVisible <= position && bottom < lastVisible) {
                    return; // Already fully visible
                }

                // extra is never positive: it moves the top row up from position to leave room for
                // the entry's rows, and it is zero when those rows fill the visible span. Example:
                // position 10, bottom 13, visible rows 5 to 12 gives min(0, 3 - 6) = -3, so first
                // is 7, which max(5, 7) keeps at 7.
                int extra = Math.min(0, (bottom - position) - (lastVisible - firstVisible - 1));
                int first = position + extra;
                if (position >= firstVisible) {
                    first = Math.max(firstVisible, first);
                }

                listView.smoothScrollToPositionFromTop(first, 0);
            }
        }, 1L);
    }

    /**
     * Routes row clicks and long clicks through handleItemClick and applies drops in b.
     */
    private class BookmarkItemClickListener
            implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
            DragSortListView.b, DragSortListView.g {

        @Override
        public void onItemClick(AdapterView<?> view, View target, int position, long id) {
            handleItemClick(view, target, position, id, isSelectionMode, false);
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> view, View target, int position, long id) {
            // The mode before the press is kept: a long press outside selection mode enters it,
            // and handleItemClick uses the old value to tell that case apart.
            boolean selectionMode = isSelectionMode;
            if (!isSelectionMode) {
                setSelectionMode(true);
            }
            handleItemClick(view, target, position, id, selectionMode, true);
            return true;
        }

        /**
         * For folders, a long press that has just entered selection mode checks the folder, while
         * plain clicks and long presses already in selection mode click the arrow, which toggles
         * the folder. Bookmarks open in the current tab and post a back event outside selection
         * mode, or toggle their check inside it; placeholder rows do nothing.
         */
        private void handleItemClick(AdapterView<?> view, View target, int position, long id,
                                     boolean selectionMode, boolean longClick) {
            // The item is read by position from the list's own adapter.
            BookmarkEntry item = (BookmarkEntry) ((DragSortListView) view).getAdapter().getItem(position);
            if (item == null) {
                return;
            }

            if (item.isFolder()) {
                if (!selectionMode && isSelectionMode) {
                    clickChildById(target, R.id.bookmark_item_check);
                }
                if (selectionMode || !longClick) {
                    clickChildById(target, R.id.bookmark_folder_arrow_icon);
                }
            } else if (BookmarkItem.isHeader(item)) {
                // Ignore
            } else if (!isSelectionMode) {
                BookmarkActions.openBookmarkInCurrentTab((BookmarkItem) item);
                EventDispatcher.post(new BackEvent());
            } else {
                clickChildById(target, R.id.bookmark_item_check);
            }
        }

        /**
         * A click is simulated by passing the child view to the fragment's onClick, which
         * dispatches on its id and reads its tag; a row without that child is ignored.
         */
        private void clickChildById(View view, int id) {
            View child = view.findViewById(id);
            if (child != null) {
                BookmarkFragment.this.onClick(child);
            }
        }

        @Override
        public void a(int i, int i2) {
        }

        /**
         * Handles a drop from row from to row to by turning both rows into a parent folder and
         * index, then calling moveChild. A folder dropped onto an open folder, or among a nested
         * folder's children other than the last, shows a tip and stays where it was; dropped on a
         * nested folder's last child, it lands after that folder in its parent.
         */
        @Override
        public void b(int from, int to) {
            if (from == to) {
                return;
            }

            // Placeholder rows cannot be moved; reaching here hits the ALWAYS_FALSE_DBG check and
            // nothing moves.
            BookmarkEntry fromItem = adapter.getItemAt(from);
            if (BookmarkItem.isHeader(fromItem)) {
                Check.ALWAYS_FALSE_DBG();
                return;
            }

            BookmarkFolder fromFolder = bookmarkManager.getParent(fromItem);
            int fromIndex = fromFolder.indexOf(fromItem);
            BookmarkEntry toItem = adapter.getItemAt(to);
            // When dragging upward, the row above the drop slot becomes the anchor so that the
            // entry goes after it; at row 0 there is no row above, and the entry takes the first
            // row's index.
            if (to > 0 && from > to) {
                toItem = adapter.getItemAt(to - 1);
            }

            BookmarkFolder toFolder = bookmarkManager.getParent(toItem);
            int toIndex = toFolder.indexOf(toItem);
            // after is 1 when the entry goes behind the anchor row instead of into its index.
            int after = 0;

            if (to != 0) {
                if (fromItem.isFolder()) {
                    boolean adjust = false;
                    if (toItem.isFolder()) {
                        BookmarkFolder destTreeFolder = (BookmarkFolder) toItem;
                        adjust = destTreeFolder.isOpen();
                    } else if (toFolder != getCurrentFolder()) {
                        if (toIndex != (toFolder.getChildCount() - 1)) {
                            adjust = true;
                        } else {
                            // A folder dropped on a nested folder's last child is re-anchored on
                            // that folder itself, one level up, and goes right after it.
                            toItem = toFolder;
                            toFolder = bookmarkManager.getParent(toFolder);
                            toIndex = toFolder.indexOf(toItem);
                            adjust = false;
                        }
                    }
                    if (adjust) {
                        // Falling back to the source folder and index turns the move into a no-op,
                        // which the check below then skips.
                        bookmarkManager.showTip(R.string.bookmarks_not_support_multilevel_folders_tip);
                        toFolder = fromFolder;
                        toIndex = fromIndex;
                    } else {
                        after = 1;
                    }
                } else if (toItem.isFolder()) {
                    BookmarkFolder destTreeFolder = (BookmarkFolder) toItem;
                    // A bookmark dropped on an open folder becomes its first child; on a closed
                    // folder it goes right after the folder.
                    if (destTreeFolder.isOpen()) {
                        toFolder = destTreeFolder;
                        toIndex = 0;
                    } else {
                        after = 1;
                    }
                } else {
                    after = 1;
                }
            }

            // Only scheduled here; it runs after the move and looks up the entry's new position.
            scrollToItem(fromItem);

            // The +1 is applied only across folders or when moving up; moving down within one
            // folder keeps the anchor's index. Example: in one folder, dragging index 2 below
            // index 5 passes 5, while dragging index 5 below index 1 passes 2.
            if (after != 0 && (fromFolder != toFolder || from > to)) {
                toIndex++;
            }

            // Only a real change reaches the manager, followed by a redraw.
            if (fromFolder != toFolder || fromIndex != toIndex) {
                bookmarkManager.moveChild(fromFolder, fromIndex, toFolder, toIndex);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Mirrors model changes into visibleItems, then redraws and rechecks the empty state; moves
     * only redraw, and a load rebuilds every row.
     */
    private class BookmarkModelListener implements BookmarkManager2.BookmarkListener {

        @Override
        public void onItemAdded(BookmarkEntry entry) {
            // An entry that already has a row hits the ALWAYS_FALSE_DBG check and is not inserted
            // a second time.
            if (visibleItems.contains(entry)) {
                Check.ALWAYS_FALSE_DBG();
                return;
            }

            BookmarkFolder root = getCurrentFolder();
            BookmarkFolder parent = bookmarkManager.getParent(entry);
            // Folders are always inserted, whatever their parent's state.
            if (!entry.isFolder() && !parent.isOpen()) {
                return; // Children of a collapsed folder are not shown
            }

            int position;
            if (parent == root) {
                // At the root the row goes after the previous sibling and all the rows it owns.
                // Example: a previous sibling that is an open folder at row 3 with 2 children
                // gives 3 + 2 + 1 = 6; with no previous id the entry goes first.
                if (!entry.hasPreviousId()) {
                    position = 0;
                } else {
                    BookmarkEntry sibling = bookmarkManager.getItem(entry.getPreviousId());
                    position = visibleItems.indexOf(sibling);
                    // A previous sibling without a row hits the ALWAYS_FALSE_DBG check, and the
                    // add is skipped.
                    if (position < 0) {
                        Check.ALWAYS_FALSE_DBG();
                        return;
                    }
                    if (sibling.isFolder()) {
                        BookmarkFolder folder = (BookmarkFolder) sibling;
                        if (folder.isOpen()) {
                            if (folder.getChildCount() > 0) {
                                position += folder.getChildCount();
                            } else {
                                position += 1;
                            }
                        }
                    }
                    position += 1;
                }
            } else {
                int offset = visibleItems.indexOf(parent);
                if (offset < 0) {
                    Check.ALWAYS_FALSE_DBG();
                    return;
                }
                // Inside a folder, rows follow the folder's child order. Example: folder at row 4
                // and entry at child index 2 gives row 7; for an empty open folder, index 0 gives
                // row 5, ahead of the placeholder that insertItem then drops.
                position = offset + parent.indexOf(entry) + 1;
            }
            insertItem(position, entry);
            adapter.notifyDataSetChanged();
            updateEmptyState();
        }

        @Override
        public void onItemRemoved(BookmarkEntry entry) {
            // removeItem ignores entries that have no row, so removing a hidden child only
            // redraws.
            removeItem(entry);
            adapter.notifyDataSetChanged();
            updateEmptyState();
        }

        /**
         * No rows are changed here; the views are only redrawn.
         */
        @Override
        public void onItemMoved(BookmarkEntry entry1, BookmarkEntry entry2) {
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onLoaded() {
            rebuildItems();
            adapter.notifyDataSetChanged();
            updateEmptyState();
        }
    }

    /**
     * Common row container: full width and wrapped height, with the given layout inflated into it.
     */
    class BookmarkItemBase extends NightModeFrameLayout {
        protected BookmarkItemBase(Context context, int layout) {
            super(context);
            setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
            View.inflate(context, layout, this);
        }
    }

    class BookmarkItemView extends BookmarkItemBase {
        BookmarkItemView(Context context) {
            super(context, R.layout.indicator_bookmark_item_view);

            initViews(context);
        }

        private void initViews(Context context) {
            // Row children are made non-focusable so the row itself still receives the list's item
            // clicks.
            View dragHandle = findViewById(R.id.bookmark_drag);
            dragHandle.setFocusable(false);

            ImageView edit = (ImageView) findViewById(R.id.bookmark_edit_button);
            edit.setFocusable(false);
        }

        /**
         * Rebinds every child on each call, since rows are recycled between bookmarks. Top-level
         * bookmarks get a bordered background and no left gap, while folder children show the gap.
         * In selection mode the icon and drag handle hide and the edit and check buttons show,
         * each tagged with the item for onClick.
         */
        void bindBookmark(BookmarkItem item) {
            boolean isCurrentFolder = item.getParentId() == getCurrentFolder().getId();
            if (isCurrentFolder) {
                setBackgroundResource(R.drawable.bookmark_item_with_borders_bg);
            } else {
                // Zero clears the background, so a recycled row drops the border.
                setBackgroundResource(0);
            }
            findViewById(R.id.bookmark_item_left_gap).setVisibility(isCurrentFolder ? View.GONE : View.VISIBLE);

            ImageView icon = (ImageView) findViewById(R.id.bookmark_item_icon);

            IconCache iconCache = IconCache.getInstance();
            Bitmap iconBitmap = iconCache.getBookmarkBitmap(item);
            if (iconBitmap != null) {
                icon.setImageBitmap(iconBitmap);
            } else {
                // Clearing the drawable keeps a recycled row from showing another bookmark's icon.
                icon.setImageDrawable(null);
            }
            icon.setVisibility(isSelectionMode ? GONE : VISIBLE);

            TextView titleView = (TextView) findViewById(R.id.bookmark_title_text);
            titleView.setText(item.getTitle());

            TextView urlView = (TextView) findViewById(R.id.bookmark_url_text);
            // The same url is shown here and is the value BookmarkActions navigates
            // to.
            String url = item.getUrl();
            urlView.setText(url);

            findViewById(R.id.bookmark_drag).setVisibility(isSelectionMode ? GONE : VISIBLE);

            ImageView editView = (ImageView) findViewById(R.id.bookmark_edit_button);
            editView.setVisibility(isSelectionMode ? VISIBLE : GONE);
            editView.setOnClickListener(BookmarkFragment.this);
            editView.setTag(item);

            ImageView checkView = (ImageView) findViewById(R.id.bookmark_item_check);
            checkView.setVisibility(isSelectionMode ? VISIBLE : GONE);
            // The check shows the item's expanded flag, which serves as its selected state.
            checkView.setSelected(item.isExpanded());
            checkView.setOnClickListener(BookmarkFragment.this);
            checkView.setTag(item);
        }
    }

    class PlaceholderItemView extends BookmarkItemBase {
        PlaceholderItemView(Context context) {
            super(context, R.layout.indicator_bookmark_placeholder_view);
        }
    }

    /**
     * Row for a folder; it keeps the bound folder so that the arrow, whose tag is this view, can
     * toggle it.
     */
    class FolderItemView extends BookmarkItemBase {
        private BookmarkFolder folder;
        private ImageView arrowView;
        private ImageView dragHandle;

        FolderItemView(Context context) {
            super(context, R.layout.indicator_bookmark_folder_view);

            initViews(context);
        }

        private void initViews(Context context) {
            arrowView = (ImageView) findViewById(R.id.bookmark_folder_arrow_icon);
            arrowView.setFocusable(false);

            dragHandle = (ImageView) findViewById(R.id.bookmark_drag);
            dragHandle.setFocusable(false);

            ImageView edit = (ImageView) findViewById(R.id.bookmark_edit_button);
            edit.setFocusable(false);
        }

        void bindFolder(BookmarkFolder item) {
            folder = item;

            ImageView iconView = (ImageView) findViewById(R.id.bookmark_item_icon);
            iconView.setVisibility(isSelectionMode ? GONE : VISIBLE);
            // Closed folders show the plain icon and open ones the expanded icon.
            int iconResId = !item.isOpen() ? R.drawable.folder_icon : R.drawable.folder_expanded;
            iconView.setImageResource(iconResId);

            TextView text = (TextView) findViewById(R.id.bookmark_title_text);
            text.setText(item.getTitle());

            arrowView.setOnClickListener(BookmarkFragment.this);
            arrowView.setTag(this);

            ImageView editView = (ImageView) findViewById(R.id.bookmark_edit_button);
            editView.setVisibility(isSelectionMode ? VISIBLE : GONE);
            editView.setOnClickListener(BookmarkFragment.this);
            editView.setTag(item);

            ImageView checkView = (ImageView) findViewById(R.id.bookmark_item_check);
            checkView.setVisibility(isSelectionMode ? VISIBLE : GONE);
            checkView.setSelected(item.isExpanded());
            checkView.setOnClickListener(BookmarkFragment.this);
            checkView.setTag(item);

            updateArrow();
            updateDragHandle();
        }

        /**
         * Toggles by removing the folder's rows, flipping its open state and inserting it again at
         * the same position, so that the flattening adds its children or a placeholder. It needs
         * the folder to have a row and a uuid in the manager's item info; otherwise the
         * ALWAYS_FALSE_DBG check is hit and nothing changes.
         */
        void toggleFolder() {
            int position = visibleItems.indexOf(folder);
            if (position >= 0 && bookmarkManager.getItemInfo(folder.getId()).uuid != null) {
                removeItem(folder);
                folder.setOpen(!folder.isOpen());
                insertItem(position, folder);
                scrollToItem(folder);
                updateArrow();
                updateDragHandle();
                adapter.notifyDataSetChanged();
                return;
            }
            Check.ALWAYS_FALSE_DBG();
        }

        private void updateArrow() {
            int arrowResId = !folder.isOpen()
                    ? R.drawable.history_section_collapsed : R.drawable.history_section_expanded;
            arrowView.setImageResource(arrowResId);
        }

        private void updateDragHandle() {
            // The drag handle shows only for closed folders outside selection mode.
            boolean visible = !isSelectionMode && !folder.isOpen();
            dragHandle.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    /**
     * Reads visibleItems directly, so every change to that list must be followed by
     * notifyDataSetChanged.
     */
    class BookmarkAdapter extends BaseAdapter {
        @Override
        public int getViewTypeCount() {
            // Three row kinds, folders 0, bookmarks 1 and placeholders 2, so that recycled views
            // always match their kind.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            if (position < 0 || position >= getCount()) {
                return AdapterView.ITEM_VIEW_TYPE_IGNORE;
            }

            BookmarkEntry item = getItemAt(position);
            if (item.isFolder()) {
                return 0;
            } else if (BookmarkItem.isHeader(item)) {
                return 2;
            } else {
                return 1;
            }
        }

        @Override
        public Object getItem(int position) {
            return visibleItems.get(position);
        }

        private BookmarkEntry getItemAt(int position) {
            return (BookmarkEntry) getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).hashCode();
        }

        @Override
        public int getCount() {
            return visibleItems.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BookmarkEntry item = getItemAt(position);
            boolean isFolder = item.isFolder();
            boolean isContent = BookmarkItem.isHeader(item);

            // Because getItemViewType separates the three kinds, a recycled view is of the
            // matching class and the casts below hold.
            if (convertView == null) {
                if (isFolder) {
                    convertView = new FolderItemView(getContext());
                } else if (isContent) {
                    convertView = new PlaceholderItemView(getContext());
                } else {
                    convertView = new BookmarkItemView(getContext());
                }
            }

            // Placeholder views carry no data and are not bound.
            if (isFolder) {
                ((FolderItemView) convertView).bindFolder((BookmarkFolder) item);
            } else if (!isContent) {
                ((BookmarkItemView) convertView).bindBookmark((BookmarkItem) item);
            }

            return convertView;
        }

        private int getSelectableCount() {
            return getSelectedCount() + getSelectedFolderCount();
        }

        private boolean isItemSelected(int position) {
            return getItemAt(position).isExpanded();
        }

        /**
         * Acts only on a real change. Selecting or clearing a folder does the same to all of its
         * bookmarks, and clearing a bookmark also clears its parent's flag. The footer and posted
         * state are then updated and the list redrawn.
         */
        private void setItemSelected(int position, boolean selected) {
            if (isItemSelected(position) != selected) {
                BookmarkEntry entry = getItemAt(position);
                entry.setExpanded(selected);

                if (entry.isFolder()) {
                    for (BookmarkItem child : ((BookmarkFolder) entry).getBookmarks()) {
                        child.setExpanded(selected);
                    }
                } else if (!entry.isExpanded()) {
                    // Deselecting a bookmark also deselects its folder
                    bookmarkManager.getParent(entry).setExpanded(false);
                }

                onSelectionChanged();
                notifyDataSetChanged();
            }
        }

        /**
         * Covers every visible row, placeholders included, and all bookmarks of each visible
         * folder even when it is closed, so bookmarks without rows are set through their folder.
         */
        private void setAllSelected(boolean selected) {
            for (BookmarkEntry entry : visibleItems) {
                entry.setExpanded(selected);
                if (entry.isFolder()) {
                    for (BookmarkItem child : ((BookmarkFolder) entry).getBookmarks()) {
                        child.setExpanded(selected);
                    }
                }
            }

            onSelectionChanged();
            notifyDataSetChanged();
        }
    }

    /**
     * Sync completion and login changes only redraw the rows, and the start of a sync is ignored.
     */
    class BookmarkSettingsListener implements SyncObserver {
        @Override
        public void onSyncStarting(ChangeWriter out) {
        }

        @Override
        public void onSyncDone(boolean empty) {
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onLoginChanged(boolean logged) {
            adapter.notifyDataSetChanged();
        }
    }
}
