/*
 * Lets the user pick a download folder in a dialog, starting at a given path. It lists the
 * non-hidden entries of the current folder, enters readable subfolders, goes up, creates
 * subfolders and, on select, stores the path with DownloadsUtils.setDownloadPath. Each navigation
 * step replaces currentFolder and then calls refreshUi, which updates the title, up button, list
 * and write actions. The inner FolderAdapter owns the sorted File array behind the list, which the
 * new-folder name check also reads. The path survives recreation under the CurrentDownloadFolder
 * key, written by newInstance and onSaveInstanceState.
 */
package com.opera.android.downloads;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.opera.android.OpThemedToast;
import com.opera.android.custom_views.OperaDialog;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.FileUtils;
import com.opera.android.utilities.IMEController;
import com.opera.android.utilities.IMEController.KeyboardMode;
import com.opera.android.utilities.SystemUtil;
import com.drarino.browser.R;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

public class FolderBrowser extends DialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener
{
    android.view.View rootView;
    FolderAdapter adapter;

    private TextView titleView;
    private ImageButton upButton;
    private ImageButton addFolderButton;
    private ListView folderList;
    /**
     * The folder being shown; any code that changes it must call refreshUi afterwards so the
     * title, list and buttons match it.
     */
    private File currentFolder;
    private Button selectButton;
    
    /**
     * The start folder goes into the arguments under the same key that onSaveInstanceState writes,
     * so onCreateView reads either bundle the same way.
     */
    public static FolderBrowser newInstance(String currentDownloadFolder)
    {
        FolderBrowser browser = new FolderBrowser();

        Bundle arg = new Bundle();
        arg.putString("CurrentDownloadFolder", currentDownloadFolder);
        browser.setArguments(arg);

        return browser;
    }

    @Override
    public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.folder_browser, container, false);

        // disable click-through
        rootView.findViewById(R.id.folder_browser_content).setOnClickListener(this);

        titleView = (TextView)rootView.findViewById(R.id.folder_title);
        addFolderButton = (ImageButton)rootView.findViewById(R.id.add_folder_button);
        addFolderButton.setOnClickListener(this);
        addFolderButton.setVisibility(View.VISIBLE);
        // New folder names are entered in the dialog from showCreateFolderDialog, so the
        // add_folder view stays hidden.
        rootView.findViewById(R.id.add_folder).setVisibility(View.GONE);
        upButton = (ImageButton)rootView.findViewById(R.id.up_button);
        upButton.setOnClickListener(this);
        folderList = (ListView)rootView.findViewById(R.id.folder_list_view);
        folderList.setOnItemClickListener(this);
        rootView.findViewById(R.id.folder_browser_cancel).setOnClickListener(this);
        selectButton = (Button)rootView.findViewById(R.id.folder_browser_select_folder);
        selectButton.setOnClickListener(this);

        // The saved state takes precedence over the arguments
        Bundle bundle = savedInstanceState;
        // The saved folder wins, so the arguments from newInstance are read only when there is no
        // saved state.
        if (bundle == null)
            bundle = getArguments();
        assert bundle != null;
        // This must come after the views are found, because loadFolder attaches the adapter to
        // folderList and refreshUi updates the title and buttons.
        loadFolder(bundle.getString("CurrentDownloadFolder"));

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outstate)
    {
        super.onSaveInstanceState(outstate);

        // currentFolder is set once onCreateView has run, and saving its absolute path lets a
        // recreated dialog reopen the same folder.
        String currentDownloadFolder = currentFolder.getAbsolutePath();

        outstate.putString("CurrentDownloadFolder", currentDownloadFolder);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        SettingsManager sm = SettingsManager.getInstance();
        setStyle(STYLE_NO_TITLE, sm.isNightMode() ?
                R.style.NightModeOperaDialog : R.style.OperaDialog);
    }

    /**
     * Makes name a subfolder of currentFolder and moves into it on success; mkdir returns false
     * when the folder exists or cannot be made, and a thrown exception counts the same, both
     * ending in the failure toast.
     */
    final void createFolder(String name)
    {
        boolean success = true;

        try
        {
            File newfolder = new File(currentFolder, name);
            success = newfolder.mkdir();
            if (success)
            {
                currentFolder = newfolder;
                refreshUi();
            }
        }
        catch (Exception e)
        {
            success = false;
        }
        if (!success)
            OpThemedToast.makeText(rootView.getContext(), getResources().getString(R.string.downloads_create_folder_failed), Toast.LENGTH_SHORT).show();
    }

    /**
     * @return dir or root if not browsable
     */
    private File ensureBrowsable(File dir)
    {
        // A folder that is missing, not a directory or unreadable falls back to the file system
        // root, so the adapter gets a folder it can list.
        if (isBrowsable(dir))
            return dir;
        return new File("/");
    }

    private void loadFolder(String folder)
    {
        // Going through a URI lets normalize drop . and .. segments, e.g.
        // /sdcard/Download/../Music becomes /sdcard/Music before the browsable check.
        currentFolder = ensureBrowsable(new File(new File(folder).toURI().normalize().getPath()));
        adapter = new FolderAdapter(currentFolder);
        folderList.setAdapter(adapter);
        refreshUi();
    }

    private boolean isBrowsable(File dir)
    {
        return dir != null && dir.exists() && dir.isDirectory() && dir.canRead();
    }

    private void goUp()
    {
        assert currentFolder != null;
        // At the root the parent is null, but the up button is hidden there; an unreadable parent
        // jumps straight to /, e.g. from /storage/emulated/0 to / when /storage/emulated cannot be
        // read.
        currentFolder = ensureBrowsable(currentFolder.getParentFile());
        refreshUi();
    }

    private void refreshUi()
    {
        // Only the root has no parent, and its name is empty, so it gets the localized root name
        // and no up button.
        boolean isRoot = (currentFolder.getParent() == null);
        int upButtonVisibility;
        String newTitle;

        if (isRoot)
        {
            newTitle = rootView.getContext().getResources().getString(R.string.downloads_root_folder_name);
            upButtonVisibility = View.GONE;
        }
        else
        {
            newTitle = currentFolder.getName();
            upButtonVisibility = View.VISIBLE;
        }

        titleView.setText(newTitle);
        titleView.requestLayout();
        upButton.setVisibility(upButtonVisibility);
        adapter.loadFolder(currentFolder);
        folderList.setSelectionAfterHeaderView();

        // Creating a folder and selecting this one both need write access, so both buttons follow
        // canWrite.
        boolean canWriteFolder = currentFolder.canWrite();
        addFolderButton.setEnabled(canWriteFolder);
        selectButton.setEnabled(canWriteFolder);
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id)
    {
        // getView disables files, unreadable folders and the empty-folder dummy entry, so only
        // readable folders are entered here.
        if (view.isEnabled())
        {
            currentFolder = ensureBrowsable((File)adapter.getItem(position));
            refreshUi();
        }
    }

    private void showCreateFolderDialog()
    {
        // The current keyboard mode is kept so the dismiss listener can restore it after the
        // override below.
        final KeyboardMode oldKeyboardMode = IMEController.getKeyboardMode();

        final OperaDialog dialog = new OperaDialog(rootView.getContext());
        final EditText text = (EditText)LayoutInflater.from(rootView.getContext()).inflate(R.layout.folder_name_input, null, false);

        DialogInterface.OnClickListener dialogclicks = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (which == DialogInterface.BUTTON_POSITIVE)
                    createFolder(text.getText().toString());
                dialog.dismiss();
            }
        };
        dialog.setTitle(R.string.downloads_create_folder_dialog_title);
        dialog.setPositiveButton(R.string.ok_button, dialogclicks);
        dialog.setNegativeButton(R.string.cancel_button, dialogclicks);

        String defaultText = rootView.getContext().getResources().getString(R.string.downloads_default_new_folder_name);
        text.setText(defaultText);
        // The default name is fully selected, so typing replaces it.
        text.setSelection(0, defaultText.length());
        final TextWatcher textWatcher = new TextWatcher()
        {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                String newName = s.toString();
                boolean validName = FileUtils.isValidFileName(newName);

                // Sanity check: is there already a file with this name?
                if (validName)
                {
                    // files holds only non-hidden entries, plus the dummy entry in an empty
                    // folder, so a clash with a hidden name is caught only when mkdir fails in
                    // createFolder.
                    for (File existingFile : adapter.files)
                    {
                        if (existingFile.getName().equals(newName))
                        {
                            validName = false;
                            break;
                        }
                    }
                }
                dialog.setPositiveButtonEnabled(validName);
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }
            
            @Override
            public void afterTextChanged(Editable s)
            {
            }
        };

        text.addTextChangedListener(textWatcher);
        dialog.setCustomView(text);
        // The listener was added after setText, so it is run once by hand to set the OK button for
        // the default name.
        textWatcher.onTextChanged(defaultText, 0, 0, 0);

        IMEController.overrideKeyboardMode(SystemUtil.getActivity().getWindow());

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                IMEController.setKeyboardMode(SystemUtil.getActivity().getWindow(), oldKeyboardMode);
            }
        });

        dialog.show();
    }

    @Override
    public void onClick(View v)
    {
        // Clicks that arrive while the fragment is detached, not yet added or being removed are
        // ignored.
        if (!isDetached() && isAdded() && !isRemoving())
        {
            int id = v.getId();
            if (id == R.id.add_folder_button)
                showCreateFolderDialog();
            else if (id == R.id.up_button)
                goUp();
            else if (id == R.id.folder_browser_select_folder)
            {
                // The select button is enabled only for a writable folder; its path is stored,
                // then the dialog is dismissed.
                DownloadsUtils.setDownloadPath(currentFolder.getPath());
                close();
            }
            else if (id == R.id.folder_browser_cancel)
                close();
        }
    }

    private void close()
    {
        dismiss();
    }

    /**
     * Classifies list entries for getView: only Folder entries get the folder icon and can be
     * enabled.
     */
    enum ItemType
    {
        Folder,
        File,    // every entry that is not a folder
    }

    /**
     * Backs the folder list with a File array and implements the raw Comparator so it can sort
     * that array itself.
     */
    class FolderAdapter extends BaseAdapter implements Comparator
    {
        /**
         * Never empty after loadFolder: an empty or unlistable folder holds one dummy File
         * instead.
         */
        File[] files;

        public FolderAdapter(File folder)
        {
            loadFolder(folder);
        }

        /**
         * Compares two files, prioritizing directories, and comparing names lexicographically
         */
        public int compareFiles(File lhs, File rhs)
        {
            String lhsName = lhs.getName();
            String rhsName = rhs.getName();

            boolean lhsIsDirectory = lhs.isDirectory();
            boolean rhsIsDirectory = rhs.isDirectory();

            int order;
            // Directories sort before everything else; otherwise String.compareTo orders by
            // character code, so uppercase names come first, e.g. Zeta before alpha.
            if (lhsIsDirectory != rhsIsDirectory)
                order = lhsIsDirectory ? -1 : 1;
            else
                order = lhsName.compareTo(rhsName);

            return order;
        }

        public void loadFolder(File dir)
        {
            assert dir.exists();
            assert dir.isDirectory();
            assert dir.canRead();

            // listFiles returns null when the folder cannot be listed; hidden entries are filtered
            // out here.
            files = dir.listFiles(new FileFilter()
            {
                @Override
                public boolean accept(File pathname)
                {
                    return !pathname.isHidden();
                }
            });

            // An empty folder shows a single dummy entry
            if (files == null || files.length == 0)
            {
                // The dummy entry is a File in dir named by the localized placeholder; nothing
                // creates it on disk, and since it is not a directory it shows as a disabled
                // entry.
                String notfound = rootView.getResources().getString(R.string.downloads_empty_folder_dummy_entry);
                File dummy = new File(dir, notfound);
                files = new File[] { dummy };
            }
            else
                Arrays.sort(files, this);
            notifyDataSetChanged();
        }

        private ItemType itemTypeAt(int position)
        {
            ItemType res = files[position].isDirectory() ?
                ItemType.Folder : ItemType.File;
            return res;
        }

        private String nameAt(int position)
        {
            return files[position].getName();
        }

        @Override
        public int compare(Object lhs, Object rhs)
        {
            return compareFiles((File)lhs, (File)rhs);
        }

        // reimplementation of BaseAdapter interface

        @Override
        public int getCount()
        {
            return files.length;
        }

        @Override
        public Object getItem(int position)
        {
            return files[position];
        }

        @Override
        public long getItemId(int position)
        {
            // Positions serve as ids, so they change whenever another folder is loaded.
            return position;
        }

        // Reimplementation of Adapter interface

        @Override
        public int getViewTypeCount()
        {
            // getItemViewType() always returns 0, so we have only 1 view type.
            return 1;
        }

        @Override
        public int getItemViewType(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View itemView = convertView;

            ItemType type = itemTypeAt(position);
            TextView tv = (TextView)itemView;
            // With a single view type any recycled view is a folder_browser_entry TextView, so a
            // new one is inflated only when none is given.
            if (tv == null)
            {
                tv = (TextView)LayoutInflater.from(parent.getContext()).inflate(R.layout.folder_browser_entry, parent, false);
                itemView = tv;
            }

            // Only readable folders can be entered
            boolean isFolder = (type == ItemType.Folder);
            boolean isEnabled = isFolder? ((File)getItem(position)).canRead() : false;
            int icon = isFolder ? R.drawable.download_folder_icon : 0;
            tv.setEnabled(isEnabled);
            tv.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
            tv.setText(nameAt(position));

            return itemView;
        }
    }
}
