/*
 * Variant of the download confirm dialog for several files. It inflates the multi-file content
 * stub, shows the file count in the title, and reuses the parent's folder, storage and size
 * helpers. There is no editable name, so confirming checks only free space and calls a no-argument
 * listener, and the focus and editor callbacks do nothing.
 */
package com.opera.android.downloads;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.opera.android.EventDispatcher;
import com.opera.android.ShowDialogOperation;
import com.opera.android.settings.SettingsManager;
import com.drarino.browser.R;

public class PCSMultifileDownloadConfirmDialog extends PCSDownloadConfirmDialog {

    /**
     * Uses this class's own no-argument PositiveButtonListener; the parent's listener field stays
     * null because the size-only constructor is used.
     */
    private final PositiveButtonListener listener;
    private final int fileCount;

    public PCSMultifileDownloadConfirmDialog(int fileCount, long fileSize, PositiveButtonListener listener) {
        super(fileSize);
        this.fileCount = fileCount;
        this.listener = listener;
    }

    /**
     * Skips the parent's keyboard call, since the name field is never assigned here; the animation
     * end listener also lands here.
     */
    protected void dismiss() {
        getFragmentManager().popBackStack();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.negative_button:
                dismiss();
                break;
            case R.id.positive_button:
                if (DownloadsUtils.checkFreeSpace(this.fileSize)) {
                    // Null is passed because there is no single name to judge.
                    if (!DownloadsUtils.shouldDismissDirectly(null)) {
                        animateDismiss();
                    } else {
                        dismiss();
                    }
                    if (this.listener != null) {
                        this.listener.onConfirm();
                    }
                }
                break;
            case R.id.download_folder_path:
                // No keyboard to hide first, unlike the parent, since there is no name field.
                EventDispatcher.post(new ShowDialogOperation(FolderBrowser.newInstance(this.folderPath)));
                break;
            default:
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.dialogView = inflater.inflate(R.layout.download_pcs_file_confirm_dialog, container, false);
        this.dialogView.setOnClickListener(this);
        // Read before setupFolderPath and updateStorageInfo, which skip their work when it is
        // null.
        this.folderPath = SettingsManager.getInstance().getDownloadsLocation();
        Context context = this.dialogView.getContext();
        ((ViewStub) this.dialogView.findViewById(R.id.multi_files_confirm_dialog_content_stub)).inflate();
        ((TextView) this.dialogView.findViewById(R.id.dialog_title)).setText(context.getString(R.string.download_files_from_pcs, new Object[]{Integer.valueOf(this.fileCount)}));
        setupFolderPath();
        updateStorageInfo(context);
        this.fileSizeView = (TextView) this.dialogView.findViewById(R.id.file_size);
        updateFileSizeText(context);
        this.dialogView.findViewById(R.id.negative_button).setOnClickListener(this);
        this.dialogView.findViewById(R.id.positive_button).setOnClickListener(this);
        return this.dialogView;
    }

    public void onFocusChange(View v, boolean hasFocus) {
    }

    /**
     * Consumes any editor action without doing anything.
     */
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        return true;
    }

    public interface PositiveButtonListener {
        void onConfirm();
    }
}
