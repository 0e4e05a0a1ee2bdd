package com.opera.android.downloads;

import android.content.Context;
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
import com.opera.android.utilities.StringUtils;
import com.opera.android.utilities.SystemUtil;
import com.drarino.browser.R;

class DownloadConfirmDialogPagerAdapter$PcsDownloadPageResourceProvider
        extends DownloadConfirmDialogPagerAdapter$IndicatorPageProvider
        implements View.OnClickListener, View.OnFocusChangeListener,
                                         TextView.OnEditorActionListener {
    private View page;
    private LinearLayout nameItem;
    private EditText nameEdit;
    private TextView folderPathView;
    private String folderPath = "/";
    private View indicatorView;
    private TextView fileSizeView;
    TextView storageView;
    /**
     * -1 means the quota is unknown. The space check on start is skipped until onQuota fills both
     * fields.
     */
    long storageTotal = -1L;
    long storageUsed = -1L;

    DownloadConfirmDialogPagerAdapter$PcsDownloadPageResourceProvider(DownloadConfirmDialogPagerAdapter downloadConfirmDialogPagerAdapter) {
        super(downloadConfirmDialogPagerAdapter);
    }

    private void clearNameFocus(View view) {
        this.nameEdit.clearFocus();
        IMEController.hideKeyboard(view);
    }

    private void updateFileIcon() {
        ImageView imageView = (ImageView)this.page.findViewById(R.id.download_file_name_image);
        int resourceId = DownloadsUtils.getIconForFile(this.adapter.initialName);
        imageView.setImageResource(resourceId);
    }

    private void updateFolderView() {
        // Shows the fixed Pcs root rather than folderPath. The view is disabled, so taps on it are
        // ignored.
        this.folderPathView.setText(R.string.pcs_root_path);
        this.folderPathView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.pcs_icon_normal, 0, 0, 0);
        this.folderPathView.setEnabled(false);
    }

    /**
     * The label stays hidden (8 is View.GONE) unless logged in and a quota arrives.
     */
    private void updateStorage() {
        final Context context = SystemUtil.getContext();
        this.storageView.setVisibility(8);
        if(SettingsManager.getInstance().isPcsLoggedIn()) {
            PCSDownloadManager.getInstance().queryQuota(false, new PCSDownloadManager$GetQuotaListener() {
                @Override
                public void onQuota(long quota, long used) {
                    storageTotal = quota;
                    storageUsed = used;
                    if(storageView != null) {
                        storageView.setVisibility(0);
                        long freeSpace = quota - used;
                        String freeSize = context.getString(R.string.new_download_storage_available_size, new Object[]{StringUtils.formatBytes(freeSpace)});
                        storageView.setText(freeSize);
                        if(adapter.fileSize >= freeSpace) {
                            storageView.setTextColor(-65536);
                        } else {
                            storageView.setTextColor(context.getResources().getColor(R.color.new_download_dialog_file_size_label_color));
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {}
            });
        }

    }

    @Override
    public View createPage() {
        Context context = SystemUtil.getContext();
        this.page = View.inflate(context, R.layout.pcs_download_dialog_page, null);
        this.nameItem = (LinearLayout)this.page.findViewById(R.id.download_file_name_item);
        this.nameEdit = (EditText)this.page.findViewById(R.id.download_file_name);
        this.nameEdit.setText(this.adapter.initialName);
        this.nameEdit.setOnFocusChangeListener(this);
        this.nameEdit.setEnabled(true);
        this.nameEdit.setOnEditorActionListener(this);
        this.updateFileIcon();
        this.folderPathView = (TextView)this.page.findViewById(R.id.download_folder_path);
        // Only passed to the folder browser; the page displays the Pcs root instead.
        this.folderPath = SettingsManager.getInstance().getDownloadsLocation();
        this.folderPathView.setOnClickListener(this);
        this.updateFolderView();
        this.fileSizeView = (TextView)this.page.findViewById(R.id.file_size);
        String fileSizeValue = this.adapter.fileSize > 0L?StringUtils.formatBytes(this.adapter.fileSize):context.getString(R.string.unknow);
        String fileSize = context.getString(R.string.new_download_file_size, new Object[]{fileSizeValue});
        this.fileSizeView.setText(fileSize);
        this.storageView = (TextView)this.page.findViewById(R.id.storage_available_size);
        this.updateStorage();
        this.page.findViewById(R.id.download_folder_select_cancel).setOnClickListener(this);
        this.page.findViewById(R.id.download_folder_select_start).setOnClickListener(this);
        return this.page;
    }

    @Override
    public View getIndicatorView() {
        // Inflated once and reused on later calls.
        if(this.indicatorView == null) {
            View view = View.inflate(SystemUtil.getContext(), R.layout.tab_indicator_view, null);
            TextView tab = (TextView)view.findViewById(R.id.tab_content);
            tab.setText(R.string.pcs_download);
            tab.setCompoundDrawablesWithIntrinsicBounds(R.drawable.pcs_icon, 0, 0, 0);
            tab.setCompoundDrawablePadding(4);
            this.indicatorView = view;
        }

        return this.indicatorView;
    }

    @Override
    public String getTitle() {
        return SystemUtil.getContext().getString(R.string.pcs_download);
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if(id == R.id.download_folder_select_start) {
            String fileName = this.nameEdit.getText().toString();
            if(TextUtils.isEmpty(fileName)) {
                DownloadsUtils.showToast(R.string.download_file_name_empty);
            } else if(!FileUtils.isValidFileName(fileName)) {
                DownloadsUtils.showToast(R.string.download_file_name_invalid);
            } else if(this.storageTotal >= 0L && this.storageUsed >= 0L && this.adapter.fileSize >= this.storageTotal - this.storageUsed) {
                DownloadsUtils.showToast(R.string.download_no_free_space);
            } else {
                this.clearNameFocus(this.nameEdit);
                // Unlike the local page, the dialog closes before the listener runs. The third
                // argument is true, marking the Pcs choice.
                this.adapter.dismiss();
                if(this.adapter.listener != null) {
                    this.adapter.listener.onPositiveButtonClicked(fileName, !fileName.equals(this.adapter.initialName), true);
                }

                EventLogger.logName(EventLogger.Scope.UI, EventLogger.Name.PCS_DOWNLOAD);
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
