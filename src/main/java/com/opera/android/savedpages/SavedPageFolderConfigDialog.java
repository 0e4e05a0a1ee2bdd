/*
 * Popup for choosing the saved-page directory. It shows the stored path, and tapping the path
 * opens a folder browser posted through EventDispatcher; a pick updates only the pending path and
 * its label. Confirm writes the pending path to SettingsManager, then notifies the optional
 * listener and closes, while cancel just closes. Every close through this class marks the folder
 * config as shown. The static entry point opens the browser alone and saves the pick at once.
 */
package com.opera.android.savedpages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.opera.android.EventDispatcher;
import com.opera.android.R;
import com.opera.android.settings.SettingsManager;

import unnamed.FolderBrowserDialog2;
import unnamed.FragmentDialogOperation;
import unnamed.PopupFragment;

public class SavedPageFolderConfigDialog extends PopupFragment implements View.OnClickListener {

    public interface DialogListener {
        public void onConfirm();
    }

    /**
     * Pending directory: read from SavedPageManager in onCreateView, replaced by folder-browser
     * picks, and persisted only when confirm is pressed.
     */
    private String mSavedPagePath;
    private View mRootView;
    private TextView mSavedPagePathView;

    /**
     * Optional; when it is null, confirm still saves the path and closes.
     */
    private DialogListener mListener;

    public void setListener(DialogListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.savedpage_folder_config_dialog, container, false);
        mSavedPagePathView = (TextView) mRootView.findViewById(R.id.savedpage_folder_path);
        mSavedPagePathView.setEnabled(true);
        mSavedPagePathView.setOnClickListener(this);
        // Read each time the view is created, so a reopened popup shows the currently stored
        // directory.
        mSavedPagePath = getSavedPagePath();
        mSavedPagePathView.setText(mSavedPagePath);

        mRootView.findViewById(R.id.savedpage_config_cancel).setOnClickListener(this);
        mRootView.findViewById(R.id.savedpage_config_confirm).setOnClickListener(this);

        return mRootView;
    }

    private static String getSavedPagePath() {
        return SavedPageManager.getSavedPagePath();
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();

        if (id == R.id.savedpage_folder_path) {
            showFolderBrowser();
        } else if (id == R.id.savedpage_config_cancel) {
            close();
        } else if (id == R.id.savedpage_config_confirm) {
            // The setting is already written when onConfirm runs, so the listener can read the new
            // directory from SettingsManager.
            SettingsManager.getInstance().setSavedPageDir(mSavedPagePath);
            if (mListener != null) {
                mListener.onConfirm();
            }
            close();
        }
    }

    @Override
    public void close() {
        // Both cancel and confirm end here, so the shown flag is set whether or not the user
        // saved.
        super.close();
        SettingsManager.getInstance().setSavedPageFolderConfigShown(true);
    }

    private void showFolderBrowser() {
        // Seeded with the pending path rather than the stored one, so a second browse starts from
        // the previous pick.
        FolderBrowserDialog2 folderBrowser = FolderBrowserDialog2.newInstance(mSavedPagePath);
        folderBrowser.setListener(new FolderBrowserDialog2.PathSelectedListener() {

            @Override
            public void onSelectPath(String path) {
                mSavedPagePath = path;
                mSavedPagePathView.setText(mSavedPagePath);
            }
        });
        EventDispatcher.post(new FragmentDialogOperation(folderBrowser));
    }

    /**
     * Needs no popup instance: the pick is saved immediately, there is no confirm step, and the
     * shown flag is left untouched.
     */
    public static void showFolderBrowserDirectly() {
        FolderBrowserDialog2 folderBrowser = FolderBrowserDialog2.newInstance(getSavedPagePath());
        folderBrowser.setListener(new FolderBrowserDialog2.PathSelectedListener() {

            @Override
            public void onSelectPath(String path) {
                SettingsManager.getInstance().setSavedPageDir(path);
            }
        });
        EventDispatcher.post(new FragmentDialogOperation(folderBrowser));
    }

}
