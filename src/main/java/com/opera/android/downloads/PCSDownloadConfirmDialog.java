/*
 * Shows a confirm dialog before downloading one file, where the user can edit the file name, pick
 * a folder and see the file size and free space. onCreateView inflates the layout, reads the
 * downloads location into folderPath, and then fills the folder, storage and size rows through
 * protected helpers that the multi-file subclass reuses. onClick handles every click. The positive
 * button validates the name and checks free space, then dismisses the dialog (animated toward the
 * downloads list, or directly) and calls PositiveButtonListener. An EventHandler registered in the
 * constructor and removed in onDestroy refreshes the folder label when the downloads location
 * setting changes.
 */
package com.opera.android.downloads;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.StatFs;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.opera.android.EventDispatcher;
import com.opera.android.ShowDialogOperation;
import com.opera.android.settings.SettingChangedEvent;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.FileUtils;
import com.opera.android.utilities.IMEController;
import com.opera.android.utilities.StatFsUtils;
import com.opera.android.utilities.StringUtils;
import com.opera.android.utilities.SystemUtil;
import com.opera.android.utilities.ViewUtils;
import com.drarino.browser.R;

import unnamed.DownloadsFragment;

/**
 * Fragment that acts as its own click, focus and editor-action listener; the views are bound only
 * in onCreateView, so helpers reading dialogView, fileNameEdit or fileSizeView depend on it having
 * run.
 */
public class PCSDownloadConfirmDialog extends Fragment implements View.OnClickListener, View.OnFocusChangeListener, TextView.OnEditorActionListener {

    /**
     * Registered with EventDispatcher in the constructor and unregistered in onDestroy.
     */
    private final EventHandler eventHandler = new EventHandler(this);
    /**
     * Initial suggested name; it chooses the file icon, decides the direct-dismiss check and is
     * compared with the edited name for the changed flag. Empty when built with the size-only
     * constructor.
     */
    private String fileName;
    protected View dialogView;
    /**
     * Size in bytes; zero or less is treated as unknown, which shows the unknown label and leaves
     * the size view's visibility alone on focus changes.
     */
    protected final long fileSize;
    protected TextView fileSizeView;
    /**
     * Replaced in onCreateView by the configured downloads location; when that is null the folder
     * and storage rows keep their layout defaults.
     */
    protected String folderPath = "/";
    private EditText fileNameEdit;
    private LinearLayout fileNameItem;
    /**
     * Null when built with the size-only constructor, in which case confirming only dismisses.
     */
    private PositiveButtonListener positiveButtonListener;

    /**
     * Size-only form used by the multi-file subclass; the name starts empty and no listener is
     * set.
     */
    public PCSDownloadConfirmDialog(long fileSize) {
        this.fileSize = fileSize;
        this.fileName = "";
        EventDispatcher.register(this.eventHandler);
    }

    public PCSDownloadConfirmDialog(String fileName, long fileSize, PositiveButtonListener listener) {
        this(fileSize);
        this.positiveButtonListener = listener;
        this.fileName = fileName;
    }

    /**
     * Clearing focus first makes onFocusChange run with hasFocus false, restoring the unfocused
     * background and size label before the keyboard is hidden.
     */
    private void hideKeyboard(View view) {
        this.fileNameEdit.clearFocus();
        IMEController.hideKeyboard(view);
    }

    /**
     * Called by EventHandler on a downloads location change; it refreshes only the label text,
     * since setupFolderPath already set the icon and click listener.
     */
    final void updateFolderPath() {
        this.folderPath = SettingsManager.getInstance().getDownloadsLocation();
        if (this.folderPath != null) {
            ((TextView) this.dialogView.findViewById(R.id.download_folder_path)).setText(this.folderPath);
        }
    }

    /**
     * Turns the folder label into a clickable row with a folder icon; a click reaches onClick and
     * opens the folder browser.
     */
    protected void setupFolderPath() {
        if (this.folderPath != null) {
            TextView folderPathView = (TextView) this.dialogView.findViewById(R.id.download_folder_path);
            folderPathView.setText(this.folderPath);
            folderPathView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.download_folder_icon, 0, 0, 0);
            folderPathView.setEnabled(true);
            folderPathView.setOnClickListener(this);
        }
    }

    protected void updateStorageInfo(Context context) {
        if (this.folderPath != null) {
            TextView storageSizeView = (TextView) this.dialogView.findViewById(R.id.storage_available_size);
            storageSizeView.setVisibility(View.VISIBLE);
            // Free space is measured on the location read again from settings rather than on
            // folderPath.
            long availableSize = StatFsUtils.getAvailableBytes(new StatFs(SettingsManager.getInstance().getDownloadsLocation()), 0L);
            storageSizeView.setText(context.getString(R.string.new_download_storage_available_size, StringUtils.formatBytes(availableSize)));
            // Equal values count as not enough: with 500 bytes free a 500-byte file gets the fixed
            // color below, and an unknown size of 0 gets it only when no space is free.
            if (this.fileSize >= availableSize) {
                storageSizeView.setTextColor(-65536);
            } else {
                storageSizeView.setTextColor(context.getResources().getColor(R.color.new_download_dialog_file_size_label_color));
            }
        }
    }

    /**
     * With no downloads fragment to fly toward it dismisses at once; otherwise the content flips,
     * shrinks, moves and fades toward that fragment and is dismissed when the set ends.
     */
    protected void animateDismiss() {
        DownloadsFragment downloadsFragment = SystemUtil.getActivity().getDownloadsFragment();
        if (downloadsFragment == null) {
            dismiss();
            return;
        }
        // Disabling both buttons keeps another tap from confirming again or starting a second
        // animation while this one runs.
        this.dialogView.findViewById(R.id.negative_button).setClickable(false);
        this.dialogView.findViewById(R.id.positive_button).setClickable(false);
        final View view = this.dialogView.findViewById(R.id.dialog_content);
        Rect dstRect = ViewUtils.getViewRect(downloadsFragment.getView());
        Rect srcRect = ViewUtils.getViewRect((View) view.getParent());
        // Shifts the target rectangle into the coordinate space of the content's parent, where the
        // x and y properties are measured.
        dstRect.offset(-srcRect.left, -srcRect.top);
        // One twelfth, the same factor used for scaledWidth and scaledHeight.
        float endSizeRate = 0.083333336f;
        float scaledWidth = view.getWidth() * 1.0f / 12.0f;
        float scaledHeight = view.getHeight() * 1.0f / 12.0f;
        // The content scales about its center, so its visual center ends at x plus half its width;
        // e.g. width 600 and target center 300 give scaledWidth 50, targetX 325 and a final x of
        // 25, leaving the shrunken view's center 25 pixels right of the target center.
        float targetX = scaledWidth / 2.0f + (dstRect.left + dstRect.right) / 2;
        float targetY = (dstRect.top + dstRect.bottom) / 2 + scaledHeight / 2.0f;
        // Timings overlap: rotation runs from 0 to 500 ms, scaling from 100 to 700 ms, movement
        // and fade from 200 to 700 ms, so the set ends after 700 ms.
        ObjectAnimator rotation = ObjectAnimator.ofFloat(view, "rotationY", new float[]{0.0f, 180.0f}).setDuration(500L);
        rotation.setInterpolator(new AccelerateDecelerateInterpolator());
        ObjectAnimator animX = ObjectAnimator.ofFloat(view, "x", new float[]{ViewHelper.getX(view), targetX - ((float) (view.getWidth() / 2))}).setDuration(500L);
        animX.setStartDelay(200L);
        ObjectAnimator animY = ObjectAnimator.ofFloat(view, "y", new float[]{ViewHelper.getY(view), targetY - ((float) (view.getHeight() / 2))}).setDuration(500L);
        animY.setStartDelay(200L);
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", new float[]{1.0f, endSizeRate}).setDuration(600L);
        scaleX.setStartDelay(100L);
        scaleX.setInterpolator(new AccelerateDecelerateInterpolator());
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", new float[]{1.0f, endSizeRate}).setDuration(600L);
        scaleY.setStartDelay(100L);
        scaleY.setInterpolator(new AccelerateDecelerateInterpolator());
        ObjectAnimator alpha = ObjectAnimator.ofFloat(view, "alpha", new float[]{1.0f, 0.0f}).setDuration(500L);
        alpha.setStartDelay(200L);
        AnimatorSet animatorGroup = new AnimatorSet();
        animatorGroup.playTogether(rotation, animX, animY, scaleX, scaleY, alpha);
        // The listener dismisses the dialog through DismissOnEndListener.
        animatorGroup.addListener(new DismissOnEndListener(this));
        animatorGroup.start();
    }

    protected void updateFileSizeText(Context context) {
        // A size of zero or less shows the unknown string instead of a formatted byte count.
        String fileSizeString = this.fileSize > 0 ? StringUtils.formatBytes(this.fileSize) : context.getString(R.string.unknow);
        this.fileSizeView.setText(context.getString(R.string.new_download_file_size, new Object[]{fileSizeString}));
        this.fileSizeView.setEnabled(false);
    }

    /**
     * Pops the back stack entry holding this fragment; the subclass overrides it to skip the
     * keyboard call.
     */
    protected void dismiss() {
        IMEController.hideKeyboard(this.fileNameEdit);
        getFragmentManager().popBackStack();
    }

    @Override
    public void onClick(View v) {
        String fileName;
        switch (v.getId()) {
            case R.id.negative_button:
                dismiss();
                return;
            case R.id.positive_button:
                // Checks run in order: empty name, invalid name, then free space; each failure
                // returns and keeps the dialog open, and only the first two show a toast here.
                fileName = this.fileNameEdit.getText().toString();
                if (TextUtils.isEmpty(fileName)) {
                    DownloadsUtils.showToast(R.string.download_file_name_empty);
                    return;
                } else if (!FileUtils.isValidFileName(fileName)) {
                    DownloadsUtils.showToast(R.string.download_file_name_invalid);
                    return;
                } else if (DownloadsUtils.checkFreeSpace(this.fileSize)) {
                    IMEController.hideKeyboard(this.fileNameEdit);
                    // The initial name, not the edited one, decides between animated and direct
                    // dismissal.
                    if (!DownloadsUtils.shouldDismissDirectly(this.fileName)) {
                        animateDismiss();
                    } else {
                        dismiss();
                    }
                    // Called after dismissal has started, with the edited name and a flag that is
                    // true when it differs from the initial one; e.g. initial a.mp4 confirmed as
                    // b.mp4 passes true.
                    if (this.positiveButtonListener != null) {
                        this.positiveButtonListener.onConfirm(fileName, fileName.equals(this.fileName) ? false : true);
                        return;
                    }
                    return;
                } else {
                    return;
                }
            case R.id.download_folder_path:
                // Drops focus and the keyboard before the folder browser is shown over this
                // dialog.
                hideKeyboard(this.fileNameEdit);
                EventDispatcher.post(new ShowDialogOperation(FolderBrowser.newInstance(this.folderPath)));
                return;
            default:
                return;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.dialogView = inflater.inflate(R.layout.download_pcs_file_confirm_dialog, container, false);
        // Makes the backdrop clickable, so taps on it are consumed and fall into the default case
        // of onClick.
        this.dialogView.setOnClickListener(this);
        ((ViewStub) this.dialogView.findViewById(R.id.single_file_confirm_dialog_content_stub)).inflate();
        // Must be set before setupFolderPath and updateStorageInfo, which skip their work when it
        // is null.
        this.folderPath = SettingsManager.getInstance().getDownloadsLocation();
        this.fileNameItem = (LinearLayout) this.dialogView.findViewById(R.id.download_file_name_item);
        this.fileNameEdit = (EditText) this.dialogView.findViewById(R.id.download_file_name);
        this.fileNameEdit.setText(this.fileName);
        this.fileNameEdit.setOnFocusChangeListener(this);
        this.fileNameEdit.setEnabled(true);
        this.fileNameEdit.setOnEditorActionListener(this);
        ((ImageView) this.dialogView.findViewById(R.id.download_file_name_image)).setImageResource(DownloadsUtils.getIconForFile(this.fileName));
        setupFolderPath();
        Context context = this.dialogView.getContext();
        updateStorageInfo(context);
        // Bound before updateFileSizeText, which writes to it, and later read by the focus and
        // editor callbacks.
        this.fileSizeView = (TextView) this.dialogView.findViewById(R.id.file_size);
        updateFileSizeText(context);
        this.dialogView.findViewById(R.id.negative_button).setOnClickListener(this);
        this.dialogView.findViewById(R.id.positive_button).setOnClickListener(this);
        return this.dialogView;
    }

    @Override
    public void onDestroy() {
        EventDispatcher.unregister(this.eventHandler);
        super.onDestroy();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Runs for any editor action and always consumes it; the size label is shown again only
        // when the size is known.
        if (this.fileSize > 0) {
            this.fileSizeView.setVisibility(View.VISIBLE);
        }
        hideKeyboard(v);
        return true;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v == this.fileNameEdit) {
            int fileNameItemBackgroundId;
            int fileSizeVisibility;
            if (hasFocus) {
                fileNameItemBackgroundId = R.drawable.textfield_activated_holo_light_icon;
                // 8 is View.GONE, hiding the size label while the name is edited; 0 below is
                // View.VISIBLE.
                fileSizeVisibility = 8;
                // select the name without its extension
                String text = this.fileNameEdit.getText().toString();
                // Selects up to the last dot: movie.final.mp4 selects movie.final, a name with no
                // dot is selected whole, and a name starting with its only dot selects nothing.
                int dotPos = text.lastIndexOf(46);
                if (dotPos < 0) {
                    dotPos = text.length();
                }
                this.fileNameEdit.setSelection(0, dotPos);
            } else {
                fileNameItemBackgroundId = R.drawable.textfield_disabled_holo_light_icon;
                fileSizeVisibility = 0;
            }
            // With an unknown size the label's visibility is never changed here.
            if (this.fileSize > 0) {
                this.fileSizeView.setVisibility(fileSizeVisibility);
            }
            this.fileNameItem.setBackgroundResource(fileNameItemBackgroundId);
        }
    }

    /**
     * Listener added to the animation group; onAnimationEnd dismisses the dialog.
     */
    static class DismissOnEndListener extends AnimatorListenerAdapter {
        final PCSDownloadConfirmDialog dialog;

        DismissOnEndListener(PCSDownloadConfirmDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            // dismiss is overridable, so a subclass instance runs its own version here.
            this.dialog.dismiss();
        }
    }

    /**
     * Holds the dialog it refreshes; only the downloads_location key triggers a refresh, and other
     * keys are ignored.
     */
    static class EventHandler {
        final PCSDownloadConfirmDialog dialog;

        EventHandler(PCSDownloadConfirmDialog dialog) {
            this.dialog=dialog;
        }

        public void onSettingChanged(SettingChangedEvent event) {
            if (event.key.equals("downloads_location")) {
                this.dialog.updateFolderPath();
            }
        }
    }

    public interface PositiveButtonListener {
        /**
         * changed is true when name differs from the name the dialog was created with.
         */
        void onConfirm(String name, boolean changed);
    }
}
