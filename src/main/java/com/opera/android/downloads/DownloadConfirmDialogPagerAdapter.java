/*
 * Pager adapter for the download confirm dialog, with two pages: local download and PCS. Each page
 * is built by a provider that also supplies its tab indicator and title. Both pages show an
 * editable file name, the folder, the file size and the free storage. Their start buttons check
 * the name and space, then pass the name to the shared PositiveButtonListener, with flags for
 * whether the name was edited and whether PCS was chosen. Providers read initialName, fileSize,
 * view and listener from the adapter and close the dialog through dismiss(). destroyProviders() is
 * the only place where the local provider's settings handler is unregistered.
 */
package com.opera.android.downloads;

import android.content.Context;
import android.os.StatFs;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import com.drarino.browser.R;
import com.opera.android.EventDispatcher;
import com.opera.android.ShowDialogOperation;
import com.opera.android.settings.SettingChangedEvent;
import com.opera.android.settings.SettingsManager;
import com.opera.android.statistic.EventLogger;
import com.opera.android.statistic.EventLogger.Name;
import com.opera.android.statistic.EventLogger.Scope;
import com.opera.android.utilities.FileUtils;
import com.opera.android.utilities.IMEController;
import com.opera.android.utilities.StatFsUtils;
import com.opera.android.utilities.StringUtils;
import com.opera.android.utilities.SystemUtil;

public class DownloadConfirmDialogPagerAdapter extends PagerAdapter {
    /**
     * Fixed order: index 0 is the local page and index 1 is the PCS page. Pager positions, titles
     * and getProvider all index into this list.
     */
    private final ArrayList<IndicatorPageProvider> providers = new ArrayList();
    final String initialName;
    final View view;
    final long fileSize;
    final DownloadConfirmDialog.PositiveButtonListener listener;
    private final Fragment fragment;

    public DownloadConfirmDialogPagerAdapter(Fragment fragment, View view, String initialName, long fileSize, DownloadConfirmDialog.PositiveButtonListener listener) {
        this.fragment = fragment;
        this.view = view;
        // A null name becomes an empty string, so the later equals calls and icon lookups get a
        // non-null value.
        this.initialName = initialName == null?"":initialName;
        this.fileSize = fileSize;
        this.listener = listener;
        this.providers.add(new LocalDownloadPageResourceProvider(this));
        this.providers.add(new PcsDownloadPageResourceProvider(this));
    }

    final void dismiss() {
        // Closing the dialog means popping the fragment's back stack. No other teardown happens
        // here.
        this.fragment.getFragmentManager().popBackStack();
    }

    @Override
    public int getCount() {
        return this.providers.size();
    }

    @Override
    public CharSequence getPageTitle(int columnIndex) {
        return this.getTitleAt(columnIndex);
    }

    public String getTitleAt(int index) {
        IndicatorPageProvider provider = this.getProvider(index);
        return provider.getTitle();
    }

    public void destroyProviders() {
        for (IndicatorPageProvider provider : this.providers) {
            provider.onDestroy();
        }

    }

    public IndicatorPageProvider getProvider(int index) {
        return this.providers.get(index);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        IndicatorPageProvider provider = this.providers.get(position);
        // Each call inflates a new page. The provider's fields then point at the newest page's
        // views.
        View v = provider.createPage();
        container.addView(v);
        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page view itself is the key returned by instantiateItem, so identity comparison is
        // enough.
        return object == view;
    }

    /**
     * Base for one pager page. The page keeps its adapter so it can reach the shared name, size,
     * listener and dismiss().
     */
    public static abstract class IndicatorPageProvider implements View.OnClickListener {
        final DownloadConfirmDialogPagerAdapter adapter;

        public IndicatorPageProvider(DownloadConfirmDialogPagerAdapter adapter) {
            this.adapter = adapter;
        }

        abstract View createPage();

        abstract View getIndicatorView();

        abstract String getTitle();

        abstract void onDestroy();
    }

    static class LocalDownloadPageResourceProvider
            extends IndicatorPageProvider
            implements View.OnClickListener, View.OnFocusChangeListener,
                                             TextView.OnEditorActionListener {
        private LinearLayout nameItem;
        private EditText nameEdit;
        private TextView folderPathView;
        /**
         * Holds "/" until createPage or a settings change loads the downloads location.
         */
        private String folderPath = "/";
        private TextView fileSizeView;
        private View indicatorView;
        private TextView storageView;
        private View page;

        /**
         * The handler is a separate object registered with EventDispatcher. It forwards
         * downloads-location changes to this provider.
         */
        private final LocalDownloadPageResourceProvider.EventHandler settingsHandler = new LocalDownloadPageResourceProvider.EventHandler(this);

        LocalDownloadPageResourceProvider(DownloadConfirmDialogPagerAdapter downloadConfirmDialogPagerAdapter) {
            super(downloadConfirmDialogPagerAdapter);
            // Registration happens at construction, before any page exists. That is why
            // refreshFolderPath checks folderPathView for null.
            EventDispatcher.register(this.settingsHandler);
        }

        private void clearNameFocus(View view) {
            this.nameEdit.clearFocus();
            IMEController.hideKeyboard(view);
        }

        final void refreshFolderPath() {
            // Called by EventHandler when the downloads_location setting changes. It updates the
            // stored path even when no page has been built yet.
            this.folderPath = SettingsManager.getInstance().getDownloadsLocation();
            if(this.folderPathView != null) {
                this.folderPathView.setText(this.folderPath);
            }

        }

        private void updateFileIcon() {
            ImageView imageView = (ImageView)this.page.findViewById(R.id.download_file_name_image);
            int resourceId = DownloadsUtils.getIconForFile(this.adapter.initialName);
            imageView.setImageResource(resourceId);
        }

        private void updateFolderView() {
            this.folderPathView.setText(this.folderPath);
            this.folderPathView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.download_folder_icon, 0, 0, 0);
            this.folderPathView.setEnabled(true);
        }

        private void updateStorageInfo() {
            Context context = SystemUtil.getContext();
            this.storageView.setVisibility(View.VISIBLE);
            // Free space is measured at the current downloads location from settings, not at the
            // folderPath field.
            StatFs statFs = new StatFs(SettingsManager.getInstance().getDownloadsLocation());
            long freeSpace = StatFsUtils.getAvailableBytes(statFs, 0L);
            String freeSize = context.getString(R.string.new_download_storage_available_size, new Object[]{StringUtils.formatBytes(freeSpace)});
            this.storageView.setText(freeSize);
            // -65536 is opaque red as an Android colour int. The label turns red when the file
            // would fill or exceed the free space. An unknown size of 0 turns it red only when
            // free space is 0.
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
            // The path is reread here, so a page built after a settings change shows the current
            // location.
            this.folderPath = SettingsManager.getInstance().getDownloadsLocation();
            this.folderPathView.setOnClickListener(this);
            this.updateFolderView();
            this.fileSizeView = (TextView)this.page.findViewById(R.id.file_size);
            // A size of 0 or less is shown with the "unknown" string instead of a byte count.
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
                // Checks run in order: empty name, then invalid name, then free space. Each
                // failure shows its own toast and leaves the dialog open, except the space check,
                // which shows nothing here.
                if(TextUtils.isEmpty(fileName)) {
                    DownloadsUtils.showToast(R.string.download_file_name_empty);
                } else if(!FileUtils.isValidFileName(fileName)) {
                    DownloadsUtils.showToast(R.string.download_file_name_invalid);
                } else if(DownloadsUtils.checkFreeSpace(this.adapter.fileSize)) {
                    this.clearNameFocus(this.nameEdit);
                    // The animation is skipped when either skip check matches the original name,
                    // not the edited name.
                    boolean shouldShowAnim = !DownloadsUtils.skipsAnimation(this.adapter.initialName) && !DownloadsUtils.skipsAnimationForType(this.adapter.initialName);
                    if(shouldShowAnim) {
                        EventDispatcher.post(new NewLocalDownloadAnimationEvent(this.adapter.view));
                        // While the animation runs, the folder, cancel and start controls stop
                        // taking clicks, so the start action cannot run twice. This branch does
                        // not dismiss the dialog.
                        this.folderPathView.setClickable(false);
                        this.page.findViewById(R.id.download_folder_select_cancel).setClickable(false);
                        this.page.findViewById(R.id.download_folder_select_start).setClickable(false);
                    }

                    if(this.adapter.listener != null) {
                        // The second argument is true only when the user edited the name. The
                        // third argument, false, marks a local download.
                        this.adapter.listener.onPositiveButtonClicked(fileName, !fileName.equals(this.adapter.initialName), false);
                    }

                    if(!shouldShowAnim) {
                        // Without the animation, the dialog closes right after the listener has
                        // been notified.
                        this.adapter.dismiss();
                    }

                    EventLogger.logName(EventLogger.Scope.UI, EventLogger.Name.LOCAL_DOWNLOAD);
                }
            } else if(id == R.id.download_folder_select_cancel) {
                this.clearNameFocus(this.nameEdit);
                this.adapter.dismiss();
            } else if(id == R.id.download_folder_path) {
                this.clearNameFocus(this.nameEdit);
                // The folder browser opens at folderPath. A new downloads_location setting reaches
                // this page through EventHandler.
                EventDispatcher.post(new ShowDialogOperation(FolderBrowser.newInstance(this.folderPath)));
            }

        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Every editor action, whatever its id, just drops focus and hides the keyboard, and
            // is reported as handled.
            this.clearNameFocus(v);
            return true;
        }

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if(view == this.nameEdit) {
                int resId = R.drawable.textfield_disabled_holo_light_icon;
                if(hasFocus) {
                    String fileName = this.nameEdit.getText().toString();
                    // 46 is the character code of '.'. The selection covers the base name. For
                    // example, "report.tar.gz" selects "report.tar" (offset 10), and "README" with
                    // no dot selects all 6 characters.
                    int lastDotOffset = fileName.lastIndexOf(46);
                    if(lastDotOffset < 0) {
                        lastDotOffset = fileName.length();
                    }

                    this.nameEdit.setSelection(0, lastDotOffset);
                    resId = R.drawable.textfield_activated_holo_light_icon;
                }

                // The name row's background shows whether the name field has focus.
                this.nameItem.setBackgroundResource(resId);
            }

        }

        static class EventHandler {
            final LocalDownloadPageResourceProvider provider;

            EventHandler(LocalDownloadPageResourceProvider localDownloadPageResourceProvider) {
                this.provider = localDownloadPageResourceProvider;
            }

            public void onSettingChanged(SettingChangedEvent note) {
                // Only the downloads_location key is acted on. All other setting changes are
                // ignored.
                if(note.key.equals("downloads_location")) {
                    this.provider.refreshFolderPath();
                }

            }
        }
    }

    /**
     * PCS page provider. Unlike the local page, it registers no event handler, so onDestroy has
     * nothing to undo.
     */
    static class PcsDownloadPageResourceProvider
            extends IndicatorPageProvider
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
         * -1 means the quota is unknown. The start button's space check is skipped while either
         * value is still -1.
         */
        long storageTotal = -1L;
        long storageUsed = -1L;

        PcsDownloadPageResourceProvider(DownloadConfirmDialogPagerAdapter downloadConfirmDialogPagerAdapter) {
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
            this.folderPathView.setText(R.string.pcs_root_path);
            this.folderPathView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.pcs_icon_normal, 0, 0, 0);
            // Shows the PCS root path instead of the local folder. The view is disabled, so its
            // click listener does not receive taps.
            this.folderPathView.setEnabled(false);
        }

        /**
         * The label stays hidden (View.GONE) unless logged in and a quota arrives.
         */
        private void updateStorage() {
            final Context context = SystemUtil.getContext();
            // The label starts hidden and appears only after a quota arrives for a logged-in user.
            this.storageView.setVisibility(View.GONE);
            if(SettingsManager.getInstance().isPcsLoggedIn()) {
                // The quota arrives through a callback. The view check guards against the label
                // not being available when the callback runs.
                PCSDownloadManager.getInstance().queryQuota(false, new PCSDownloadManager$GetQuotaListener() {
                    @Override
                    public void onQuota(long quota, long used) {
                        storageTotal = quota;
                        storageUsed = used;
                        if(storageView != null) {
                            storageView.setVisibility(View.VISIBLE);
                            // Example: quota 5 GB with 4.5 GB used leaves 0.5 GB free, so a 600 MB
                            // file turns the label red.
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
            // The local downloads location is still read, but only the folder browser branch in
            // onClick uses it, since this page displays the PCS root.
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
                    // Unlike the local page, this page dismisses before notifying the listener.
                    // The third argument, true, marks a PCS download.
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
}
