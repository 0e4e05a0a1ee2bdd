/*
 * Holds the bookmark tree in memory: a root folder plus a SparseArray of every entry keyed by id.
 * Every change goes through insertEntry, insertEntries, deleteEntries or updateEntryFields. These
 * edit the folder lists and the id map, tell BookmarkDataStore with a fromUi flag, and fan out to
 * registered Listener objects. The public id-based methods pass fromUi false and the dialog and
 * menu paths pass true. List clicks and long clicks drive selectedEntries and selectionMode, which
 * in turn decide the title, the menu actions and what the editor and add dialogs act on. The add
 * methods refuse with -1 until the data store reports it is loaded.
 */
package com.opera.android.bookmarks;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.opera.android.EventDispatcher;
import com.opera.android.OpThemedToast;
import com.opera.android.autocomplete.BookmarkContentSuggestionProvider;
import com.opera.android.browser.Browser;
import com.opera.android.browser.BrowserGotoOperation;
import com.opera.android.link.LinkLocalBookmarkListener;
import com.opera.android.settings.SettingsManager;
import com.opera.android.statistic.EventLogger;
import com.opera.android.statistic.EventLogger.Name;
import com.opera.android.statistic.EventLogger.Scope;
import com.opera.android.utilities.IMEController;
import com.opera.android.utilities.OpLog;
import com.opera.android.utilities.SystemUtil;
import com.drarino.browser.R;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import unnamed.LinkSyncManager;
import unnamed.UserCenterManager;

public class BookmarkManager implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
    /**
     * Created eagerly when the class loads. The constructor reads strings through
     * SystemUtil.getActivity(), so that activity must exist before this class is first touched.
     */
    private static BookmarkManager instance = new BookmarkManager();
    /**
     * Last id handed out by generateId. New ids count up from here and skip any id already present
     * in entries.
     */
    private int lastId = 0;
    private BookmarkFragment fragment;
    /**
     * Every entry, folders included, keyed by id. generateId, getEntry and the public id-based
     * queries all read this map, so it must be updated whenever a folder's children change.
     */
    SparseArray entries;
    /**
     * Built in the constructor with id -1. isRootFolder and isAtRoot compare against it by
     * identity, not by id.
     */
    final BookmarkFolder rootFolder;
    /**
     * Folder the list UI shows. toggleSelectAll, isAllSelected, getTitle and the menu actions all
     * work relative to it.
     */
    private BookmarkFolder currentFolder;
    /**
     * Kept in selection order. The edit and background-load menu actions read element 0, so they
     * rely on getSelectionActions offering them only when exactly one entry is selected.
     */
    final List<BookmarkEntry> selectedEntries;
    /**
     * Set by a long click and cleared by clearSelection or when the last selected entry is
     * deselected. While true, a click toggles selection instead of opening the entry.
     */
    private boolean selectionMode;
    private Toast toast;
    /**
     * Format string that takes the selection count. getTitle uses it while selection mode is on.
     */
    private final String selectedFormat;
    LinkLocalBookmarkListener linkListener;
    /**
     * Receivers of the add, change and remove callbacks. They are walked directly in the notify
     * methods, so a callback must not add or remove listeners.
     */
    private final List listeners;

    /**
     * Sets up the empty root, the current folder and the strings, then registers a
     * MainThreadDataStoreListener wrapper with the data store as the last step.
     */
    protected BookmarkManager()
    {
        super();
        selectionMode = false;
        listeners = new LinkedList<>();
        rootFolder = new BookmarkFolder(-1, SystemUtil.getActivity().getResources().getString(R.string.bookmarks), -1);
        currentFolder = rootFolder;
        selectedEntries = new LinkedList<BookmarkEntry>();
        selectedFormat = SystemUtil.getActivity().getResources().getString(R.string.bookmarks_selected);
        BookmarkDataStore.getInstance().setListener(new BookmarkManager$MainThreadDataStoreListener(this));
    }

    /**
     * Appends a folder through addEntry, so the folder itself picks the position and fromUi is
     * false. The asserts only run when assertions are enabled, so the explicit isStoreReady check
     * is what returns -1 otherwise. Returns the new id.
     */
    public int addFolder(int nLinkId, String strRandomId, int nAttribute, String strTitle, long nPrevId)
    {
        assert isStoreReady();
        assert !TextUtils.isEmpty(strTitle);
        if (!isStoreReady())
            return -1;
        int id = generateId();
        BookmarkFolder bookmarkfolder = new BookmarkFolder(id, strRandomId, strTitle, nPrevId, nLinkId);
        addEntry(bookmarkfolder);
        return id;
    }

    // Returns -2 if another bookmark already has the new url.
    private int updateBookmark(Bookmark bookmark1, String title, String url)
    {
        boolean changed;
        // The duplicate check runs only when the url actually changes, so saving a bookmark with
        // its own url is never reported as -2.
        if (!bookmark1.getUrl().equals(url) && isDuplicateBookmark(bookmark1, url))
            return -2;
        changed = false;
        if (!bookmark1.getUrl().equals(url))
            changed = true;
        if (!bookmark1.getTitle().equals(title))
            changed = true;
        // Nothing is written when title and url both match. For example, reopening the editor and
        // pressing OK unchanged returns 0 and keeps the old time.
        if (changed)
            updateEntryFields(bookmark1.getId(), title, url, System.currentTimeMillis(), true);
        return 0;
    }

    /**
     * Adds under parent id -1, the id the root folder is built with, at index -1, which means the
     * end. A positive id shows the added toast and -2 shows the exists toast. -1, for a store that
     * is not loaded, shows no toast.
     */
    public int addBookmarkFromUrl(String title, String url)
    {
        int id = insertBookmark(title, url, -1, -1);
        if (id > 0)
        {
            showToast(R.string.tooltip_added_to_bookmark);
        } else
        if (id == -2)
            showToast(R.string.tooltip_bookmarks_bookmark_exists);
        return id;
    }

    public static BookmarkManager getInstance()
    {
        return instance;
    }

    /**
     * Sync needs a signed-in account.
     */
    static boolean isSyncAvailable()
    {
        return UserCenterManager.getInstance().isLoggedIn();
    }

    /**
     * A sync can start when none is running.
     */
    boolean canSync()
    {
        return !LinkSyncManager.getInstance().isSyncing();
    }

    /**
     * fromUi false lets the folder's addEntry choose the place. fromUi true inserts at an index
     * clamped to 0..count, where a negative index means the end; with 3 children, index -1 or 7
     * both become 3. If the folder call returns an entry, that entry's position goes to the store.
     * The map is updated before refreshFragment, and listeners hear last.
     */
    private void insertEntry(BookmarkEntry bookmarkentry, int index, boolean fromUi)
    {
        BookmarkFolder bookmarkfolder = (BookmarkFolder)getEntry(bookmarkentry.getParentId());
        assert bookmarkfolder != null;
        BookmarkEntry bookmarkentry1 = null;
        if (!fromUi)
            bookmarkentry1 = bookmarkfolder.addEntry(bookmarkentry);
        else
            bookmarkentry1 = bookmarkfolder.insertEntry(Math.max(0, Math.min(index < 0 ? bookmarkfolder.getEntryCount() : index, bookmarkfolder.getEntryCount())), bookmarkentry);
        if (bookmarkentry1 != null)
            BookmarkDataStore.getInstance().updatePosition(bookmarkentry1, fromUi);
        entries.put(bookmarkentry.getId(), bookmarkentry);
        refreshFragment();
        BookmarkDataStore.getInstance().addEntry(bookmarkentry, fromUi);
        notifyEntryAdded(bookmarkentry);
    }

    private void notifyEntryUpdated(BookmarkEntry bookmarkentry, BookmarkEntry bookmarkentry1)
    {
        // Listeners receive the stored entry and, from updateEntryFields, a temporary Bookmark
        // holding the new values. This happens before the stored entry is modified.
        for (Listener listener : (List<Listener>)listeners)
            listener.onEntryChanged(bookmarkentry, bookmarkentry1);
    }

    /**
     * Compares the argument with each entry's getUuid(), not its title, scanning in ascending id
     * order, and returns the first match. Returns -1 when the store is not loaded or nothing
     * matches.
     */
    public int findIdByTitle(String title)
    {
        if (!isStoreReady()) return -1;

        for (int i = 0; i <= entries.size() - 1; i++)
        {
            if (title.equals(((BookmarkEntry)entries.valueAt(i)).getUuid()))
                return ((BookmarkEntry)entries.valueAt(i)).getId();
        }

        return -1;
    }


    /**
     * Moves each listed id out of its current parent and onto the end of parentFolder.
     * modifiedList gathers the moved entries plus any entry returned by removeEntry or
     * insertEntry, without repeats, and goes to the store in one call. The selection is cleared
     * afterwards because the moved entries may have left the current folder.
     */
    private void insertEntries(List list, int parentId, boolean fromUi)
    {
        BookmarkFolder parentFolder = (BookmarkFolder)getEntry(parentId);
        List modifiedList = new LinkedList();
        assert parentFolder != null;
        for (Integer childId : (List<Integer>)list)
        {
            BookmarkEntry child = getEntry(childId.intValue());
            modifiedList.add(child);
            BookmarkFolder childParentFolder = (BookmarkFolder)getEntry(child.getParentId());
            BookmarkEntry bookmarkentry2 = childParentFolder.removeEntry(child);
            if (bookmarkentry2 != null && !modifiedList.contains(bookmarkentry2))
                modifiedList.add(bookmarkentry2);
            BookmarkEntry bookmarkentry3 = null;
            if (fromUi)
            {
                bookmarkentry3 = parentFolder.insertEntry(parentFolder.getEntryCount(), child);
            } else
            {
                // In the fromUi false path, addEntry may decline to add. An unchanged child count
                // detects this; the case is then logged and the entry is forced onto the end so it
                // is not left without a parent.
                int countBefore = parentFolder.getEntryCount();
                bookmarkentry3 = parentFolder.addEntry(child);
                if (countBefore == parentFolder.getEntryCount())
                {
                    OpLog.w("BookmarkManager", (new StringBuilder("from sync data insert failed: item=")).append(child).toString());
                    bookmarkentry3 = parentFolder.insertEntry(parentFolder.getEntryCount(), child);
                }
            }
            if (bookmarkentry3 != null && !modifiedList.contains(bookmarkentry3))
                modifiedList.add(bookmarkentry3);
        }
        clearSelection();
        BookmarkDataStore.getInstance().removeEntries(modifiedList, fromUi);
    }

    private void setSelectionMode(boolean enabled)
    {
        selectionMode = enabled;
        if (fragment != null)
            fragment.setEditMode(enabled);
    }

    /**
     * Treats a null title, a null url or a time of 0 as "keep". The url is ignored for folders.
     * Returns false only when the id is unknown.
     */
    private boolean updateEntryFields(int id, String title, String url, long time, boolean fromUi)
    {
        BookmarkEntry child = getEntry(id);
        if (child == null)
            return false;
        // Listeners are told first, with a throwaway Bookmark carrying the new values, so they can
        // still read the old values from the entry itself.
        notifyEntryUpdated(child, new Bookmark(id, null, 0, title, time, url, -1));
        if (title != null)
            child.setTitle(title);
        if (url != null && !child.isFolder())
            ((Bookmark)child).setUrl(url);
        if (time != 0L)
            child.setTime(time);
        // Always deselects the edited entry. Through deselectEntry, an empty selection then also
        // forces selection mode off, even if the entry was never selected.
        deselectEntry(child);
        BookmarkDataStore.getInstance().updateEntry(child, fromUi);
        return true;
    }

    private boolean isDuplicateBookmark(Bookmark bookmark1, String url)
    {
        return rootFolder.hasBookmarkWithUrl(bookmark1, url);
    }

    private boolean isDuplicateFolder(BookmarkFolder bookmarkfolder, String title)
    {
        return rootFolder.hasFolderWithTitle(bookmarkfolder, title);
    }

    /**
     * All-or-nothing on unknown ids. The first loop checks every id before anything is removed;
     * for example, [5, 99] with 99 missing returns false and leaves 5 in place. For a folder, only
     * the entries from its getEntries() are dropped from the map and reported as removed. A
     * non-folder is reported itself.
     */
    private boolean deleteEntries(List list, boolean fromUi)
    {
        for (Integer id : (List<Integer>)list)
        {
            if (entries.get(id.intValue()) == null)
                return false;
        }
        for (Integer id : (List<Integer>)list)
        {
            BookmarkEntry child = getEntry(id.intValue());
            assert child != null;
            if (!child.isFolder())
            {
                notifyEntryRemoved(child);
            } else
            {
                BookmarkFolder bookmarkfolder = (BookmarkFolder)child;
                for (BookmarkEntry bookmarkentry1 : (List<BookmarkEntry>)bookmarkfolder.getEntries())
                {
                    entries.remove(bookmarkentry1.getId());
                    notifyEntryRemoved(bookmarkentry1);
                }

            }
            BookmarkFolder parentFolder = (BookmarkFolder)getEntry(child.getParentId());
            // removeEntry may return another entry of the parent. Its position is written to the
            // store with the same fromUi flag.
            child = parentFolder.removeEntry(child);
            if (child != null)
                BookmarkDataStore.getInstance().updatePosition(child, fromUi);
            entries.remove(id.intValue());
        }
        clearSelection();
        // The whole id list goes to the store once, after all in-memory removals.
        BookmarkDataStore.getInstance().updateOrder(list, fromUi);
        return true;
    }

    // Returns -3 if another folder already has the new title.
    final int renameFolder(BookmarkFolder bookmarkfolder, String title)
    {
        // An unchanged title returns 0 without the duplicate check, so a folder never clashes with
        // itself. Only the title and time change; the null url leaves the url alone.
        if (!bookmarkfolder.getTitle().equals(title))
        {
            if (isDuplicateFolder(bookmarkfolder, title))
                return -3;
            updateEntryFields(bookmarkfolder.getId(), title, null, System.currentTimeMillis(), true);
        }
        return 0;
    }

    /**
     * Rebuilds the tree from an array of loaded entries. Each entry's parent is looked up in that
     * same array, not in entries, so every parent must be in it. The root folder is fed to the
     * suggestion provider but never attached to a parent. Entries with prevId 0 are appended at
     * once and their positions written. Others are attached with appendChild, and each affected
     * folder has restoreOrder() called once after the loop.
     */
    static void restoreEntries(SparseArray array)
    {
        int count = array.size();
        SparseArray sparsearray = new SparseArray();
        int j = 0;
        while (j < count)
        {
            BookmarkEntry bookmarkentry = (BookmarkEntry)array.valueAt(j);
            BookmarkContentSuggestionProvider.getInstance().onEntryAdded(bookmarkentry);
            if (!bookmarkentry.isFolder() || !getInstance().isRootFolder((BookmarkFolder)bookmarkentry))
            {
                BookmarkFolder bookmarkfolder = (BookmarkFolder)array.get(bookmarkentry.getParentId());
                assert bookmarkfolder != null;
                // Despite the name, this holds the parent folder's id, which keys the folder map
                // below.
                int pos = bookmarkfolder.getId();
                if (bookmarkentry.getPrevId() == 0)
                {
                    BookmarkEntry bookmarkentry2 = bookmarkfolder.insertEntry(bookmarkfolder.getEntryCount(), bookmarkentry);
                    if (bookmarkentry2 != null)
                        BookmarkDataStore.getInstance().updatePosition(bookmarkentry2, true);
                    BookmarkDataStore.getInstance().updatePosition(bookmarkentry, true);
                } else
                {
                    bookmarkfolder.appendChild(bookmarkentry);
                    // Keyed by folder id, so a folder reached through several children is kept
                    // only once and gets one restoreOrder() call in the loop below.
                    sparsearray.append(pos, bookmarkfolder);
                }
            }
            j++;
        }
        for (int k = 0; k < sparsearray.size(); k++)
        {
            BookmarkFolder bookmarkfolder1 = (BookmarkFolder)sparsearray.valueAt(k);
            bookmarkfolder1.restoreOrder();
        }

    }

    /**
     * Callers pass isAtRoot(), or isAtRoot() or a non-empty selection, so the menu button shows at
     * the root or while something is selected.
     */
    private void updateSelectionUi(boolean visible)
    {
        if (fragment != null)
            fragment.setMenuButtonVisible(visible);
    }

    private void addEntry(BookmarkEntry bookmarkentry)
    {
        insertEntry(bookmarkentry, -1, false);
    }

    /**
     * Removing an entry that is not selected is harmless, but the empty check still runs, so
     * selection mode ends whenever nothing is selected.
     */
    private void deselectEntry(BookmarkEntry bookmarkentry)
    {
        selectedEntries.remove(bookmarkentry);
        if (selectedEntries.size() == 0)
        {
            setSelectionMode(false);
            updateSelectionUi(isAtRoot());
        }
        refreshFragment();
    }

    private void notifyEntryAdded(BookmarkEntry bookmarkentry)
    {
        for (Listener listener : (List<Listener>)listeners)
            listener.onEntryAdded(bookmarkentry);
    }

    /**
     * One Toast is created lazily and reused. Later messages replace its text and show it again
     * instead of building a new toast each time.
     */
    private void showToast(int i)
    {
        Toast toast1;
        Context context;
        String s;
        context = SystemUtil.getActivity().getBaseContext();
        s = context.getString(i);
        if (toast == null)
        {
            toast = OpThemedToast.makeText(context, s, Toast.LENGTH_SHORT);
            toast1 = toast;
        } else
        {
            toast1 = toast;
            toast.setText(s);
        }
        toast1.show();
    }

    private void notifyEntryRemoved(BookmarkEntry bookmarkentry)
    {
        for (Listener listener : (List<Listener>)listeners)
            listener.onEntryRemoved(bookmarkentry);
    }

    // Next positive id not yet in use; wraps around on overflow.
    private int generateId()
    {
        do
        {
            lastId++;
            // Ids stay positive. If lastId is Integer.MAX_VALUE, the increment wraps to a negative
            // value and is reset to 1. This keeps new ids apart from the -1, -2 and -3 return
            // codes and from the root's id -1.
            if (lastId <= 0)
                lastId = 1;
        } while (entries.get(lastId) != null);
        return lastId;
    }

    /**
     * Each selected bookmark, and each bookmark returned by getBookmarks() of a selected folder,
     * opens in its own foreground tab in selection order. The selection is then cleared.
     */
    final void openSelected()
    {
        LinkedList linkedlist = new LinkedList();
        for (BookmarkEntry child : selectedEntries)
        {
            if (child instanceof Bookmark)
            {
                linkedlist.add((Bookmark)child);
                continue;
            }
            if (child instanceof BookmarkFolder)
                linkedlist.addAll(((BookmarkFolder)child).getBookmarks());
        }

        for (Bookmark bookmark : (List<Bookmark>)linkedlist)
        {
            String s = bookmark.getUrl();
            BrowserGotoOperation browsergotooperation = new BrowserGotoOperation(s, Browser.UrlOrigin.Bookmark, BrowserGotoOperation.GotoType.NEW_TAB_FOREGROUND);
            EventDispatcher.post(browsergotooperation);
        }
        clearSelection();
    }

    /**
     * Only ever selects. When isAllSelected already holds, nothing changes, so a second call does
     * not deselect.
     */
    final void toggleSelectAll()
    {
        if (!isAllSelected())
        {
            selectedEntries.clear();
            selectedEntries.addAll(currentFolder.getEntries());
            refreshFragment();
        }
    }

    /**
     * Does nothing while no fragment is attached. Otherwise it resets the title and posts a
     * BookmarksChangedEvent for the list to redraw.
     */
    private void refreshFragment()
    {
        if (fragment != null)
        {
            fragment.setTitle(getTitle());
            EventDispatcher.post(new BookmarksChangedEvent());
        }
    }

    /**
     * Compares counts only. An empty folder with nothing selected counts as all selected, since 0
     * equals 0.
     */
    private boolean isAllSelected()
    {
        return currentFolder.getEntryCount() == selectedEntries.size();
    }

    private boolean isSelectionMode()
    {
        return selectionMode;
    }

    /**
     * Tries the base name, then base(1), base(2) and so on until no folder has that title. For
     * example, if base and base(1) exist, the result is base(2).
     */
    private String createNewFolderName()
    {
        String newFolderName = SystemUtil.getActivity().getResources().getString(
                R.string.bookmarks_new_folder_name);
        String newTitle = newFolderName;
        for (int i = 1; isDuplicateFolder(null, newTitle); i++) {
            newTitle = newFolderName + "(" + String.valueOf(i) + ")";
        }
        return newTitle;
    }

    private String getNewBookmarkTitle()
    {
        return SystemUtil.getActivity().getResources().getString(R.string.bookmarks_new_bookmark_dialog_title);
    }

    /**
     * Appends through addEntry with fromUi false, passing the arguments to the Bookmark
     * constructor in the order given. Returns the new id, or -1 while the store is not loaded.
     */
    public int addBookmark(int nLinkId, String strRandomId, int nAttribute, String pszTitle, String description, long nPrevId)
    {
        assert isStoreReady();
        if (!isStoreReady())
            return -1;
        int id = generateId();
        Bookmark bookmark = new Bookmark(id, strRandomId, nAttribute, pszTitle, nPrevId, description, nLinkId);
        addEntry(bookmark);
        return id;
    }

    /**
     * Returns -1 when the store is not loaded, -3 when any folder already has the title, and
     * otherwise the new id. Index -1 places the folder at the end.
     */
    int addFolderAt(String folderName, int parentId, int index)
    {
        assert isStoreReady();
        assert !TextUtils.isEmpty(folderName);
        if (!isStoreReady())
            return -1;
        if (isDuplicateFolder(null, folderName))
            return -3;

        int id = generateId();
        BookmarkFolder entry = new BookmarkFolder(id, folderName, parentId, -1);
        insertEntry(entry, index, true);
        return id;
    }

    /**
     * Imports defaults only when the root is empty and the stored last version code differs from
     * the installed one. An empty root on the same version stays empty.
     */
    final void loadDefaultBookmarks()
    {
        SettingsManager settingsmanager;
        settingsmanager = SettingsManager.getInstance();
        if (rootFolder.getEntryCount() == 0
                && settingsmanager.getLastVersionCode() != SystemUtil.getPackageInfo(SystemUtil.getApplicationContext()).versionCode)
            (new ResourceBookmarkManager()).importDefaultBookmarks();
    }

    /**
     * folderName is used as the new bookmark's title and description as its url. Returns -1 when
     * the store is not loaded, -2 when any bookmark already has that url, and otherwise the new
     * id.
     */
    int insertBookmark(String folderName, String description, int parentId, int index)
    {
        if (!isStoreReady())
        {
            return -1;
        } else
        {
            if (isDuplicateBookmark(null, description))
                return -2;
            // Without a title, fall back to the url's host, then to the url itself.
            String j;
            if (TextUtils.isEmpty(folderName))
            {
                try
                {
                    URI uri = URI.create(description);
                    folderName = uri.getHost();
                }
                catch (Exception exception)
                {
                }
                if (TextUtils.isEmpty(folderName))
                    j = description;
                else
                    j = folderName;
            } else
            {
                j = folderName;
            }
            int k = generateId();
            int type = -1;
            Bookmark bookmark = new Bookmark(k, parentId, j, description, type);
            insertEntry(bookmark, index, true);
            return k;
        }
    }

    /**
     * Returns null for an unknown id, and callers that cast the result rely on the id being
     * present.
     */
    BookmarkEntry getEntry(int i)
    {
        return (BookmarkEntry)entries.get(i);
    }

    void showEditor(Context context, BookmarkEntry bookmarkentry)
    {
        showEditorDialog(context, bookmarkentry, null);
    }

    /**
     * Does nothing for a null entry. It saves the keyboard mode, switches it to ADJUST_NOTHING
     * while the dialog is open, and restores it on dismiss. OK trims both fields, then renames the
     * folder or updates the bookmark. A -2 shows a toast, and any other non-zero code, such as -3,
     * ends silently. On success, a bookmark whose picked folder differs from its parent is moved
     * there before finish runs.
     */
    void showEditorDialog(final Context context, final BookmarkEntry entry, final Runnable finish)
    {
        if (entry != null)
        {
            final IMEController.KeyboardMode keyboardmode = IMEController.getKeyboardMode();
            LinearLayout container = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.bookmark_editor, null, false);
            final EditText title = (EditText)container.findViewById(R.id.bookmarks_editor_title);
            title.setText(entry.getTitle());
            title.setSelection(0, entry.getTitle().length());
            final EditText url = (EditText)container.findViewById(R.id.bookmarks_editor_url);
            if (entry.isFolder())
            {
                container.findViewById(R.id.bookmarks_editor_url).setVisibility(View.GONE);
            } else
            {
                url.setText(((Bookmark)entry).getUrl());
                url.setSelection(0, ((Bookmark)entry).getUrl().length());
            }
            final TextView folder = (TextView)container.findViewById(R.id.bookmarks_editor_folder);
            // Assumes the entry's parent id is in entries. The cast fails for an entry whose
            // parent is not a folder.
            folder.setText(((BookmarkFolder)getEntry(entry.getParentId())).getTitle());
            folder.setVisibility(entry.isFolder() ? View.GONE : View.VISIBLE);
            // The folder picker starts on the current folder, so an untouched picker only moves a
            // bookmark when it is being edited outside its own parent.
            final BookmarkManager$BookmarkDialog dialog = new BookmarkManager$BookmarkDialog(context, getCurrentFolder());
            DialogInterface.OnClickListener dialoglistener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialoginterface, int i)
                {
                    if (i != DialogInterface.BUTTON_POSITIVE)
                        return;
                    String newTitle = title.getText().toString().trim();
                    int result;
                    if (entry.isFolder())
                        result = renameFolder((BookmarkFolder)entry, newTitle);
                    else
                        result = updateBookmark((Bookmark)entry, newTitle, url.getText().toString().trim());
                    if (result == -2)
                    {
                        showToast(R.string.tooltip_bookmarks_bookmark_exists);
                        return;
                    }
                    if (result != 0)
                        return;
                    BookmarkFolder target = ((BookmarkManager$BookmarkDialog)dialoginterface).getFolder();
                    if (!entry.isFolder() && target != null && target.getId() != entry.getParentId())
                        insertEntries(Arrays.asList(new Integer[] {
                            Integer.valueOf(entry.getId())
                        }), target.getId(), true);
                    if (finish != null)
                        finish.run();
                }

            };
            dialog.setTitle(entry.isFolder() ? R.string.bookmarks_edit_folder_name : R.string.bookmarks_edit_dialog_title);
            dialog.setPositiveButton(R.string.ok_button, dialoglistener);
            dialog.setNegativeButton(R.string.cancel_button, dialoglistener);
            TextWatcher textwatcher = new TextWatcher() {

                @Override
                public void afterTextChanged(Editable editable)
                {
                }

                @Override
                public void beforeTextChanged(CharSequence charsequence, int i, int j, int k)
                {
                }

                @Override
                public void onTextChanged(CharSequence charsequence, int i, int j, int k)
                {
                    // OK is enabled only with a non-empty trimmed title and, for bookmarks, a
                    // non-empty trimmed url. Either field's edit re-checks both fields.
                    boolean enabled = !TextUtils.isEmpty(title.getText().toString().trim())
                            && (entry.isFolder() || !TextUtils.isEmpty(url.getText().toString().trim()));
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabled);
                }
            };
            title.addTextChangedListener(textwatcher);
            url.addTextChangedListener(textwatcher);
            dialog.setEditorView(container);
            folder.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view)
                {
                    dialog.showFolderPicker(folder);
                }

            });
            // Runs the watcher once with the starting text, so OK starts enabled or disabled to
            // match the prefilled fields.
            textwatcher.onTextChanged(entry.getTitle(), 0, 0, 0);
            IMEController.setKeyboardMode(((Activity)context).getWindow(), IMEController.KeyboardMode.ADJUST_NOTHING);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialoginterface)
                {
                    IMEController.setKeyboardMode(((Activity)context).getWindow(), keyboardmode);
                }

            });
            dialog.show();
        }
    }

    /**
     * Each item is keyed by the same string resource that getSelectionActions returns, and that is
     * what limits when the edit and background-load items, which read element 0, can run.
     */
    void setupMenu(final Context context, BookmarkMenu bookmarkmenu)
    {
        bookmarkmenu.addItem(new BookmarkMenuItem(R.string.bookmarks_new_folder_button) {

            @Override
            public void onSelected()
            {
                showAddDialog(context, true);
            }

        });
        bookmarkmenu.addItem(new BookmarkMenuItem(R.string.bookmarks_edit_button) {

            @Override
            public void onSelected()
            {
                // The editor receives the entry before the selection is cleared, so it still edits
                // that entry.
                showEditor(context, (BookmarkEntry)selectedEntries.get(0));
                clearSelection();
            }

        });
        bookmarkmenu.addItem(new BookmarkMenuItem(R.string.bookmarks_select_all_button) {

            @Override
            public void onSelected()
            {
                toggleSelectAll();
            }

        });
        bookmarkmenu.addItem(new BookmarkMenuItem(R.string.bookmarks_move_to_folder_button) {

            @Override
            public void onSelected()
            {
                final BookmarkManager$BookmarkDialog bookmarkdialog = new BookmarkManager$BookmarkDialog(SystemUtil.getActivity(), getCurrentFolder());
                DialogInterface.OnClickListener dialoglistener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialoginterface, int i)
                    {
                        if (i == DialogInterface.BUTTON_POSITIVE && bookmarkdialog.getFolder() != null)
                            moveSelectedTo(bookmarkdialog.getFolder());
                    }

                };
                bookmarkdialog.setTitle(R.string.bookmarks_move_to_folder_button);
                bookmarkdialog.setPositiveButton(R.string.ok_button, dialoglistener);
                bookmarkdialog.setNegativeButton(R.string.cancel_button, dialoglistener);
                bookmarkdialog.show();
            }

        });
        bookmarkmenu.addItem(new BookmarkMenuItem(R.string.bookmarks_load_background_button) {

            @Override
            public void onSelected()
            {
                // The cast holds because getSelectionActions offers this item only when one
                // bookmark and no folders are selected.
                EventDispatcher.post(new BrowserGotoOperation(((Bookmark)selectedEntries.get(0)).getUrl(),
                        Browser.UrlOrigin.Bookmark, BrowserGotoOperation.GotoType.NEW_TAB_BACKGROUND));
                clearSelection();
            }

        });
    }

    /**
     * The title starts as a unique new folder name or the default bookmark title, and the url
     * starts with a fixed prefix. OK adds into the picked folder at the end. A duplicate folder
     * title, -3, is dropped silently, and a duplicate url shows a toast.
     */
    void showAddDialog(final Context context, final boolean isFolder)
    {
        final IMEController.KeyboardMode keyboardmode = IMEController.getKeyboardMode();
        final BookmarkManager$BookmarkDialog dialog = new BookmarkManager$BookmarkDialog(context, getCurrentFolder());
        View container = LayoutInflater.from(context).inflate(R.layout.bookmark_editor, null, false);
        final EditText titlestr = (EditText)container.findViewById(R.id.bookmarks_editor_title);
        final EditText urlstr = (EditText)container.findViewById(R.id.bookmarks_editor_url);
        final TextView folder = (TextView)container.findViewById(R.id.bookmarks_editor_folder);
        urlstr.setVisibility(isFolder ? View.GONE : View.VISIBLE);
        folder.setVisibility(!isFolder ? View.VISIBLE : View.GONE);
        DialogInterface.OnClickListener dialoglistener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialoginterface, int i)
            {
                if (i != DialogInterface.BUTTON_POSITIVE)
                    return;
                // The dialog starts on the current folder, which the assert below expects to be
                // non-null, so parent is set unless the picker clears it.
                BookmarkFolder parent = ((BookmarkManager$BookmarkDialog)dialoginterface).getFolder();
                String title = titlestr.getText().toString().trim();
                if (isFolder)
                {
                    addFolderAt(title, parent.getId(), -1);
                } else
                {
                    String url = urlstr.getText().toString().trim();
                    if (insertBookmark(title, url, parent.getId(), -1) == -2)
                        showToast(R.string.tooltip_bookmarks_bookmark_exists);
                }
            }

        };
        dialog.setTitle(isFolder ? R.string.bookmarks_new_folder_dialog_title : R.string.bookmarks_new_bookmark_dialog_title);
        dialog.setPositiveButton(R.string.ok_button, dialoglistener);
        dialog.setNegativeButton(R.string.cancel_button, dialoglistener);
        String s;
        if (isFolder)
            s = createNewFolderName();
        else
            s = getNewBookmarkTitle();
        titlestr.setText(s);
        titlestr.setSelection(0, s.length());
        urlstr.setText("http://www.");
        assert dialog.getFolder() != null;
        folder.setText(dialog.getFolder().getTitle());
        TextWatcher textwatcher = new TextWatcher() {

            @Override
            public void afterTextChanged(Editable editable)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence charsequence, int i, int j, int k)
            {
            }

            @Override
            public void onTextChanged(CharSequence charsequence, int i, int j, int k)
            {
                // Only the field just edited is checked. For example, emptying the url disables
                // OK, but a later title edit enables it again while the url is still empty.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!TextUtils.isEmpty(charsequence.toString().trim()));
            }

        };
        titlestr.addTextChangedListener(textwatcher);
        urlstr.addTextChangedListener(textwatcher);
        dialog.setEditorView(container);
        folder.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view)
            {
                dialog.showFolderPicker(folder);
            }

        });
        textwatcher.onTextChanged(s, 0, 0, 0);
        IMEController.setKeyboardMode(((Activity)context).getWindow(), IMEController.KeyboardMode.ADJUST_NOTHING);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialoginterface)
            {
                IMEController.setKeyboardMode(((Activity)context).getWindow(), keyboardmode);
            }

        });
        dialog.show();
    }

    /**
     * Ignores an entry already selected, so selectedEntries never holds duplicates.
     */
    void selectEntry(BookmarkEntry bookmarkentry)
    {
        if (!selectedEntries.contains(bookmarkentry))
        {
            selectedEntries.add(bookmarkentry);
            refreshFragment();
        }
    }

    /**
     * Skips folders with fewer than two entries and same-index moves. The index to applies to the
     * list after the moved entry has been taken out. The moved entry's position is written, plus
     * any entry returned by removeEntry or insertEntry.
     */
    void moveEntry(BookmarkFolder bookmarkfolder, int from, int to)
    {
        if (bookmarkfolder.getEntryCount() > 1 && from != to)
        {
            List list = bookmarkfolder.getEntries();
            BookmarkEntry bookmarkentry = (BookmarkEntry)list.get(from);
            BookmarkEntry bookmarkentry1 = bookmarkfolder.removeEntry(bookmarkentry);
            BookmarkEntry bookmarkentry2 = bookmarkfolder.insertEntry(to, bookmarkentry);
            BookmarkDataStore.getInstance().updatePosition(bookmarkentry, true);
            if (bookmarkentry1 != null)
                BookmarkDataStore.getInstance().updatePosition(bookmarkentry1, true);
            if (bookmarkentry2 != null)
                BookmarkDataStore.getInstance().updatePosition(bookmarkentry2, true);
        }
    }

    /**
     * With enter false, the argument is ignored and the view goes up to the current folder's
     * parent. Either way, the menu button and title are refreshed.
     */
    void setCurrentFolder(BookmarkFolder bookmarkfolder, boolean enter)
    {
        if (enter)
        {
            assert bookmarkfolder != null;
            currentFolder = bookmarkfolder;
        } else
        {
            currentFolder = (BookmarkFolder)getEntry(currentFolder.getParentId());
        }
        updateSelectionUi(isAtRoot());
        refreshFragment();
    }

    void setFragment(BookmarkFragment fragment1)
    {
        fragment = fragment1;
    }

    public void addListener(Listener l)
    {
        listeners.add(l);
    }

    public void removeListener(Listener l)
    {
        listeners.remove(l);
    }


    public void setLinkListener(LinkLocalBookmarkListener linkLocalBookmarkListener)
    {
        linkListener = linkLocalBookmarkListener;
    }

    /**
     * The argument index is an entry id. It stores prevId on the entry, then moves the entry under
     * parent nLinkId with fromUi false. Returns false only for an unknown id.
     */
    public boolean setEntryIndex(int index, int nLinkId, int prevId)
    {
        BookmarkEntry bookmarkentry = (BookmarkEntry)entries.get(index);
        if (bookmarkentry == null)
        {
            return false;
        } else
        {
            bookmarkentry.setPrevId(prevId);
            insertEntries(Arrays.asList(new Integer[] {
                Integer.valueOf(index)
            }), nLinkId, false);
            return true;
        }
    }

    /**
     * The fourth argument becomes the entry's time, so 0 leaves the time unchanged. The change is
     * sent with fromUi false.
     */
    public boolean updateEntry(int id, String strTitle, String strUrl, long prevId)
    {
        return updateEntryFields(id, strTitle, strUrl, prevId, false);
    }

    boolean isCurrentFolder(BookmarkFolder bookmarkfolder)
    {
        return currentFolder == bookmarkfolder;
    }

    /**
     * All-or-nothing: one unknown id in the list returns false with nothing removed.
     */
    public boolean removeEntries(List list)
    {
        return deleteEntries(list, false);
    }

    /**
     * Callers get title from getUuid(), id from the parent id, url from getTitle() and description
     * from getUrl(). An unknown index returns a BookmarkInfo with default fields.
     */
    public BookmarkInfo getBookmarkInfo(int index)
    {
        BookmarkEntry entry = getEntry(index);
        BookmarkInfo info = new BookmarkInfo();
        assert entry != null;
        if (entry != null)
        {
            info.folder = entry.isFolder();
            info.title = entry.getUuid();
            info.id = entry.getParentId();
            info.url = entry.getTitle();
            info.creationTime = entry.getTime();
            if (!info.folder)
                info.description = ((Bookmark)entry).getUrl();
        }
        return info;
    }

    /**
     * Calls start() on the data store; the in-memory tree and map are not touched here.
     */
    public void clearStore()
    {
        BookmarkDataStore.getInstance().start();
    }

    boolean isSelected(BookmarkEntry bookmarkentry)
    {
        return selectedEntries.contains(bookmarkentry);
    }

    public boolean isRootFolder(BookmarkFolder bookmarkfolder)
    {
        return rootFolder == bookmarkfolder;
    }

    /**
     * Moving into the folder already shown does nothing. Otherwise every selected entry is
     * appended to the target's end, the selection is cleared, and a toast is shown.
     */
    void moveSelectedTo(BookmarkFolder bookmarkfolder)
    {
        if (!isCurrentFolder(bookmarkfolder))
        {
            LinkedList linkedlist = new LinkedList();
            for (BookmarkEntry bookmarkentry : selectedEntries)
                linkedlist.add(Integer.valueOf(bookmarkentry.getId()));

            insertEntries(linkedlist, bookmarkfolder.getId(), true);
            showToast(R.string.tooltip_bookmarks_move_to_folder);
        }
    }

    public boolean isStoreReady()
    {
        return BookmarkDataStore.getInstance().isLoaded();
    }

    /**
     * Lists bookmark ids first, then folder ids. For example, bookmarks 7 and 9 plus folder 4 give
     * [7, 9, 4]. Returns null for an unknown id, a bookmark, or a folder with no bookmarks or
     * folders.
     */
    public int[] getChildIds(int index)
    {
        BookmarkEntry bookmarkentry = getEntry(index);
        if (bookmarkentry != null && !(bookmarkentry instanceof Bookmark)) {
            BookmarkFolder bookmarkfolder = (BookmarkFolder) bookmarkentry;
            int[] ai;

            int foldersSize = bookmarkfolder.getBookmarks().size() +
                    bookmarkfolder.getFolders().size();
            if (foldersSize == 0)
            {
                ai = null;
            } else
            {
                ai = new int[foldersSize];
                int j = 0;
                for (j = 0; j < bookmarkfolder.getBookmarks().size(); j++)
                    ai[j] = ((Bookmark)bookmarkfolder.getBookmarks().get(j)).getId();
                for (int k = 0; k < bookmarkfolder.getFolders().size(); k++)
                    ai[j + k] = ((BookmarkFolder)bookmarkfolder.getFolders().get(k)).getId();
            }
            return ai;
        } else
        {
            return null;
        }
    }

    /**
     * -1 for an unknown id; the root's own parent id is returned as stored.
     */
    public int getParentId(int index)
    {
        BookmarkEntry bookmarkentry = (BookmarkEntry)entries.get(index);
        if (bookmarkentry != null)
            return bookmarkentry.getParentId();
        else
            return -1;
    }

    BookmarkFolder getRootFolder()
    {
        return rootFolder;
    }

    /**
     * Returns the entry's getPrevId() value, or -1 for an unknown id.
     */
    public int getEntryType(int index)
    {
        BookmarkEntry bookmarkentry = (BookmarkEntry)entries.get(index);
        if (bookmarkentry != null)
            return bookmarkentry.getPrevId();
        else
            return -1;
    }

    BookmarkFolder getCurrentFolder()
    {
        return currentFolder;
    }

    boolean isAtRoot()
    {
        return currentFolder == rootFolder;
    }

    /**
     * Deletes through the all-or-nothing path with fromUi true. deleteEntries already clears the
     * selection, and the menu button is then reset for the current folder.
     */
    void deleteSelected()
    {
        List list = new LinkedList<>();
        for (BookmarkEntry entry : selectedEntries) {
            list.add(entry.getId());
        }
        deleteEntries(list, true);
        updateSelectionUi(isAtRoot());
    }

    /**
     * Empties the selection, leaves selection mode, and refreshes the menu button and title in
     * that order, so the title no longer shows a count.
     */
    void clearSelection()
    {
        selectedEntries.clear();
        setSelectionMode(false);
        updateSelectionUi(isAtRoot());
        refreshFragment();
    }

    /**
     * For example, nothing selected at the root gives only new folder, and nothing selected
     * elsewhere gives an empty list. One bookmark selected in a folder of three gives select all,
     * edit, move and load in background. One folder selected gives select all, if not all are
     * selected, and edit. The result is read-only.
     */
    List getSelectionActions()
    {
        List list = new ArrayList();
        int folderCnt = 0;
        int bookmarkCnt = 0;

        for (BookmarkEntry entry : selectedEntries) {
            if (entry instanceof BookmarkFolder) {
                folderCnt++;
            } else {
                bookmarkCnt++;
            }
        }


        if (folderCnt == 0 && bookmarkCnt == 0) {
            if(this.currentFolder == this.rootFolder) {
                list.add(Integer.valueOf(R.string.bookmarks_new_folder_button));
            }
        } else {
            if(!isAllSelected()) {
                list.add(Integer.valueOf(R.string.bookmarks_select_all_button));
            }
        }

        if ((folderCnt + bookmarkCnt) == 1) {
            list.add(Integer.valueOf(R.string.bookmarks_edit_button));
        }

        if (folderCnt == 0 && bookmarkCnt > 0) {
            list.add(Integer.valueOf(R.string.bookmarks_move_to_folder_button));
        }

        if (folderCnt == 0 && bookmarkCnt == 1) {
            list.add(Integer.valueOf(R.string.bookmarks_load_background_button));
        }

        return (List)Collections.unmodifiableList(list);
    }

    String getTitle()
    {
        if (selectionMode)
        {
            // For example, three selected entries fill the format with 3. Locale.US keeps the
            // digits in ASCII whatever the device locale.
            return String.format(Locale.US, selectedFormat, new Object[] {
                Integer.valueOf(selectedEntries.size())
            });
        } else
        {
            BookmarkFolder bookmarkfolder = currentFolder;
            return bookmarkfolder.getTitle();
        }
    }

    /**
     * Views other than BookmarkItemView are ignored. In selection mode a click toggles the entry.
     * Otherwise a folder is entered, and a bookmark closes the fragment, opens in the current tab
     * and logs an open event.
     */
    @Override
    public void onItemClick(AdapterView adapterview, View view, int position, long id)
    {
        boolean isItemView = view instanceof BookmarkItemView;
        if (isItemView)
        {
            BookmarkEntry bookmarkentry = ((BookmarkItemView)view).getData();
            if (isSelectionMode())
            {
                if (!isSelected(bookmarkentry))
                    selectEntry(bookmarkentry);
                else
                    deselectEntry(bookmarkentry);
                // Keeps the menu button visible at the root or while anything is still selected.
                updateSelectionUi(isAtRoot() || selectedEntries.size() > 0);
            } else
            if (bookmarkentry instanceof BookmarkFolder)
            {
                setCurrentFolder((BookmarkFolder)bookmarkentry, true);
            } else
            {
                if (fragment != null)
                    fragment.close();
                String s = ((Bookmark)bookmarkentry).getUrl();
                BrowserGotoOperation browsergotooperation = new BrowserGotoOperation(s, Browser.UrlOrigin.Bookmark);
                EventDispatcher.post(browsergotooperation);
                EventLogger.postEvent(EventLogger.Scope.UI, true, EventLogger.Name.BOOKMARK_OPERATION.getValue(), "openbookmark");
            }
        }
    }

    /**
     * Enters selection mode and adds the entry, keeping it if already selected. Returning true
     * marks the long press as handled, so AdapterView does not also deliver a click.
     */
    @Override
    public boolean onItemLongClick(AdapterView adapterview, View view, int position, long id)
    {
        boolean isItemView = view instanceof BookmarkItemView;
        if (isItemView)
        {
            BookmarkEntry bookmarkentry = ((BookmarkItemView)view).getData();
            setSelectionMode(true);
            if (!isSelected(bookmarkentry))
                selectEntry(bookmarkentry);
            updateSelectionUi(isAtRoot() || selectedEntries.size() > 0);
        }
        return true;
    }


    /** Hears bookmark entries being added, changed and removed. */
    public interface Listener {
        void onEntryAdded(BookmarkEntry entry);

        void onEntryChanged(BookmarkEntry oldEntry, BookmarkEntry newEntry);

        void onEntryRemoved(BookmarkEntry entry);
    }
}
