/*
 * Shows a dialog for browsing directories and picking one, starting at a path from saved state or
 * the arguments. currentFolder is the shared state: navigateTo, goUp, list clicks and createFolder
 * each change it, and then refreshView syncs the title, up button, list adapter and
 * write-dependent buttons. Paths that are not readable directories fall back to the root "/".
 * Select passes the current path to the listener, if one is set, and dismisses. navigateTo must
 * run before refreshView, since refreshView uses the adapter it creates.
 */
package com.opera.android.savedpages;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.opera.android.custom_views.CustomDialog;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.SystemUtil;
import com.opera.android.utilities.FileUtils;
import com.opera.android.utilities.KeyboardState;
import com.opera.android.utilities.KeyboardUtils;
import com.opera.android.utilities.LogUtils;
import com.drarino.browser.R;

import java.io.File;

public class FolderBrowser extends DialogFragment implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private ListView folderListView;
	private Button selectFolderButton;
	private TextView folderTitleView;
	private ImageButton addFolderButton;
	private ImageButton upButton;
	private FolderAdapter folderAdapter;
	private OnFolderSelectedListener folderSelectedListener;
	View rootView;
	/**
	 * Set through resolveFolder, except in createFolder, where it is the folder just made.
	 */
	File currentFolder;

	/**
	 * Bundle key shared by the arguments and the saved state.
	 */
	private static final String CURRENT_FOLDER_NAME = "CurrentDownloadFolder";

	public static FolderBrowser newInstance(String currentDownloadFolder) {
		FolderBrowser browser = new FolderBrowser();
		Bundle bundle = new Bundle();
		bundle.putString(CURRENT_FOLDER_NAME, currentDownloadFolder);
		browser.setArguments(bundle);
		return browser;
	}

	private File resolveFolder(File file) {
		// Null, missing, non-directory or unreadable folders fall back to "/".
		return (isValidFolder(file) ? file : new File("/"));
	}

	private void dismissBrowser() {
		dismiss();
	}

	private void showCreateFolderDialog() {
		// Keyboard state is captured here and handed to the dismiss listener.
		KeyboardState helper = (KeyboardUtils.saveKeyboardState());
		final CustomDialog createFolderDialog = new CustomDialog(rootView.getContext());
		final EditText nameInput = (EditText) LayoutInflater.from(
				rootView.getContext()).inflate(R.layout.folder_name_input,
				null, false);
		final CreateFolderButtonListener buttonListener;

		buttonListener = new CreateFolderButtonListener(this, nameInput);
		createFolderDialog.setTitle(R.string.downloads_create_folder_dialog_title);
		createFolderDialog.setPositiveButton(R.string.ok_button, buttonListener);
		createFolderDialog.setNegativeButton(R.string.cancel_button, buttonListener);

		String newFolderName = rootView.getContext().getResources().getString(
				R.string.downloads_default_new_folder_name);
		nameInput.setText(newFolderName);
		// The default name is fully selected so typing replaces it.
		nameInput.setSelection(0, newFolderName.length());
		TextWatcher watcher = new FolderNameWatcher(this, createFolderDialog);
		nameInput.addTextChangedListener(watcher);
		createFolderDialog.setContent(nameInput);
		// The watcher was added after setText, so it is called once by hand with the default name.
		watcher.onTextChanged(newFolderName, 0, 0, 0);
	
		KeyboardUtils.adjustWindowForKeyboard(SystemUtil.getMainActivity().getWindow());
		createFolderDialog.setOnDismissListener(new CreateFolderDismissListener(this, helper));
		createFolderDialog.show();
	}

	private void navigateTo(String path) {
		// A new adapter is made on each navigation; it must exist before refreshView runs.
		currentFolder = resolveFolder(FileUtils.normalize(new File(path)));
		folderAdapter = new FolderAdapter(this, currentFolder);
		folderListView.setAdapter(folderAdapter);
		refreshView();
	}

	private boolean isValidFolder(File file) {
		return (file != null && file.exists() && file.isDirectory() && file
				.canRead());
	}

	private void goUp() {
		assert (currentFolder != null);
		// At the root the parent is null, which resolves to "/" again.
		currentFolder = resolveFolder(currentFolder.getParentFile());
		refreshView();
	}

	final void createFolder(String folderName) {
		try {
			// mkdir makes one level only and fails when the name already exists; e.g. reusing an
			// existing folder name leads to the failure toast below.
			File newFolder = new File(currentFolder, folderName);
			if (newFolder.mkdir()) {
				// On success the browser moves into the new folder.
				currentFolder = newFolder;
				refreshView();
				return;
			}
		} catch (Exception e) {
			LogUtils.log("FolderBrowser",
					"can not create the folder: " + e.getMessage());
		}
		// Both a false mkdir and an exception end here.
		Toast.makeText(rootView.getContext(),
				getResources().getString(R.string.downloads_create_folder_failed),
				Toast.LENGTH_SHORT).show();
	}

	private void refreshView() {
		int upButtonVisibility;
		String title;
		// A null parent marks the filesystem root, which is shown with its own title and no up
		// button.
		if (currentFolder.getParent() == null) {
			upButtonVisibility = View.GONE;
			title = rootView.getContext().getResources()
					.getString(R.string.downloads_root_folder_name);
		} else {
			upButtonVisibility = View.VISIBLE;
			title = currentFolder.getName();
		}
		folderTitleView.setText(title);
		folderTitleView.requestLayout();
		upButton.setVisibility(upButtonVisibility);
		folderAdapter.setFolder(currentFolder);
		// Scrolls the list back to its first item for the new folder.
		folderListView.setSelectionAfterHeaderView();

		// Creating and selecting are offered only in writable folders.
		boolean canWrite = currentFolder.canWrite();
		addFolderButton.setEnabled(canWrite);
		selectFolderButton.setEnabled(canWrite);
	}

	public void setOnFolderSelectedListener(OnFolderSelectedListener listener) {
		this.folderSelectedListener = listener;
	}

	@Override
	public void onClick(View v) {
		if (isDetached() || !isAdded() || isRemoving()) {
			return;
		}

		int id = v.getId();
		if (id == R.id.add_folder_button) {
			showCreateFolderDialog();
		} else if (id == R.id.up_button) {
			goUp();
		} else if (id == R.id.folder_browser_select_folder) {
			// Without a listener, select still dismisses.
			if (folderSelectedListener != null) {
				folderSelectedListener.onFolderSelected(currentFolder.getPath());
			}
			dismissBrowser();
		} else if (id == R.id.folder_browser_cancel) {
			dismissBrowser();
		}
	}




	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Night mode picks the night dialog theme; the title bar is removed in both cases.
		int themeStyle = SettingsManager.getInstance()
				.isNightMode() ?
				R.style.NightModeOperaDialog : R.style.OperaDialog;
		setStyle(STYLE_NO_TITLE, themeStyle);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.folder_browser, container, false);
		// Clicks on the content view match no branch in onClick and do nothing.
		rootView.findViewById(R.id.folder_browser_content)
				.setOnClickListener(this);
		folderTitleView = ((TextView) rootView.findViewById(R.id.folder_title));
		addFolderButton = ((ImageButton) rootView
				.findViewById(R.id.add_folder_button));
		addFolderButton.setOnClickListener(this);
		upButton = (ImageButton) rootView.findViewById(R.id.up_button);
		upButton.setOnClickListener(this);
		folderListView = ((ListView) rootView
				.findViewById(R.id.folder_list_view));
		folderListView.setOnItemClickListener(this);
		rootView.findViewById(R.id.folder_browser_cancel).setOnClickListener(
				this);
		selectFolderButton = ((Button) rootView
				.findViewById(R.id.folder_browser_select_folder));
		selectFolderButton.setOnClickListener(this);
		Bundle arguments = savedInstanceState;
		// The folder saved in onSaveInstanceState takes priority, so the arguments are read only
		// when there is no saved state.
		if (arguments == null) {
			arguments = getArguments();
		}
		assert arguments != null;
		// The stored path is normalized and resolved inside navigateTo.
		navigateTo(arguments.getString(CURRENT_FOLDER_NAME));
		return rootView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
		// Disabled rows are ignored.
		if (view.isEnabled()) {
			currentFolder = resolveFolder((File) folderAdapter
					.getItem(position));
			refreshView();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the absolute path under the same key, so onCreateView restores it when the
		// fragment is recreated.
		outState.putString(CURRENT_FOLDER_NAME, currentFolder.getAbsolutePath());
	}
}
