/*
 * List row for one saved-page entry. onFinishInflate caches the child views, and setData then
 * binds either a folder (icon and title only) or a saved page. A saved page shows its date, size,
 * URL, thumbnail, edit button and selection checkbox, arranged according to SavedPageManager's
 * edit mode. The edit button opens a rename dialog whose OK goes through editSavedPage, which
 * applies the title with setTitle and stores it via SavedPageDataStore. While the dialog is open
 * the keyboard mode is forced to ADJUST_NOTHING, and the earlier mode is restored on dismiss.
 */
package com.opera.android.savedpages;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.opera.android.R;
import com.opera.android.custom_views.EditStateImageView;
import com.opera.android.nightmode.NightModeRelativeLayout;
import com.opera.android.utilities.IMEController;
import com.opera.android.utilities.StringUtils;
import com.opera.android.utilities.SystemUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import com.opera.android.OpThemedToast;
import com.opera.android.custom_views.OperaDialog;

import unnamed.IconCache;

public class SavedPageItemView extends NightModeRelativeLayout {

    /**
     * The child-view fields are looked up in onFinishInflate, so they are null until inflation
     * finishes and setData must run only on an inflated row.
     */
    private ImageView mItemThumnbail;
    private TextView mTitle;
    private TextView mUrl;
    private TextView mFileTime;
    private TextView mFileSize;
    private EditStateImageView mRightImage;
    /**
     * Last bound entry. Rows are recycled, so each branch of setData resets every visibility and
     * text it touches.
     */
    private SavedPageEntry mEntry;
    private View mEditButton;

    public SavedPageItemView(Context context) {
        super(context);
    }

    public SavedPageItemView(Context context, AttributeSet attribute) {
        super(context, attribute);
    }

    public SavedPageItemView(Context context, AttributeSet attribute, int defaultStyle) {
        super(context, attribute, defaultStyle);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        mItemThumnbail = (ImageView) findViewById(R.id.savedpage_item_thumbnail);
        mEditButton = findViewById(R.id.savedpage_item_edit);
        mTitle = (TextView) findViewById(R.id.savedpage_title);
        mUrl = (TextView) findViewById(R.id.savedpage_url);
        mFileTime = (TextView) findViewById(R.id.savedpage_filetime);
        mFileSize = (TextView) findViewById(R.id.savedpage_filesize);
        mRightImage = (EditStateImageView) findViewById(R.id.savedpage_right_image);
    }

    public void setData(SavedPageEntry entry) {
        mEntry = entry;
        // The folder branch clears and hides the page-only views, so a recycled page row shows no
        // stale date, size or URL.
        if (mEntry instanceof SavedPageFolder) {
            mItemThumnbail.setImageResource(R.drawable.folder_icon);
            mItemThumnbail.setVisibility(View.VISIBLE);
            mEditButton.setTag(null);
            mEditButton.setVisibility(View.GONE);
            mFileTime.setVisibility(View.GONE);
            mFileTime.setText("");
            mFileSize.setVisibility(View.GONE);
            mFileSize.setText("");
            mTitle.setGravity(Gravity.CENTER_VERTICAL);
            mUrl.setText("");
            mUrl.setVisibility(View.GONE);
            mRightImage.setVisibility(View.GONE);
        } else {
            boolean isEditMode = SavedPageManager.getInstance().isEditMode();

            // The entry rides on the button's tag and is read back at click time, so a rebind of a
            // recycled row retargets the click without relying on a captured variable.
            mEditButton.setTag(mEntry);
            mEditButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    showEditDialog(v.getContext(), (SavedPageEntry) v.getTag());
                }
            });

            // Any entry that is not a SavedPageFolder must be a SavedPage, or this cast throws.
            SavedPage savedPageInfo = (SavedPage) entry;
            // The timestamp is taken as milliseconds since the epoch and formatted with the
            // default locale and time zone.
            Date date = new Date(savedPageInfo.getTimeStamp());
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            mFileTime.setText(sdf.format(date));
            long fileSize = savedPageInfo.getFileSize();
            mFileSize.setText(StringUtils.formatBytes(fileSize));
            mTitle.setGravity(Gravity.BOTTOM);
            mUrl.setText(savedPageInfo.getUrl());
            // In edit mode the date and size give way to the URL; outside edit mode it is the
            // reverse.
            mFileTime.setVisibility(isEditMode ? GONE : VISIBLE);
            mFileSize.setVisibility(isEditMode ? GONE : VISIBLE);
            mUrl.setVisibility(isEditMode ? VISIBLE : GONE);

            Bitmap bmp = IconCache.getInstance().getSavedPageBitmap(savedPageInfo);
            if (bmp == null) {
                // Without a cached bitmap, the default icon is used.
                mItemThumnbail.setImageResource(R.drawable.savedpage_default_icon);
            } else {
                mItemThumnbail.setImageBitmap(bmp);
            }
            // INVISIBLE rather than GONE keeps the thumbnail's space in the layout while the edit
            // button is shown in edit mode.
            mItemThumnbail.setVisibility(isEditMode ? INVISIBLE : VISIBLE);
            mEditButton.setVisibility(isEditMode ? VISIBLE : GONE);

            // The checkbox state comes from the manager's selection set, keyed by the entry just
            // bound.
            setRightImageState(isEditMode, SavedPageManager.getInstance().isSelected(getData()));
        }
        mTitle.setText(mEntry.getTitle());
    }

    public SavedPageEntry getData() {
        return mEntry;
    }

    /**
     * Set state of right image view, this view can be visible/invisible and
     * image can be of selected/un-selected state
     * 
     * @param showCheckBox image need to be shown or not
     * @param isSelected whether image be shown as selected or un-selected image
     */
    private void setRightImageState(boolean showCheckBox, boolean isSelected) {
        // The edit state is set even when the checkbox ends up hidden.
        mRightImage.setEditState(showCheckBox);

        if (!showCheckBox) {
            mRightImage.setVisibility(View.GONE);
        } else {
            mRightImage.setVisibility(View.VISIBLE);
            mRightImage.setImageResource(R.drawable.savedpage_item_selectable_icon);
            mRightImage.setSelected(isSelected);
        }
    }

    /**
     * Returns true when the dialog may close. An unchanged title returns true without touching the
     * store. A setTitle result of 0 means success and the page is saved. Any other code is handed
     * to the toast and false is returned, which keeps the dialog open.
     */
    private boolean editSavedPage(SavedPage savedPage, String title) {
        if (savedPage.getTitle().equals(title))
            return true;

        int errorCode = savedPage.setTitle(title);
        if (errorCode == 0) {
            SavedPageDataStore.getInstance().updateSavedPage(savedPage, true);
            return true;
        } else {
            OpThemedToast.makeText(SystemUtil.getApplicationContext(), errorCode, Toast.LENGTH_SHORT).show();
        }

        return false;
    }

    private void showEditDialog(Context context, SavedPageEntry entry) {
        // A null tag, as left by a folder row, makes a click do nothing.
        if (entry == null) {
            return;
        }
        final OperaDialog dialog = new OperaDialog(context);
        dialog.setTitle(R.string.savedpage_edit_dialog_title);

        View view = LayoutInflater.from(context).inflate(R.layout.folder_name_input, null, false);
        final EditText editText = (EditText) view.findViewById(R.id.edit_name);
        final TextWatcher textwatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // OK is disabled while the field is empty, so an empty title can never reach
                // editSavedPage.
                boolean enabled = !TextUtils.isEmpty(s);
                dialog.setPositiveButtonEnabled(enabled);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        editText.setSingleLine();
        editText.addTextChangedListener(textwatcher);

        dialog.setCustomView(view);

        DialogOnClickListener dialogListener = new DialogOnClickListener();
        dialogListener.setEditText(editText);
        dialog.setPositiveButton(R.string.ok_button, dialogListener);
        dialog.setNegativeButton(R.string.cancel_button, dialogListener);

        DialogOnDismissListener dismissListener = new DialogOnDismissListener(context);
        dialog.setOnDismissListener(dismissListener);

        // Captured before the switch to ADJUST_NOTHING below; reading it afterwards would make the
        // dismiss listener restore ADJUST_NOTHING.
        IMEController.KeyboardMode kbMode = IMEController.getKeyboardMode();

        // The watcher is already attached, so setText also sets OK's enabled state from the
        // initial title. Selecting the whole title lets typing replace it outright.
        editText.setText(entry.getTitle());
        editText.setSelection(0, entry.getTitle().length());
        dialogListener.setSavedPage((SavedPage) entry);

        dismissListener.setKbMode(kbMode);
        // The context must be an Activity; both this cast and the one in the dismiss listener
        // depend on it.
        Activity activity = (Activity) context;
        IMEController.setKeyboardMode(activity.getWindow(), IMEController.KeyboardMode.ADJUST_NOTHING);

        dialog.show();
    }

    /**
     * Shared by both buttons. A positive press whose edit fails returns before dismiss, leaving
     * the text in place for correction, while any other press dismisses. Both setters must run
     * before the dialog is shown.
     */
    class DialogOnClickListener implements DialogInterface.OnClickListener {

        private EditText mEditText;
        private SavedPage mSavedPage;

        private DialogOnClickListener() {}

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                if (!editSavedPage(mSavedPage, mEditText.getText().toString()))
                    return;
            }
            dialog.dismiss();
        }

        public void setSavedPage(SavedPage entry) {
            mSavedPage = entry;
        }

        public void setEditText(EditText et) {
            mEditText = et;
        }
    }

    /**
     * Puts back the keyboard mode recorded before the dialog opened, however the dialog is
     * dismissed.
     */
    class DialogOnDismissListener implements DialogInterface.OnDismissListener {

        private IMEController.KeyboardMode mKbMode;
        private final Context mContext;

        public DialogOnDismissListener(Context context) {
            mContext = context;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            IMEController.setKeyboardMode(((Activity) mContext).getWindow(), mKbMode);
        }

        public void setKbMode(IMEController.KeyboardMode mode) {
            mKbMode = mode;
        }
    }
}
