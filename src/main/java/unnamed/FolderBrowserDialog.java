/*
 * Dialog fragment that lets the user pick a bookmark folder from the root folder and its direct
 * child folders. onCreateView inflates the layout, builds the list with refreshFolders and
 * attaches FolderAdapter to the ListView; a row tap updates selectedFolder and redraws, and
 * onClick handles the add, cancel and select buttons. folders, selectedFolder and disabledFolders
 * are shared state the adapter reads on every redraw. The chosen folder goes to
 * FolderListener.onFolderSelected, and onDestroy calls onCancel whenever a listener is set, so a
 * listener also sees onCancel after a selection.
 */
package unnamed;

import com.opera.android.custom_views.OperaDialog;

import android.support.v4.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.DisplayUtil;
import com.opera.android.utilities.SystemUtil;
import com.tencent.mtt.R;

import java.util.ArrayList;
import java.util.List;

public class FolderBrowserDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Captured when the fragment object is created and used as the fallback selection.
     */
    private final BookmarkFolder rootFolder = BookmarkManager2.getInstance().getRootFolder();
    /**
     * Root first, then its direct child folders; deeper folders never appear.
     */
    private List<BookmarkEntry> folders = new ArrayList();
    private FolderListener listener;
    private View rootView;
    private ListView folderListView;
    private FolderAdapter folderAdapter;
    private View addFolderButton;
    private BookmarkFolder selectedFolder;
    /**
     * Folder rows listed here are drawn disabled and ignore taps; callers fill it through
     * getDisabledFolders, which returns this live list.
     */
    private final List<BookmarkEntry> disabledFolders = new ArrayList();

    /**
     * Title and select button share one default string until setTitle or setSelectText change
     * them.
     */
    private int titleResId = R.string.downloads_select_folder_button;

    private int selectResId = R.string.downloads_select_folder_button;
    private int cancelResId = R.string.cancel_button;

    class FolderAdapter extends BaseAdapter {
        public int getCount() {
            return FolderBrowserDialog.this.folders.size();
        }

        public Object getItem(int position) {
            return FolderBrowserDialog.this.folders.get(position);
        }

        public long getItemId(int position) {
            return (long) getFolderAt(position).hashCode();
        }

        public BookmarkEntry getFolderAt(int position) {
            return (BookmarkEntry) getItem(position);
        }

        public FolderAdapter() {}

        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when the list provides one and inflates only for new rows.
            TextView textView = (TextView) convertView;
            if (textView == null) {
                textView = (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.folder_browser_entry, parent, false);
            }

            BookmarkEntry folder = getFolderAt(position);
            boolean selected = FolderBrowserDialog.this.selectedFolder == folder;
            int icon = 0;
            // Entries that are not folders get no icon and stay disabled.
            boolean enabled = false;
            if (folder.isFolder()) {
                icon = R.drawable.folder_icon;
                enabled = !FolderBrowserDialog.this.disabledFolders.contains(folder);
                if (selected) {
                    // The selected folder gets the expanded icon and, further down, the highlight
                    // background.
                    icon = R.drawable.folder_expanded;
                }
            }

            // The root row uses the level-one left indent and every other row the level-two
            // indent, showing the single level of nesting.
            textView.setPadding(
                folder.getId() == FolderBrowserDialog.this.rootFolder.getId()
                    ? FolderBrowserDialog.this.getResources().getDimensionPixelSize(R.dimen.folder_browser_item_l1_left_padding)
                    : FolderBrowserDialog.this
                        .getResources()
                        .getDimensionPixelSize(R.dimen.folder_browser_item_l2_left_padding),
                FolderBrowserDialog.this.getResources().getDimensionPixelSize(R.dimen.folder_browser_item_top_padding),
                FolderBrowserDialog.this.getResources().getDimensionPixelSize(R.dimen.folder_browser_item_right_padding),
                FolderBrowserDialog.this.getResources().getDimensionPixelSize(R.dimen.folder_browser_item_bottom_padding));
            textView.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
            textView.setEnabled(enabled);
            textView.setText(folder.getTitle());
            if (selected) {
                textView.setBackgroundColor(FolderBrowserDialog.this.getResources().getColor(R.color.button_highlight));
            } else {
                // Unselected rows get the button background back, since a recycled row may still
                // carry the highlight.
                textView.setBackgroundResource(R.drawable.button_background);
            }

            return textView;
        }
    }

    public interface FolderListener {
        void onFolderSelected(BookmarkFolder folder);

        void onCancel();
    }

    private FolderBrowserDialog() {}

    public static FolderBrowserDialog newInstance() {
        return new FolderBrowserDialog();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Style follows night mode at creation; a later mode switch does not restyle an open
        // dialog.
        this.setStyle(STYLE_NO_TITLE, SettingsManager.getInstance().isNightMode() ? R.style.NightModeOperaDialog
            : R.style.OperaDialog);
    }

    public void onStart() {
        // Width becomes screen width minus 20dp, set before super.onStart shows the dialog.
        getDialog().getWindow().getAttributes().width = getResources().getDisplayMetrics().widthPixels
            - DisplayUtil.dpToPx(20.0F);
        // A transparent window background lets the inflated layout draw its own frame.
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        super.onStart();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.folder_browser, container, false);
        // Folders are built before the adapter exists so the first draw already has rows.
        this.refreshFolders();
        this.addFolderButton = this.rootView.findViewById(R.id.add_folder);
        this.folderListView = (ListView) this.rootView.findViewById(R.id.folder_list_view);
        this.folderAdapter = new FolderAdapter();
        this.folderListView.setAdapter(this.folderAdapter);
        this.folderListView.setSelectionAfterHeaderView();
        this.folderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Disabled rows, such as those in disabledFolders, are ignored.
                if (position >= 0 && view.isEnabled()) {
                    BookmarkEntry bookmarkEntry = FolderBrowserDialog.this.folderAdapter.getFolderAt(position);
                    if (bookmarkEntry.isFolder()) {
                        FolderBrowserDialog.this.selectedFolder = (BookmarkFolder) bookmarkEntry;
                    }

                    // Adding a folder is enabled only while root is selected, matching the single
                    // level the list shows.
                    FolderBrowserDialog.this.addFolderButton
                        .setEnabled(FolderBrowserDialog.this.selectedFolder == FolderBrowserDialog.this.rootFolder);
                    FolderBrowserDialog.this.folderAdapter.notifyDataSetChanged();
                }
            }
        });
        this.rootView.setOnClickListener(this);
        this.addFolderButton.setOnClickListener(this);
        this.rootView.findViewById(R.id.up_button).setVisibility(View.GONE);
        this.rootView.findViewById(R.id.folder_browser_cancel).setOnClickListener(this);
        this.rootView.findViewById(R.id.folder_browser_select_folder).setOnClickListener(this);
        // Applies labels stored by setter calls made before the view existed.
        this.setTitle(this.titleResId);
        this.setCancelText(this.cancelResId);
        this.setSelectText(this.selectResId);
        return this.rootView;
    }

    public void onClick(View v) {
        // Ignores clicks once the fragment is detached, not added or being removed.
        if (!this.isDetached() && this.isAdded() && !this.isRemoving()) {
            switch (v.getId()) {
            case R.id.add_folder:
                // After the create dialog finishes, the list is rebuilt and the selection kept if
                // that folder is still present.
                BookmarkManager2.getInstance().showCreateDialogWithCallback(SystemUtil.getActivity(), true, new Runnable() {
                    public void run() {
                        FolderBrowserDialog.this.refreshFolders();
                        FolderBrowserDialog.this.folderAdapter.notifyDataSetChanged();
                    }
                });
                break;
            case R.id.folder_browser_cancel:
                this.dismissDialog();
                break;
            case R.id.folder_browser_select_folder:
                if (this.listener != null) {
                    // Falls back to root when nothing is selected or the selected folder has since
                    // been removed from the manager.
                    if (this.selectedFolder == null
                        || !BookmarkManager2.getInstance().containsItem(this.selectedFolder)) {
                        this.selectedFolder = this.rootFolder;
                    }

                    this.listener.onFolderSelected(this.selectedFolder);
                }

                // The dialog closes even when no listener is set.
                this.dismissDialog();
            }

        }
    }

    public void onDestroy() {
        super.onDestroy();
        if (this.listener != null) {
            // Runs on every destroy, whether the dialog ended by select, cancel or system
            // dismissal.
            this.listener.onCancel();
        }

        // Cleared so later label setters only store their id.
        this.rootView = null;
    }

    private void dismissDialog() {
        this.dismiss();
    }

    private void refreshFolders() {
        this.folders.clear();
        this.folders.add(this.rootFolder);

        for (BookmarkEntry child : this.rootFolder.getChildren()) {
            if (child.isFolder()) {
                this.folders.add((BookmarkFolder) child);
            }
        }

        // Example: if the selected folder was deleted, it is missing from the rebuilt list and
        // selection resets to root.
        if (this.selectedFolder == null || !this.folders.contains(this.selectedFolder)) {
            this.selectedFolder = this.rootFolder;
        }
    }

    public void setListener(FolderListener listener) {
        this.listener = listener;
    }

    public List<BookmarkEntry> getDisabledFolders() {
        return this.disabledFolders;
    }

    /**
     * Can be called before or after onCreateView: the id is stored and, if the view already
     * exists, applied at once.
     */
    public void setTitle(int resId) {
        this.titleResId = resId;
        if (this.rootView != null) {
            TextView textView = (TextView) this.rootView.findViewById(R.id.folder_title);
            textView.setText(resId);
        }

    }

    public void setCancelText(int resId) {
        this.cancelResId = resId;
        if (this.rootView != null) {
            TextView textView = (TextView) this.rootView.findViewById(R.id.folder_browser_cancel);
            textView.setText(resId);
        }

    }

    public void setSelectText(int resId) {
        this.selectResId = resId;
        if (this.rootView != null) {
            TextView textView = (TextView) this.rootView.findViewById(R.id.folder_browser_select_folder);
            textView.setText(resId);
        }
    }
}
