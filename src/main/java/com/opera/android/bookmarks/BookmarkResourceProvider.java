/*
 * Builds and drives the bookmarks panel: a drag-sortable list of the current folder, a footer with
 * two buttons, an edit-mode switch and a sync status display. getContentView builds the view once
 * and must run before the other methods, because they read rootView and listAdapter. It wires the
 * list through setupListView, createAdapter and openFolder. Helper classes in this package keep a
 * reference back here and call its package-private methods. In edit mode the footer buttons change
 * from sync time and sync to move-to-folder and open-in-background, enabled according to the
 * adapter's selection count.
 */
package com.opera.android.bookmarks;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.opera.android.EventDispatcher;
import com.opera.android.OpThemedToast;
import com.opera.android.ShowFragmentOperation;
import com.opera.android.ShowSyncSettingOperation;
import com.opera.android.bookmarkhistory.BookmarkHistoryEditModeEvent;
import com.opera.android.bookmarkhistory.FragmentDismissEvent;
import com.opera.android.bookmarkhistory.FragmentUpdateTitleEvent;
import com.opera.android.bookmarkhistory.IndicatorProviderResource;
import com.opera.android.bookmarkhistory.SelectedItemEvent;
import com.opera.android.browser.Browser;
import com.opera.android.browser.BrowserGotoOperation;
import com.opera.android.custom_views.OperaDialog;
import com.opera.android.custom_views.ViewPopupMenu;
import com.opera.android.oupengsync.LinkClient;
import com.opera.android.statistic.EventLogger;
import com.opera.android.usercenter.AuthClient;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.DisplayUtil;
import com.opera.android.utilities.SystemUtil;
import com.drarino.browser.R;

import java.util.ArrayList;
import java.util.List;

public class BookmarkResourceProvider extends IndicatorProviderResource {

    /**
     * Favicon edge length in pixels: 20 dp converted for the display, used for both width and
     * height.
     */
    final static int iconSize = DisplayUtil.dpToPx(20.0F);
    View rootView;
    /**
     * When true, rows show checks and drag handles, taps toggle checks, and the footer acts on the
     * selection.
     */
    boolean editMode;

    // 0: normal, 1: syncing, 2: sync succeeded, 3: sync failed, 4: ready to sync
    int syncState = 0;
    /**
     * Shown on the caption button outside edit mode. It stays empty until a sync succeeds.
     */
    String syncTime = "";
    /**
     * A single shared instance, so a pending reset can be cancelled with removeCallbacks before it
     * is posted again.
     */
    final Runnable syncResetTask = new RefreshRunnable(this);

    BookmarkListAdapter listAdapter;
    private DragSortListView listView;
    private ViewPopupMenu popupMenu;
    private PopupItemSelectListener popupItemSelectListener;
    private SpannableStringBuilder loginText;
    private SyncListener syncListener;
    private BookmarkChangeListener bookmarkChangeListener;

    public BookmarkResourceProvider(Context context) {
        super(context, R.layout.fragment_bookmark_content, R.string.bookmarks, R.drawable.indicator_bookmark_icon);
    }

    /**
     * Ties drag handling to the row's drag handle view.
     */
    private DragSortController createDragController(DragSortListView listView) {
        DragSortController sortController = new DragSortController(listView);
        sortController.c(R.id.bookmark_drag);
        sortController.b(false);
        sortController.a(1);
        sortController.b(1);
        return sortController;
    }

    /**
     * Flattens a folder tree depth first in list order, e.g. [A, folder[B, C], D] gives [A, B, C,
     * D]. Empty folders add nothing.
     */
    private static List collectBookmarks(BookmarkFolder folder) {
        List list = new ArrayList();

        for (int i = 0; i < folder.getEntryCount(); i++) {
            BookmarkEntry entry = folder.getEntry(i);
            if (entry.isFolder()) {
                list.addAll(collectBookmarks((BookmarkFolder) entry));
            } else {
                list.add((Bookmark) entry);
            }
        }
        return list;
    }

    /**
     * The menu and its listener are built once and then reused. Each call only updates the anchor
     * and the entry read from the button's tag.
     */
    private void showPopupMenu(View spawner) {
        BookmarkEntry entry = (BookmarkEntry) spawner.getTag();
        if (popupMenu == null) {
            popupMenu = new BookmarkPopupMenu(this, getContext());
            popupItemSelectListener = new PopupItemSelectListener(this);
            popupMenu.inflate(R.layout.bookmark_history_popup, popupItemSelectListener);
        }
        popupMenu.setSpawner(new PopupSpawner(this, spawner));
        popupItemSelectListener.setEntry(entry);
        SystemUtil.getActivity().showPopup(popupMenu);
    }

    void openInBackgroundTab(Bookmark bookmark) {
        EventDispatcher.post(new BrowserGotoOperation(bookmark.getUrl(), Browser.UrlOrigin.Bookmark, BrowserGotoOperation.GotoType.NEW_TAB_BACKGROUND));
    }

    /**
     * Does nothing when the entry is not in the shown folder. The checked state at the entry's
     * index is dropped before the manager deletes the entry, so the states keep matching the
     * folder.
     */
    void removeEntry(BookmarkEntry entry) {
        BookmarkFolder folder = listAdapter.getFolder();
        BookmarkManager bmm = BookmarkManager.getInstance();
        int i = folder.indexOfEntry(entry);
        if (i >= 0) {
            listAdapter.removeChecked(i);
            // Deletion goes through the manager's selection: the entry is selected, then the
            // selection is deleted.
            bmm.selectEntry(entry);
            bmm.deleteSelected();
            updateEmptyState();
        }
    }

    void editEntry(BookmarkEntry entry) {
        BookmarkFolder folder = listAdapter.getFolder();
        int index = folder.indexOfEntry(entry);
        // The index is captured now so that RestoreRunnable can tell, after the editor closes,
        // whether the entry has left its position.
        BookmarkManager.getInstance().showEditorDialog(getContext(), entry, new RestoreRunnable(this, entry, index));
    }

    void openFolder(BookmarkFolder folder) {
        // Resets the checked states to the new folder's size before the manager's current folder
        // and the title are updated.
        listAdapter.setFolder(folder);
        BookmarkManager.getInstance().setCurrentFolder(folder, true);
        EventDispatcher.post(new FragmentUpdateTitleEvent(folder.getTitle()));
        updateEmptyState();
    }

    /**
     * Sets the edit-mode button's label to a done label in edit mode and to a manage label
     * otherwise, then refreshes the footer.
     */
    void updateEditButtons(boolean editMode) {
        ((TextView) rootView.findViewById(R.id.edit_mode_button)).setText(editMode ? R.string.download_status_completed : R.string.bookmarks_edit_manage);
        updateActionBar(editMode);
    }

    void showToastMessage(int resId) {
        Context context = getContext();
        OpThemedToast.makeText(context, context.getString(resId), Toast.LENGTH_SHORT).show();
    }

    void updateActionBar(boolean editMode) {
        TextView func1 = (TextView) rootView.findViewById(R.id.action_caption);
        // In edit mode the caption button offers move-to-folder; otherwise it shows the last sync
        // time.
        func1.setText(editMode ? getContext().getResources().getString(R.string.bookmarks_move_to_folder_button) : syncTime);
        func1.setEnabled(editMode && listAdapter.getSelectedCount() > 0);

        TextView func2 = (TextView) rootView.findViewById(R.id.bookmark_sync);
        // The edit-mode label is the default. Outside edit mode, syncState picks the label and an
        // optional status icon.
        int text = R.string.bookmarks_load_background_button;
        int drawableRes = 0;
        if (!editMode) {
            switch (syncState) {
                case 1:
                    text = R.string.drarino_sync_waiting;
                    break;
                case 2:
                    drawableRes = R.drawable.bookmark_sync_success;
                    text = R.string.bookmarks_sync_success;
                    break;
                case 3:
                    drawableRes = R.drawable.bookmark_sync_fail;
                    text = R.string.bookmarks_sync_fail;
                    break;
                case 4:
                    text = R.string.bookmarks_sync_button;
                    break;
                default:
                    text = R.string.drarino_sync_normal;
            }
        }

        int padding = getContext().getResources().getDimensionPixelSize(R.dimen.bookmark_sync_button_padding);
        // The left padding is removed when an icon is drawn.
        func2.setPadding(drawableRes == 0 ? padding : 0, 0, padding, 0);
        func2.setCompoundDrawablesWithIntrinsicBounds(drawableRes, 0, 0, 0);
        func2.setText(text);

        // In edit mode the buttons are enabled according to the selection. Outside it, the caption
        // button is disabled and the sync button stays tappable.
        if (editMode) {
            updateSelectionState();
        } else {
            func1.setEnabled(false);
            func2.setEnabled(true);
        }
    }

    final void updateSelectionState() {
        // Outside edit mode, updateActionBar manages the buttons instead.
        if (editMode) {
            int selected = listAdapter.getSelectedCount();
            View moveButton = rootView.findViewById(R.id.action_caption);
            View button = rootView.findViewById(R.id.bookmark_sync);
            // Moving is disabled when any checked row is a folder; open-in-background only needs
            // some selection.
            moveButton.setEnabled(selected > 0 && !hasSelectedFolder());
            button.setEnabled(selected > 0);
            // The flag is true only when every row is checked and there is at least one row: 3 of
            // 3 gives true, 0 of 0 gives false.
            EventDispatcher.post(new SelectedItemEvent(selected, selected != 0 && (selected == listAdapter.getCount())));
        }
    }

    private boolean hasSelectedFolder() {
        BookmarkFolder folder = listAdapter.getFolder();
        int count = listAdapter.getCount();
        for (int i = 0; i < count; i++) {
            if (listAdapter.isChecked(i) && folder.getEntry(i).isFolder()) {
                return true;
            }
        }
        return false;
    }

    final void toggleEditMode() {
        // Each switch unchecks all rows, so a selection never carries over between modes.
        editMode = !editMode;
        listAdapter.setAllChecked(false);
        updateEditButtons(editMode);
        EventDispatcher.post(new BookmarkHistoryEditModeEvent(editMode));
    }

    private void setupListView() {
        listView = (DragSortListView) rootView.findViewById(R.id.bookmark_list_view);
        DragSortController floatViewMgr = createDragController(listView);
        listView.setFloatViewManager(floatViewMgr);
        listView.setOnTouchListener(floatViewMgr);
        listView.setDragEnabled(true);
        // One listener instance serves drop, remove, item click and long click.
        BookmarkListListener listener = new BookmarkListListener(this);
        listView.setDropListener(listener);
        listView.setRemoveListener(listener);
        listView.setOnItemClickListener(listener);
        listView.setOnItemLongClickListener(listener);
        // createAdapter also opens the manager's current folder, so the adapter has a folder
        // before the list first asks for its count.
        listView.setAdapter(createAdapter());
        listView.setEmptyView(rootView.findViewById(R.id.bookmarks_empty_container));
        updateEmptyState();
    }

    final void updateEmptyState() {
        boolean logged = AuthClient.getInstance().isLoggedIn();
        boolean current_folder_is_empty = listAdapter.getCount() == 0;
        // The footer is hidden only when the user is logged out and the folder is empty.
        rootView.findViewById(R.id.fragment_action_footer).setVisibility((logged || !current_folder_is_empty) ? View.VISIBLE : View.GONE);

        TextView textView = (TextView) rootView.findViewById(R.id.bookmark_empty_text);
        if (current_folder_is_empty) {
            if (logged) {
                textView.setText(R.string.bookmarks_empty);
            } else {
                // Logged-out users get text with a clickable login span. LinkMovementMethod is
                // needed for the span to receive taps.
                textView.setText(createLoginLinkText());
                textView.setMovementMethod(LinkMovementMethod.getInstance());
            }

            // An empty folder leaves edit mode.
            if (editMode){
                toggleEditMode();
            }
        } else {
            listView.setEmptyView(rootView.findViewById(R.id.bookmarks_empty_container));
        }
    }

    private SpannableStringBuilder createLoginLinkText() {
        // Built once and then cached.
        if (loginText == null) {
            String emptytext = getContext().getString(R.string.bookmarks_empty_text_login);
            String login = getContext().getString(R.string.bookmarks_sync_login);
            String link = "_SYNC_LOGIN_";
            // The span offset is found in the unreplaced text. With a single placeholder, the text
            // before it is unchanged by the replace, so the offset still holds: 'Tap _SYNC_LOGIN_
            // now' with 'log in' spans 4 to 10.
            int startPos = emptytext.lastIndexOf(link);
            String emptytext_link = emptytext.replace(link, login);

            int loginColor = getContext().getResources().getColor(R.color.bookmark_sync_login_color);
            LoginSpan loginSpan = new LoginSpan(this, loginColor);

            loginText = new SpannableStringBuilder(emptytext_link);
            loginText.setSpan(loginSpan, startPos, startPos + login.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        return loginText;
    }

    private ListAdapter createAdapter() {
        listAdapter = new BookmarkListAdapter(this);
        bookmarkChangeListener = new BookmarkChangeListener(this);
        // Registered here and removed in onDestroy.
        BookmarkManager.getInstance().addListener(bookmarkChangeListener);

        openFolder(BookmarkManager.getInstance().getCurrentFolder());
        return listAdapter;
    }


    private void confirmDeleteAll() {
        BookmarkFolder folder = listAdapter.getFolder();
        boolean has_folder = false;
        // Stops at the first checked folder. Selections without folders are deleted without a
        // confirm dialog.
        for (int i = 0; i < folder.getEntryCount(); i++) {
            has_folder = listAdapter.isChecked(i) && folder.getEntry(i).isFolder();
            if (has_folder) {
                break;
            }
        }

        if (! has_folder) {
            deleteSelected();
        } else {
            OperaDialog dialog = new OperaDialog(getContext());
            DeleteAllDialogListener listener = new DeleteAllDialogListener(this, dialog);

            TextView message = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.bookmark_menu_item, null, false);
            message.setText(R.string.bookmarks_delete_all_tips);

            dialog.setTitle(R.string.remove_button);
            dialog.setPositiveButton(R.string.ok_button, listener);
            dialog.setNegativeButton(R.string.cancel_button, listener);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCustomView(message);
            dialog.show();
        }
    }

    final void deleteSelected() {
        BookmarkFolder folder = listAdapter.getFolder();
        BookmarkManager bmm = BookmarkManager.getInstance();
        int count = listAdapter.getCount();

        for (int i = 0; i < count; i++) {
            if (listAdapter.isChecked(i)) {
                // Checked entries are gathered into the manager's selection and deleted in one
                // call.
                bmm.selectEntry(folder.getEntry(i));
            }
        }

        bmm.deleteSelected();
        // clearChecked drops the checked states, matching the rows just removed from the folder.
        listAdapter.clearChecked();
        updateEmptyState();
    }

    private void openSelectedInBackground() {
        ArrayList bookmarks = new ArrayList();
        int count = listAdapter.getCount();

        for (int i = 0; i < count; i++) {
            if (listAdapter.isChecked(i)) {
                BookmarkEntry entry = (BookmarkEntry) listAdapter.getItem(i);

                // A checked folder contributes every bookmark under it, at any depth.
                if (entry.isFolder()) {
                    List children = collectBookmarks((BookmarkFolder) entry);
                    bookmarks.addAll(children);
                } else {
                    bookmarks.add((Bookmark) entry);
                }
            }
        }

        // The toast appears only when at least one tab will open; the event is logged either way.
        if (bookmarks.size() > 0) {
            showToastMessage(R.string.bookmarks_history_load_background_toast);
        }

        for (Bookmark bookmark : (ArrayList<Bookmark>) bookmarks) {
            openInBackgroundTab(bookmark);
        }
        EventLogger.logEventFlagged(EventLogger.Scope.UI, true, EventLogger.Name.BOOKMARK_OPEN_URL_BACKGROUND_IN_EDIT.getValue());
    }

    private void syncBookmarks() {
        // Logged-out users are sent to sync settings instead of syncing.
        if (!AuthClient.getInstance().isLoggedIn()) {
            openSyncSettings();
            EventLogger.logEventFlagged(EventLogger.Scope.UI, true, EventLogger.Name.TRY_SYNC_IN_BOOKMARK.getValue());
        } else {
            if (DeviceInfoUtils.isNetworkAvailable(getContext())) {
                // A sync already in progress is not started again.
                if (syncState != 1) {
                    LinkClient.getInstance().startSync();
                    EventLogger.logEventFlagged(EventLogger.Scope.UI, true, EventLogger.Name.SYNC_IN_BOOKMARK.getValue());
                }
            } else {
                showToastMessage(R.string.drarino_sync_network_not_available);
                // Without network, the state is set so that the button offers sync again.
                syncState = 4;
                updateActionBar(editMode);
            }
        }
    }

    final void openSyncSettings() {
        // The panel is dismissed before sync settings are shown.
        EventDispatcher.post(new FragmentDismissEvent());
        EventDispatcher.post(new ShowSyncSettingOperation(true));
    }

    @Override
    public View getContentView() {
        // Built once; later calls return the cached view.
        if (rootView == null) {
            View view = super.getContentView();
            view.setOnClickListener(this);
            view.findViewById(R.id.edit_mode_button).setOnClickListener(this);
            view.findViewById(R.id.action_caption).setOnClickListener(this);
            view.findViewById(R.id.bookmark_sync).setOnClickListener(this);
            // rootView is assigned before setupListView, which reads it through updateEmptyState.
            rootView = view;

            setupListView();

            syncListener = new SyncListener(this);
            LinkClient.getInstance().addListener(syncListener);
            // Logged-in users start ready to sync; others start in the normal state.
            syncState = AuthClient.getInstance().isLoggedIn() ? 4 : 0;
            updateEditButtons(false);
        }
        return rootView;
    }

    @Override
    public View getContextMenuView() {
        View view = super.getContextMenuView();
        if (view != null) {
            // A new folder can only be created while the root folder is shown.
            view.findViewById(R.id.bookmarks_new_folder_button).setEnabled(listAdapter.getFolder() == BookmarkManager.getInstance().getRootFolder());
        }
        return view;
    }

    @Override
    public boolean handleKeyCode(int keyCode) {
        // In edit mode every key is consumed, and back leaves edit mode. Otherwise the base class
        // handles the key first. An unhandled back goes up one folder or closes the panel, and
        // back always counts as handled.
        boolean exit = true;
        if (editMode) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                toggleEditMode();
            }
        } else {
            boolean dismiss = super.handleKeyCode(keyCode);
            boolean esc = keyCode == KeyEvent.KEYCODE_BACK;

            if (!dismiss && esc) {
                dismiss();
            }
            exit = dismiss || esc;
        }

        return exit;
    }

    @Override
    public String getTitle() {
        BookmarkManager bmm = BookmarkManager.getInstance();
        BookmarkFolder folder = bmm.getCurrentFolder();
        // The root shows the panel's own title; subfolders show their own name.
        return folder == bmm.getRootFolder() ? super.getTitle() : folder.getTitle();
    }

    @Override
    public void onDestroy() {
        LinkClient.getInstance().removeListener(syncListener);
        syncListener = null;
        if (bookmarkChangeListener != null) {
            BookmarkManager.getInstance().removeListener(bookmarkChangeListener);
            bookmarkChangeListener = null;
        }
    }

    @Override
    protected void dismiss() {
        BookmarkFolder folder = listAdapter.getFolder();
        BookmarkManager bmm = BookmarkManager.getInstance();
        // At the root this closes the panel; in a subfolder it opens the parent, looked up by its
        // id.
        if (folder == bmm.getRootFolder()) {
            EventDispatcher.post(new FragmentDismissEvent());
        } else {
            openFolder((BookmarkFolder) bmm.getEntry(folder.getParentId()));
        }
    }

    @Override
    protected View createContextMenuView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.bookmark_page_menu, null);
        view.findViewById(R.id.bookmark_add_button).setOnClickListener(this);
        view.findViewById(R.id.bookmarks_new_folder_button).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                if (editMode) {
                    // Select-all toggle: with 2 of 5 checked, all five become checked; with 5 of
                    // 5, all are cleared. It returns without calling the base handler.
                    boolean selectAll = listAdapter.getSelectedCount() != listAdapter.getCount();
                    listAdapter.setAllChecked(selectAll);
                    view.setSelected(selectAll);
                    return;
                }
                break;
            case R.id.bookmark_add_button:
                BookmarkManager.getInstance().showAddDialog(getContext(), false);
                break;
            case R.id.bookmarks_new_folder_button:
                BookmarkManager.getInstance().showAddDialog(getContext(), true);
                break;
            case R.id.edit_mode_button:
                toggleEditMode();
                if (editMode) {
                    EventLogger.postEvent(EventLogger.Scope.UI, true, EventLogger.Name.BOOKMARK_ENTER_EDIT_MODE.getValue(), "byManageButton");
                }
                break;
            case R.id.action_caption:
                if (editMode) {
                    FolderBrowser browser = FolderBrowser.newInstance();
                    browser.setDialogListener(new MoveToFolderListener(this));

                    BookmarkFolder folder = listAdapter.getFolder();
                    int count = listAdapter.getCount();
                    for (int i = 0; i < count; i++) {
                        if (listAdapter.isChecked(i)) {
                            // Checked entries become the manager's selection for
                            // MoveToFolderListener, and checked folders are excluded as move
                            // targets.
                            BookmarkManager.getInstance().selectEntry(folder.getEntry(i));

                            BookmarkEntry entry = (BookmarkEntry) listAdapter.getItem(i);
                            if (entry.isFolder()) {
                                browser.getExcludedFolders().add(entry);
                            }
                        }
                    }
                    EventDispatcher.post(new ShowFragmentOperation(browser, ShowFragmentOperation.Type.Add, 0x1001));
                }
                break;
            case R.id.bookmark_sync:
                // In edit mode the sync button opens the checked entries in background tabs;
                // otherwise it syncs.
                if (editMode) {
                    openSelectedInBackground();
                } else {
                    syncBookmarks();
                }
                break;
            case R.id.bookmark_edit_button:
                // In edit mode the row button opens the editor; otherwise it opens the popup menu.
                // The entry comes from the button's tag.
                if (editMode) {
                    editEntry((BookmarkEntry) view.getTag());
                    EventLogger.postEvent(EventLogger.Scope.UI, true, EventLogger.Name.BOOKMARK_EDIT_ENTRANCE.getValue(), "byEditPen");
                } else {
                    showPopupMenu(view);
                }
                break;
            case R.id.context_menu_button:
                // In edit mode this button deletes the selection, asking first when the selection
                // contains a folder.
                if (editMode) {
                    confirmDeleteAll();
                    return;
                }
                break;
        }
        // Unmatched ids, and cases that did not return above, go to the base class.
        super.onClick(view);
    }
}
