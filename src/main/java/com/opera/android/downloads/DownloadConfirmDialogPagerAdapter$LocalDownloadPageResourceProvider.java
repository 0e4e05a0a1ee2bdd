package com.opera.android.downloads;

import android.content.Context;
import android.os.StatFs;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.android.EventDispatcher;
import com.opera.android.ShowDialogOperation;
import com.opera.android.settings.SettingsManager;
import com.opera.android.statistic.EventLogger;
import com.opera.android.statistic.EventLogger.Name;
import com.opera.android.statistic.EventLogger.Scope;
import com.opera.android.utilities.FileUtils;
import com.opera.android.utilities.IMEController;
import com.opera.android.utilities.StatFsUtils;
import com.opera.android.utilities.StringUtils;
import com.opera.android.utilities.SystemUtil;
import com.drarino.browser.R;

/**
 * Registers its settings handler on construction, so onDestroy must run to unregister it; the
 * handler keeps this provider reachable.
 */
class DownloadConfirmDialogPagerAdapter$LocalDownloadPageResourceProvider
        extends DownloadConfirmDialogPagerAdapter$IndicatorPageProvider
        implements View.OnClickListener, View.OnFocusChangeListener,
                                         TextView.OnEditorActionListener {
    private LinearLayout nameItem;
    private EditText nameEdit;
    private TextView folderPathView;
    /**
     * Placeholder until createPage or a settings change reads the real downloads location.
     */
    private String folderPath = "/";
    private TextView fileSizeView;
    private View indicatorView;
    private TextView storageView;
    private View page;

    private final DownloadConfirmDialogPagerAdapter$LocalDownloadPageResourceProvider$EventHandler settingsHandler = new DownloadConfirmDialogPagerAdapter$LocalDownloadPageResourceProvider$EventHandler(this);

    DownloadConfirmDialogPagerAdapter$LocalDownloadPageResourceProvider(DownloadConfirmDialogPagerAdapter downloadConfirmDialogPagerAdapter) {
        super(downloadConfirmDialogPagerAdapter);
        EventDispatcher.register(this.settingsHandler);
    }

    private void clearNameFocus(View view) {
        this.nameEdit.clearFocus();
        IMEController.hideKeyboard(view);
    }

    /**
     * Can arrive through a settings event before createPage has built the views, hence the null
     * check; the path is still stored.
     */
    final void refreshFolderPath() {
        this.folderPath = SettingsManager.getInstance().getDownloadsLocation();
        if(this.folderPathView != null) {
            this.folderPathView.setText(this.folderPath);
        }

    }

    private void updateFileIcon() {
        // Needs page, so it may run only after createPage has inflated it.
        ImageView imageView = (ImageView)this.page.findViewById(R.id.download_file_name_image);
        int resourceId = DownloadsUtils.getIconForFile(this.adapter.initialName);
        imageView.setImageResource(resourceId);
    }

    private void updateFolderView() {
        this.folderPathView.setText(this.folderPath);
        this.folderPathView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.download_folder_icon, 0, 0, 0);
        this.folderPathView.setEnabled(true);
    }

    /**
     * Free space is measured at the current downloads location. The label turns red (-65536 is
     * Color.RED) when the file needs at least that much, including an exact match.
     */
    private void updateStorageInfo() {
        Context context = SystemUtil.getContext();
        // 0 is View.VISIBLE.
        this.storageView.setVisibility(0);
        StatFs statFs = new StatFs(SettingsManager.getInstance().getDownloadsLocation());
        long freeSpace = StatFsUtils.getAvailableBytes(statFs, 0L);
        String freeSize = context.getString(R.string.new_download_storage_available_size, new Object[]{StringUtils.formatBytes(freeSpace)});
        this.storageView.setText(freeSize);
        if(this.adapter.fileSize >= freeSpace) {
            this.storageView.setTextColor(-65536);
        } else {
            this.storageView.setTextColor(context.getResources().getColor(R.color.new_download_dialog_file_size_label_color));
        }

    }

    @Override
    public View createPage() {
        Context context = SystemUtil.getContext();
        this.page = View.inflate(context, R.layout.local_download_dialog_page, null);
        this.nameItem = (LinearLayout)this.page.findViewById(R.id.download_file_name_item);
        this.nameEdit = (EditText)this.page.findViewById(R.id.download_file_name);
        this.nameEdit.setText(this.adapter.initialName);
        this.nameEdit.setOnFocusChangeListener(this);
        this.nameEdit.setEnabled(true);
        this.nameEdit.setOnEditorActionListener(this);
        this.updateFileIcon();
        this.folderPathView = (TextView)this.page.findViewById(R.id.download_folder_path);
        // Read before updateFolderView, which displays it.
        this.folderPath = SettingsManager.getInstance().getDownloadsLocation();
        this.folderPathView.setOnClickListener(this);
        this.updateFolderView();
        this.fileSizeView = (TextView)this.page.findViewById(R.id.file_size);
        // A size of 0 or less is shown as unknown.
        String fileSizeValue = this.adapter.fileSize > 0L?StringUtils.formatBytes(this.adapter.fileSize):context.getString(R.string.unknow);
        String fileSize = context.getString(R.string.new_download_file_size, new Object[]{fileSizeValue});
        this.fileSizeView.setText(fileSize);
        this.storageView = (TextView)this.page.findViewById(R.id.storage_available_size);
        this.updateStorageInfo();
        this.page.findViewById(R.id.download_folder_select_cancel).setOnClickListener(this);
        this.page.findViewById(R.id.download_folder_select_start).setOnClickListener(this);
        return this.page;
    }

    @Override
    public View getIndicatorView() {
        if(this.indicatorView == null) {
            View view = View.inflate(SystemUtil.getContext(), R.layout.tab_indicator_view, null);
            TextView tab = (TextView)view.findViewById(R.id.tab_content);
            tab.setText(R.string.local_download);
            this.indicatorView = view;
        }

        return this.indicatorView;
    }

    @Override
    public String getTitle() {
        return SystemUtil.getContext().getString(R.string.local_download);
    }

    @Override
    public void onDestroy() {
        EventDispatcher.unregister(this.settingsHandler);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if(id == R.id.download_folder_select_start) {
            String fileName = this.nameEdit.getText().toString();
            // Checks run in order: empty name, invalid name, then space. When hasEnoughSpace is
            // false, this branch does nothing further.
            if(TextUtils.isEmpty(fileName)) {
                DownloadsUtils.showToast(R.string.download_file_name_empty);
            } else if(!FileUtils.isValidFileName(fileName)) {
                DownloadsUtils.showToast(R.string.download_file_name_invalid);
            } else if(DownloadsUtils.checkFreeSpace(this.adapter.fileSize)) {
                this.clearNameFocus(this.nameEdit);
                boolean shouldShowAnim = !DownloadsUtils.skipsAnimation(this.adapter.initialName) && !DownloadsUtils.skipsAnimationForType(this.adapter.initialName);
                // With the animation, the dialog is not dismissed here. Its buttons and folder
                // path are made unclickable instead, so the choice can't be made twice.
                if(shouldShowAnim) {
                    EventDispatcher.post(new NewLocalDownloadAnimationEvent(this.adapter.view));
                    this.folderPathView.setClickable(false);
                    this.page.findViewById(R.id.download_folder_select_cancel).setClickable(false);
                    this.page.findViewById(R.id.download_folder_select_start).setClickable(false);
                }

                // Second argument: whether the user changed the name. Third: false here, while the
                // Pcs page passes true. The listener runs before any dismiss.
                if(this.adapter.listener != null) {
                    this.adapter.listener.onPositiveButtonClicked(fileName, !fileName.equals(this.adapter.initialName), false);
                }

                if(!shouldShowAnim) {
                    this.adapter.dismiss();
                }

                EventLogger.logName(EventLogger.Scope.UI, EventLogger.Name.LOCAL_DOWNLOAD);
            }
        } else if(id == R.id.download_folder_select_cancel) {
            this.clearNameFocus(this.nameEdit);
            this.adapter.dismiss();
        } else if(id == R.id.download_folder_path) {
            this.clearNameFocus(this.nameEdit);
            EventDispatcher.post(new ShowDialogOperation(FolderBrowser.newInstance(this.folderPath)));
        }

    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        this.clearNameFocus(v);
        return true;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if(view == this.nameEdit) {
            int resId = R.drawable.textfield_disabled_holo_light_icon;
            if(hasFocus) {
                String fileName = this.nameEdit.getText().toString();
                int lastDotOffset = fileName.lastIndexOf(46);
                if(lastDotOffset < 0) {
                    lastDotOffset = fileName.length();
                }

                this.nameEdit.setSelection(0, lastDotOffset);
                resId = R.drawable.textfield_activated_holo_light_icon;
            }

            this.nameItem.setBackgroundResource(resId);
        }

    }
}
