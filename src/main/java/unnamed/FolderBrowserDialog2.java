/*
 * Dialog fragment for browsing directories and picking one; the chosen path is reported through
 * PathSelectedListener. The folder being shown lives in currentFolder. Each navigation step (a row
 * tap, the up button, creating a folder, the storage warning) changes it and then calls
 * refreshView. refreshView rebuilds the title, header icon, button states and the
 * FolderListAdapter rows. A folder that is missing, not a directory or unreadable is replaced by
 * "/" through resolveDirectory. The path travels under the "CurrentDownloadFolder" key in both the
 * arguments and the saved state, so it survives recreation.
 */
package unnamed;

import com.opera.android.OpThemedToast;
import com.opera.android.custom_views.OperaDialog;

import android.support.v4.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.DisplayUtil;
import com.opera.android.utilities.FileUtils;
import com.opera.android.utilities.IMEController;
import com.opera.android.utilities.StorageUtils;
import com.opera.android.utilities.SystemUtil;
import com.tencent.mtt.R;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

public class FolderBrowserDialog2 extends DialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Set by initFolder during onCreateView; the later handlers and onSaveInstanceState read it
     * without a null check.
     */
    private File currentFolder;
    /**
     * Optional; when it is null, pressing select still dismisses but reports nothing.
     */
    private PathSelectedListener listener;
    private FolderListAdapter mAdapter;

    public interface PathSelectedListener {
        void onSelectPath(String path);
    }

    /**
     * Decides the row icon in getIconRes, where File maps to 0 and so shows no icon.
     */
    enum EntryType {
        Folder,
        File,
        SdcardRoot,
        ExternalStorageRoot
    }

    private ListView mFolderList;
    private View rootView;
    private Button selectButton;
    private TextView titleView;
    private TextView addFolderView;
    private ImageView upButton;

    public void setListener(PathSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Uses the same key that onSaveInstanceState writes, so onCreateView can read either bundle
     * the same way.
     */
    public static FolderBrowserDialog2 newInstance(String currentDir) {
       FolderBrowserDialog2 folderBrowserDialog = new FolderBrowserDialog2();
        Bundle args = new Bundle();
        args.putString("CurrentDownloadFolder", currentDir);
        folderBrowserDialog.setArguments(args);
        return folderBrowserDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(1, SettingsManager.getInstance().isNightMode() ? R.style.NightModeOperaDialog : R.style.OperaDialog);
    }

    @Override
    public void onStart() {
        // Width is the screen width less 20dp; on a 1080px screen at 3x density that is 1080 - 60
        // = 1020. It is set before super.onStart, which shows the dialog.
        getDialog().getWindow().getAttributes().width = getResources().getDisplayMetrics().widthPixels - DisplayUtil.dpToPx(20.0f);
        getDialog().getWindow().setBackgroundDrawableResource(17170445);
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.folder_browser, container, false);
        // Clicks on the content area reach onClick's default branch, which ignores them.
        this.rootView.findViewById(R.id.folder_browser_content).setOnClickListener(this);
        this.titleView = (TextView) this.rootView.findViewById(R.id.folder_title);
        this.addFolderView = (TextView) this.rootView.findViewById(R.id.add_folder);
        this.addFolderView.setOnClickListener(this);
        this.upButton = (ImageView) this.rootView.findViewById(R.id.up_button);
        this.upButton.setOnClickListener(this);
        this.mFolderList = (ListView) this.rootView.findViewById(R.id.folder_list_view);
        this.mFolderList.setOnItemClickListener(this);
        this.rootView.findViewById(R.id.folder_browser_cancel).setOnClickListener(this);
        this.selectButton = (Button) this.rootView.findViewById(R.id.folder_browser_select_folder);
        this.selectButton.setOnClickListener(this);
        // The saved folder wins; with no saved state, the folder comes from the arguments.
        Bundle args = savedInstanceState;
        if (args == null) {
            args = getArguments();
        }
        // Must come after all the views above are found, because initFolder sets the list adapter
        // and refreshView writes to the title, buttons and list.
        initFolder(args.getString("CurrentDownloadFolder"));
        return this.rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the folder the user has reached rather than the starting one, so recreation
        // resumes there.
        outState.putString("CurrentDownloadFolder", this.currentFolder.getAbsolutePath());
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
        // getView disables any row whose entry is not a usable directory, such as the empty-folder
        // placeholder, so such taps do nothing.
        if (!view.isEnabled()) return;

        // Resolved again because the folder may have vanished or become unreadable since it was
        // listed; in that case navigation lands on "/".
        File newDir = resolveDirectory((File) this.mAdapter.getItem(index));

        // A storage root, as isStorageDir judges it, is never entered from here; the warning
        // dialog instead offers to jump to the default download folder.
        if (StorageUtils.isStorageDir(newDir)) {
            showSdcardWarning();
        } else {
            this.currentFolder = newDir;
            refreshView();
        }
    }

    @Override
    public void onClick(View view) {
        // Drops clicks once the fragment is no longer attached, since every branch uses resources
        // or dismisses the fragment.
        if (isDetached() || !isAdded() || isRemoving()) {
            return;
        }

        switch (view.getId()) {
            case R.id.up_button:
                goUp();
                return;
            case R.id.folder_browser_cancel:
                closeDialog();
                return;
            case R.id.folder_browser_select_folder:
                if (this.listener != null) {
                    // The select button is enabled only when refreshView found currentFolder
                    // writable, so the reported path was writable at the last refresh.
                    this.listener.onSelectPath(currentFolder.getPath());
                }
                closeDialog();
                return;
            case R.id.add_folder:
                showCreateFolderDialog();
                return;
            default :
                return;
        }
    }


    /**
     * Normalises the path through a file URI, which removes "." and ".." segments, then resolves
     * it to a usable directory, builds the adapter and fills the views. For example,
     * "/sdcard/Download/../Movies" becomes "/sdcard/Movies" if that folder is readable, and "/"
     * otherwise.
     */
    private void initFolder(String currentFolderName) {
        // SD card paths outside the writable area fall back to the default folder
        if (StorageUtils.isExtSdCardPath(currentFolderName) && !StorageUtils.isInStoragePath(currentFolderName)) {
            currentFolderName = StorageUtils.getDefaultDownloadPath();
        }
        File currentFolder = new File(currentFolderName);
        this.currentFolder = resolveDirectory(new File(currentFolder.toURI().normalize().getPath()));
        this.mAdapter = new FolderListAdapter(this.currentFolder);
        this.mFolderList.setAdapter(this.mAdapter);
        refreshView();
    }

    private void closeDialog() {
        dismiss();
    }

    private void showSdcardWarning() {
        final OperaDialog dialog = new OperaDialog(this.rootView.getContext());
        View view = LayoutInflater.from(this.rootView.getContext()).inflate(R.layout.sdcard_warning, null, false);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Both buttons share this listener and both dismiss; only the button reporting -1
                // creates the directories and moves to the default download path.
                if (which == -1) {
                    StorageUtils.createDirectories();
                    FolderBrowserDialog2.this.currentFolder = new File(StorageUtils.getDefaultDownloadPath());
                    FolderBrowserDialog2.this.refreshView();
                }
                dialogInterface.dismiss();
            }
        };
        dialog.setTitle(R.string.save_to_sdcard_dialog_title);
        dialog.setPositiveButton(R.string.ok_button, listener);
        dialog.setNegativeButton(R.string.cancel_button, listener);
        dialog.setCustomView(view);
        dialog.show();
    }

    /**
     * Holds the entries of one directory and serves as its own Comparator when sorting them. After
     * setDirectory, mEntries is never null and never empty.
     */
    class FolderListAdapter extends BaseAdapter implements Comparator {
        private File[] mEntries;

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareEntries((File) lhs, (File) rhs);
        }

        public FolderListAdapter(File directory) {
            setDirectory(directory);
        }

        /**
         * File.listFiles returns null when the directory cannot be read; hasValidEntries treats
         * that the same as an empty folder.
         */
        private File[] listVisibleFiles(File directory) {
            return directory.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return !file.isHidden();
                }
            });
        }

        /**
         * A single null element rejects the whole array, so the list is replaced by the
         * placeholder rather than filtered.
         */
        boolean hasValidEntries(File[] entries) {
            if (entries == null || entries.length == 0) {
                return false;
            }
            for (int i = 0; i < entries.length; i++) {
                if (entries[i] == null) {
                    return false;
                }
            }
            return true;
        }

        public void setDirectory(File directory) {
            // At the root, the rows are the storage directories from StorageUtils, not the
            // contents of "/".
            if (StorageUtils.isRootDir(directory)) {
                this.mEntries = StorageUtils.getStorageDirs();
            } else {
                this.mEntries = listVisibleFiles(directory);
            }

            if (!hasValidEntries(this.mEntries)) {
                // Show a single placeholder entry for an empty or unreadable folder
                File folder = new File(directory, FolderBrowserDialog2.this.rootView.getResources().getString(R.string.downloads_empty_folder_dummy_entry));
                this.mEntries = new File[1];
                this.mEntries[0] = folder;
            } else {
                // Sorts through compare, which delegates to compareEntries.
                Arrays.sort(this.mEntries, this);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return this.mEntries.length;
        }

        @Override
        public Object getItem(int position) {
            return this.mEntries[position];
        }

        @Override
        public long getItemId(int id) {
            return (long) id;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int arg0) {
            return 0;
        }

        @Override
        public View getView(int arg0, View recycle, ViewGroup parent) {
            // Reuses the recycled row when one is given; the cast relies on the entry layout's
            // root being a TextView.
            TextView text = (TextView) recycle;
            if (recycle == null) {
                text = (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.folder_browser_entry, parent, false);
            }

            EntryType type = getEntryType(arg0);
            // This one check drives both the row's enabled state and the choice between the SD
            // card icon and its disabled variant.
            boolean isFolder = FolderBrowserDialog2.this.isUsableDirectory((File) getItem(arg0));
            int iconRes = getIconRes(type, isFolder);
            text.setEnabled(isFolder);
            text.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
            text.setText(getEntryLabel(text.getContext(), arg0));
            return text;
        }

        private EntryType getEntryType(int position) {
            if (StorageUtils.isStorageDir(this.mEntries[position])) {
                return EntryType.SdcardRoot;
            }
            if (StorageUtils.isPrimaryStorageDir(this.mEntries[position])) {
                return EntryType.ExternalStorageRoot;
            }
            if (this.mEntries[position].isDirectory()) {
                return EntryType.Folder;
            }
            return EntryType.File;
        }

        /**
         * A Folder row always gets folder_icon, even when it is unreadable. A File row gets 0,
         * which setCompoundDrawablesWithIntrinsicBounds treats as no drawable.
         */
        private int getIconRes(EntryType type, boolean isFolder) {
            switch (type) {
                case Folder:
                    return R.drawable.folder_icon;
                case SdcardRoot:
                    return isFolder ? R.drawable.sdcard_icon : R.drawable.sdcard_disabled;
                case ExternalStorageRoot:
                    return R.drawable.phone_icon;
            }
            return 0;
        }

        private String getEntryLabel(Context context, int index) {
            // Primary storage is tested before isStorageDir here, while getEntryType tests
            // isStorageDir first. An entry matching both would get the SD card icon but the
            // internal-storage label.
            if (StorageUtils.isPrimaryStorageDir(this.mEntries[index])) {
                return context.getResources().getString(R.string.phone_internal_storage);
            }
            if (StorageUtils.isStorageDir(this.mEntries[index])) {
                return context.getResources().getString(R.string.storage_sdcard);
            }
            return this.mEntries[index].getName();
        }


        /**
         * Directories sort before files; within each group, names use String.compareTo, which is
         * case-sensitive, so "Zed" comes before "apple".
         */
        public int compareEntries(File file, File other) {
            if (file.isDirectory() != other.isDirectory()) {
                return file.isDirectory() ? -1 : 1;
            }

            return file.getName().compareTo(other.getName());
        }
    }

    /**
     * Saves the current keyboard mode, overrides it while the name dialog is open, and restores it
     * from the dismiss listener.
     */
    private void showCreateFolderDialog() {
        final IMEController.KeyboardMode mode = IMEController.getKeyboardMode();
        final OperaDialog dialog = new OperaDialog(this.rootView.getContext());
        LayoutInflater inflater = LayoutInflater.from(this.rootView.getContext());
        View view = inflater.inflate(R.layout.folder_name_input, null, false);
        final EditText nameInput = (EditText) view.findViewById(R.id.edit_name);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                if (which == -1) {
                    FolderBrowserDialog2.this.createFolder(nameInput.getText().toString());
                }
                dialogInterface.dismiss();
            }
        };

        dialog.setTitle(R.string.downloads_create_folder_dialog_title);
        dialog.setPositiveButton(R.string.ok_button, listener);
        dialog.setNegativeButton(R.string.cancel_button, listener);
        String folderDefaultName = this.rootView.getContext().getResources().getString(R.string.downloads_default_new_folder_name);
        nameInput.setText(folderDefaultName);
        // Selects the whole default name so that typing replaces it.
        nameInput.setSelection(0, folderDefaultName.length());
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String folderName = s.toString();
                boolean enabled = FileUtils.isValidFileName(folderName);
                // OK is enabled only for a valid name that does not already exist in
                // currentFolder; typing the name of an existing "Music" folder disables it.
                dialog.setPositiveButtonEnabled(enabled && !new File(FolderBrowserDialog2.this.currentFolder, folderName).exists());
            }
        };
        nameInput.addTextChangedListener(textWatcher);
        dialog.removePadding();
        dialog.setCustomView(view);
        // The default text was set before the watcher was attached, so the check is run once by
        // hand for that prefilled name.
        textWatcher.onTextChanged(folderDefaultName, 0, 0, 0);
        IMEController.overrideKeyboardMode(SystemUtil.getActivity().getWindow());
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                IMEController.restoreKeyboardMode(SystemUtil.getActivity().getWindow(), mode);
            }
        });
        dialog.show();
    }

    /**
     * mkdir creates a single level and returns false if the child already exists or cannot be
     * made. On success the browser moves into the new folder; otherwise a toast is shown.
     */
    private void createFolder(String name) {
        File child = new File(this.currentFolder, name);
        if (child.mkdir()) {
            this.currentFolder = child;
            refreshView();
            return;
        }
        OpThemedToast.makeText(this.rootView.getContext(), getResources().getString(R.string.downloads_create_folder_failed), Toast.LENGTH_SHORT).show();
    }

    private void goUp() {
        // From primary storage or a storage path, up jumps straight to "/", the storage listing,
        // instead of the real parent directory.
        if (StorageUtils.isPrimaryStorageDir(this.currentFolder) || StorageUtils.isStoragePath(this.currentFolder.getPath())) {
            this.currentFolder = new File("/");
        } else {
            // getParentFile returns null for "/", and resolveDirectory turns that null into "/"
            // again.
            this.currentFolder = resolveDirectory(this.currentFolder.getParentFile());
        }
        refreshView();
    }

    /**
     * Recomputes everything derived from currentFolder, so it must run after each change to that
     * field.
     */
    private void refreshView() {
        // The root has no parent to go up to, so isRootDir alone decides the up button's
        // visibility.
        int visibility = StorageUtils.isRootDir(this.currentFolder) ? 8 : 0;
        this.titleView.setText(getTitleText());
        this.titleView.requestLayout();
        this.upButton.setVisibility(visibility);
        this.upButton.setImageResource(getHeaderIcon());
        this.mAdapter.setDirectory(this.currentFolder);
        this.mFolderList.setSelectionAfterHeaderView();
        // Creating a folder and selecting the current one both require write access to the folder
        // shown.
        boolean canWrite = this.currentFolder.canWrite();
        this.addFolderView.setEnabled(canWrite);
        this.selectButton.setEnabled(canWrite);
    }

    /**
     * The checks run in order: primary storage, then storage path, then external SD card. A folder
     * matching none of them gets previous_download.
     */
    private int getHeaderIcon() {
        if (StorageUtils.isPrimaryStorageDir(this.currentFolder)) {
            return R.drawable.phone_back;
        } else if (StorageUtils.isInStoragePath(this.currentFolder.getPath())) {
            return R.drawable.previous_download;
        } else {
            if (StorageUtils.isExtSdCardPath(this.currentFolder.getPath())) {
                return R.drawable.sdcard_back;
            }
            return R.drawable.previous_download;
        }
    }

    /**
     * The root and storage roots get fixed labels from resources; any other folder is titled by
     * its own name.
     */
    private String getTitleText() {
        if (StorageUtils.isRootDir(this.currentFolder)) {
            return this.rootView.getContext().getResources().getString(R.string.downloads_root_folder_name);
        }
        if (StorageUtils.isPrimaryStorageDir(this.currentFolder)) {
            return this.rootView.getContext().getResources().getString(R.string.phone_internal_storage);
        } else if (StorageUtils.isInStoragePath(this.currentFolder.getPath())) {
            return this.currentFolder.getName();
        } else {
            if (StorageUtils.isExtSdCardPath(this.currentFolder.getPath())) {
                return this.rootView.getContext().getResources().getString(R.string.storage_sdcard);
            } else {
                return this.currentFolder.getName();
            }
        }
    }

    /**
     * A null file counts as unusable, which keeps the parent of "/" safe to pass in.
     */
    private boolean isUsableDirectory(File file) {
        return file != null && file.exists() && file.isDirectory() && file.canRead();
    }

    /**
     * Every navigation route goes through here, so an unusable target falls back to the "/"
     * storage listing.
     */
    private File resolveDirectory(File file) {
        return !isUsableDirectory(file) ? new File("/") : file;
    }
}
