/*
 * Dialog for choosing a destination folder by walking the bookmark tree from the manager's root
 * folder. A stack holds the path opened so far; its top is the folder whose copied entries the
 * inner adapter shows. Tapping a folder pushes it, and the up button pops it. Folders in
 * excludedFolders, and all non-folder entries, appear disabled and can't be opened. Move reports
 * the top of the stack to the DialogListener before dismissing, and onDestroy calls the listener's
 * onDismiss if one is set.
 */
package com.opera.android.bookmarks;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.drarino.browser.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class FolderBrowser extends DialogFragment implements View.OnClickListener {

    public static interface DialogListener {
        public abstract void onFolderSelected(BookmarkFolder bookmarkfolder);

        public abstract void onDismiss();
    }

    /**
     * Reads the outer browser's currentEntries and excludedFolders on every call, so navigate only
     * has to replace the list and notify.
     */
    class FolderAdapter extends BaseAdapter {

        final FolderBrowser browser;

        public BookmarkEntry getEntry(int pos) {
            return (BookmarkEntry) getItem(pos);
        }

        @Override
        public int getCount() {
            assert (browser.currentEntries != null);
            
            return browser.currentEntries.size();
        }

        @Override
        public Object getItem(int pos) {
            assert (browser.currentEntries != null);
            
            return browser.currentEntries.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return getEntry(pos).hashCode();
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            TextView textView = (TextView) convertView;
            if (textView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                textView = (TextView) inflater.inflate(R.layout.folder_browser_entry, parent, false);
            }
            BookmarkEntry entry = getEntry(pos);
            int iconResId = 0;
            boolean enable = false;
            if (entry.isFolder()) {
                enable = !browser.excludedFolders.contains(entry);
                iconResId = R.drawable.folder_icon;
            }
            textView.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
            textView.setEnabled(enable);
            textView.setText(entry.getTitle());
            return textView;
        }

        public FolderAdapter(FolderBrowser dialog) {
            super();
            browser = dialog;
        }
    }

    /**
     * Fetched once when the fragment is constructed; it is also the bottom of folderStack, which
     * decides when the up button is disabled.
     */
    private final BookmarkFolder rootFolder = BookmarkManager.getInstance().getRootFolder();
    private final Stack folderStack = new Stack();
    FolderAdapter adapter;
    /**
     * Snapshot from getEntries, so changes to the folder while the dialog is open don't show until
     * the next navigate.
     */
    List currentEntries;
    /**
     * Filled by callers through getExcludedFolders, which returns this live list; contains
     * compares with equals.
     */
    List excludedFolders;
    private View rootView;
    private ImageButton upButton;
    private TextView titleView;
    private ListView listView;
    private FolderBrowser.DialogListener dialogListener;

    public FolderBrowser() {
        excludedFolders = new ArrayList();
    }

    public static FolderBrowser newInstance() {
        return new FolderBrowser();
    }

    /**
     * Either pops one level (up true, folder ignored) or pushes folder, then refreshes the title,
     * up button and list from the new top. The up button is disabled whenever the root is on top,
     * so a pop can't empty the stack: e.g. root→A→B, up shows A with up still enabled, and up
     * again shows the root and disables it.
     */
    final void navigate(BookmarkFolder folder, boolean up) {
        if (up) {
            folderStack.pop();
            if (folderStack.peek() == rootFolder) {
                upButton.setImageResource(R.drawable.folder_icon);
                upButton.setEnabled(false);
                titleView.setText(rootFolder.getTitle());
            } else {
                upButton.setImageResource(R.drawable.previous_download);
                upButton.setEnabled(true);
                titleView.setText(((BookmarkFolder) folderStack.peek()).getTitle());
            }
        } else {
            folderStack.push(folder);
            titleView.setText(folder.getTitle());
            upButton.setImageResource(R.drawable.previous_download);
            upButton.setEnabled(true);
        }

        this.currentEntries = ((BookmarkFolder) folderStack.peek()).getEntries();
        adapter.notifyDataSetChanged();
    }

    private void dismissDialog() {
        dismiss();
    }

    public void setDialogListener(FolderBrowser.DialogListener listener) {
        dialogListener = listener;
    }

    public List getExcludedFolders() {
        return excludedFolders;
    }

    @Override
    public void onClick(View view) {
        // Ignores clicks once the fragment is detached, not added or being removed, so the
        // listener and dismiss aren't reached from a closing dialog.
        if (isDetached() || !isAdded() || isRemoving()) {
            return;
        }

        switch (view.getId()) {
        case R.id.move:
            if (dialogListener != null) {
                // The folder on top of the stack, possibly the root itself, is what gets reported.
                dialogListener.onFolderSelected((BookmarkFolder) folderStack.peek());
            }
            dismissDialog();
            break;
        case R.id.cancel:
            dismissDialog();
            break;
        case R.id.up_button:
            navigate(null, true);
            break;
        default:
            break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        rootView = inflater.inflate(R.layout.bookmark_folder_browser, container, false);

        // The root is pushed here, so the stack and list start at the root each time the view is
        // built.
        folderStack.push(rootFolder);
        currentEntries = rootFolder.getEntries();

        listView = (ListView) rootView.findViewById(R.id.folder_list_view);
        adapter = new FolderAdapter(this);
        listView.setAdapter(adapter);
        listView.setSelectionAfterHeaderView();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView view, View item, int position, long id) {
                // Disabled rows (bookmarks and excluded folders) do nothing; the instanceof check
                // guards the cast.
                if (position < 0 || !item.isEnabled()) {
                    return;
                }

                BookmarkEntry folder = adapter.getEntry(position);
                if (folder instanceof BookmarkFolder) {
                    navigate((BookmarkFolder) folder, false);
                }
            }
        });

        rootView.setOnClickListener(this);
        rootView.findViewById(R.id.move).setOnClickListener(this);
        rootView.findViewById(R.id.cancel).setOnClickListener(this);
        upButton = (ImageButton) rootView.findViewById(R.id.up_button);
        // Starts in the at-root state that navigate restores when popping back to the root.
        upButton.setImageResource(R.drawable.folder_icon);
        upButton.setEnabled(false);
        upButton.setOnClickListener(this);
        titleView = (TextView) rootView.findViewById(R.id.title);
        titleView.setText(((BookmarkFolder) folderStack.peek()).getTitle());

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs on every destroy, including after Move, so a listener then gets onDismiss after
        // onFolderSelected.
        if (dialogListener != null) {
            dialogListener.onDismiss();
        }
    }
}
