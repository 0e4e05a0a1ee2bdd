/*
 * Drives the local-storage tab of the downloads manager. createView inflates a layout with an
 * in-progress section, a finished section, an empty placeholder, a storage summary, an edit button
 * and an action button, then registers busListener. The sections report content changes through a
 * shared callback that switches between placeholder and sections and keeps the action button's
 * enabled state in step. Edit mode turns the action button from clear-all into delete-selected and
 * posts an EditModeChangedEvent on each switch. Most methods dereference views that createView
 * assigns, so it must run first, and release undoes its registration.
 */
package com.opera.android.downloads;

import android.content.DialogInterface;
import android.os.Build;
import android.os.StatFs;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.opera.android.OperaMainActivity;
import com.opera.android.settings.SettingsManager;

import unnamed.ContentVisibilityChangedListener;
import com.opera.android.utilities.SystemUtil;
import unnamed.DownloadResourceProvider;
import unnamed.DownloadSectionView;
import unnamed.EditModeChangedEvent;
import com.opera.android.EventDispatcher;
import unnamed.IoUtils;
import unnamed.LocalProviderEventListener;
import unnamed.OperaDialog;

public final class LocalDownloadResourceProvider implements View.OnClickListener, DownloadResourceProvider {

    /**
     * Non-null only after createView, which is what isViewCreated checks.
     */
    private View rootView;
    private View headerView;
    private View placeholderView;
    private View sectionsView;
    /**
     * Package-visible, unlike most fields, so code outside this class in the package can reach the
     * sections and action button directly.
     */
    DownloadSectionView downloadingSection;
    DownloadSectionView downloadedSection;
    private TextView editButton;
    private TextView storageInfoView;
    /**
     * Labelled and handled as clear-all outside edit mode and as delete-selected inside it.
     */
    TextView actionButton;

    /**
     * Changed only through setEditMode, which keeps the buttons and the posted event in step with
     * this flag.
     */
    private boolean editMode;

    /**
     * Registered in createView and unregistered in release, so every created view needs a matching
     * release.
     */
    private final LocalProviderEventListener busListener = new LocalProviderEventListener(this, (byte) 0);

    /**
     * These static helpers take the provider as an argument and expose private state and private
     * methods to callers outside the class.
     */
    public static void refreshStorageInfo(LocalDownloadResourceProvider provider) {
        provider.updateStorageInfo();
    }

    // true shows the empty placeholder, false shows the download sections
    private void setContentVisible(boolean visible) {
        if (visible) {
            // An empty list leaves nothing to select, so edit mode is ended before the placeholder
            // is shown.
            if (editMode) {
                setEditMode(false);
            }
            placeholderView.setVisibility(View.VISIBLE);
            sectionsView.setVisibility(View.GONE);
        } else {
            placeholderView.setVisibility(View.GONE);
            sectionsView.setVisibility(View.VISIBLE);
        }
    }

    public static boolean isEditing(LocalDownloadResourceProvider provider) {
        return provider.editMode;
    }

    public static void enterEditMode(LocalDownloadResourceProvider provider) {
        provider.setEditMode(true);
    }

    private void setEditMode(boolean editing) {
        // Returning early on no change keeps a duplicate EditModeChangedEvent from being posted.
        if (editMode == editing) {
            return;
        }
        if (editing) {
            editButton.setVisibility(View.GONE);
            // In edit mode the button stays enabled even with nothing selected, because it opens
            // the delete-selected dialog.
            actionButton.setEnabled(true);
            actionButton.setText(R.string.delete_button);
            EventDispatcher.post(new EditModeChangedEvent(true));
        } else {
            editButton.setVisibility(View.VISIBLE);
            actionButton.setText(R.string.download_settings_clear_downloads_button);
            // Outside edit mode, clear-all is offered only when the finished section has entries,
            // since clear-all deletes only from that section.
            actionButton.setEnabled(!downloadedSection.isEmpty());
            EventDispatcher.post(new EditModeChangedEvent(false));
        }
        editMode = editing;
    }

    private void updateStorageInfo() {
        StatFs stats = IoUtils.getStatFs(SettingsManager.getInstance().getString("downloads_location"));
        // If no stats come back for the configured downloads location, the previous text is left
        // unchanged. getBlockCountLong exists only from JELLY_BEAN_MR2, so older systems use the
        // int count. For example, 1000 blocks of 4096 bytes give a total of 4,096,000 bytes.
        if (stats != null) {
            // free space, then total size (block count * block size)
            storageInfoView.setText(SystemUtil.getAppContext().getString(
                    R.string.download_settings_storage_info,
                    IoUtils.formatFileSize(IoUtils.getAvailableBytes(stats)),
                    IoUtils.formatFileSize((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? stats.getBlockCountLong()
                            : stats.getBlockCount()) * IoUtils.getBlockSize(stats))));
        }
    }

    @Override
    public final View createView() {
        rootView = View.inflate(SystemUtil.getAppContext(), R.layout.downloads_manager_local_resource_view, null);
        sectionsView = rootView.findViewById(R.id.sections_container);
        downloadingSection = (DownloadSectionView) rootView.findViewById(R.id.downloading_section);
        downloadedSection = (DownloadSectionView) rootView.findViewById(R.id.downloaded_section);

        ContentVisibilityChangedListener listener = new ContentVisibilityChangedListener() {

            @Override
            public void onContentVisibilityChanged(boolean changed) {
                // Only the finished section decides the action button, matching what clear-all
                // deletes.
                boolean empty = (downloadedSection.getItemsCount() <= 0);
                // A true argument means a section gained content, so the sections are shown. The
                // placeholder returns only when both sections report zero items.
                if (changed) {
                    setContentVisible(false);
                } else if (empty && (downloadingSection.getItemsCount() <= 0)) {
                    setContentVisible(true);
                }
                // In edit mode the delete button must stay enabled, so the item count only drives
                // the button outside it.
                if (!editMode) {
                    actionButton.setEnabled(!empty);
                }
            }

        };
        downloadingSection.setContentVisibilityChangedListener(listener);
        downloadedSection.setContentVisibilityChangedListener(listener);

        // The first layout shows the placeholder only if both sections start empty.
        boolean empty = downloadingSection.isEmpty() && downloadedSection.isEmpty();
        placeholderView = rootView.findViewById(R.id.placeholder);
        ((TextView) placeholderView).setText(R.string.downloads_manager_no_downloads_PS);
        ((TextView) placeholderView).setCompoundDrawablesWithIntrinsicBounds(
                0, R.drawable.downloads_no_local, 0, 0);
        // placeholderView must be found before this call, because setContentVisible sets its
        // visibility.
        setContentVisible(empty);

        editButton = (TextView) rootView.findViewById(R.id.edit_button);
        editButton.setOnClickListener(this);
        storageInfoView = (TextView) rootView.findViewById(R.id.storage_info);
        actionButton = (TextView) rootView.findViewById(R.id.action_button);
        actionButton.setOnClickListener(this);
        // Applies the same enabled rule as the content callback for the initial state, before any
        // section reports a change.
        actionButton.setEnabled(!downloadedSection.isEmpty());
        updateStorageInfo();

        EventDispatcher.register(busListener);
        return rootView;
    }

    @Override
    public final void selectAll(boolean on) {
        downloadingSection.selectAll(on);
        downloadedSection.selectAll(on);
    }

    @Override
    public final boolean isViewCreated() {
        return (rootView != null);
    }

    @Override
    public final String getTitle() {
        return SystemUtil.getAppContext().getResources().getString(R.string.sd_card_downloads);
    }

    @Override
    public final View getHeaderView() {
        // The header is inflated on first request and the cached view is returned after that.
        if (headerView == null) {
            headerView = View.inflate(
                    SystemUtil.getAppContext(), R.layout.downloads_manager_local_resource_provider_header, null);
            ((TextView) headerView.findViewById(R.id.title)).setText(R.string.sd_card_downloads);
        }
        return headerView;
    }

    @Override
    public final int getItemCount() {
        // Sums both sections, so the count covers in-progress and finished entries alike.
        return downloadingSection.getItemsCount() + downloadedSection.getItemsCount();
    }

    @Override
    public final void confirmDeleteSelected() {
        // Deletes the selected entries in both sections after the user confirms in a dialog. The
        // keep_entries checkbox sets whether list entries are kept.
        final OperaMainActivity activity = SystemUtil.getMainActivity();
        final OperaDialog dialog = new OperaDialog(activity);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // The same listener handles both buttons, and only the positive button deletes.
                // Either button then dismisses the dialog.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    boolean keepEntries = ((CheckBox) dialog.findViewById(R.id.keep_entries))
                            .isChecked();
                    downloadingSection.deleteSelected(keepEntries);
                    downloadedSection.deleteSelected(keepEntries);
                }
                dialogInterface.dismiss();
            }

        };
        dialog.setTitle(R.string.dialog_clear_history_title);
        View view = View.inflate(SystemUtil.getMainActivity(), R.layout.view_history_clean_dialog, null);
        ((TextView) view.findViewById(R.id.info_Label)).setText(
                R.string.dialog_clear_downloads_message);
        // The keep-entries checkbox is shown only when at least one entry in the finished section
        // is selected.
        view.findViewById(R.id.keep_entries)
                .setVisibility(downloadedSection.getSelectedItemsCount() > 0 ? View.VISIBLE
                        : View.GONE);
        dialog.useCustomLayout();
        dialog.setCustomView(view);
        dialog.setPositiveButton(R.string.ok_button, listener);
        dialog.setNegativeButton(R.string.cancel_button, listener);
        dialog.show();
    }

    @Override
    public final int getSelectedItemCount() {
        return downloadingSection.getSelectedItemsCount() + downloadedSection.getSelectedItemsCount();
    }

    @Override
    public final void cancelEditMode() {
        // Guarding on editMode avoids a call that setEditMode would turn into a no-op anyway.
        if (editMode) {
            setEditMode(false);
        }
    }

    @Override
    public final void release() {
        // Balances the registration made in createView. The view references themselves are not
        // cleared here.
        EventDispatcher.unregister(busListener);
    }

    @Override
    public final void onClick(final View v) {
        switch (v.getId()) {
            case R.id.edit_button:
                setEditMode(true);
                break;
            case R.id.action_button: {
                // In edit mode this button asks to delete the selected entries. The clear-all
                // dialog is reachable only outside edit mode.
                if (editMode) {
                    confirmDeleteSelected();
                    break;
                }
                final OperaMainActivity activity = SystemUtil.getMainActivity();
                final OperaDialog dialog = new OperaDialog(activity);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // The keep_entries checkbox's state is passed to deleteAll under the
                            // name clearCache. This dialog shows the checkbox at its layout
                            // default, since its visibility is not changed here.
                            boolean clearCache = ((CheckBox) dialog.findViewById(R.id.keep_entries))
                                    .isChecked();
                            // Clear-all touches only the finished section, so downloads still in
                            // progress are left in place.
                            downloadedSection.deleteAll(clearCache);
                        }
                        dialogInterface.dismiss();
                    }

                };
                dialog.setTitle(R.string.cache_settings_clear_cache_title);
                View view = View.inflate(activity, R.layout.view_history_clean_dialog, null);
                dialog.useCustomLayout();
                dialog.setCustomView(view);
                dialog.setPositiveButton(R.string.ok_button, listener);
                dialog.setNegativeButton(R.string.cancel_button, listener);
                dialog.show();
            }
            break;
        }
    }

}
