/*
 * Confirmation dialog that saves a page either as a home-screen shortcut or as a bookmark, under
 * an editable title. The constructor fills the title field, takes the icon from IconCache or a
 * fallback drawable, and sets the dialog title by the addToHomescreen flag. OK saves the edited
 * title, and either button dismisses. show switches the keyboard to ADJUST_NOTHING and onDismiss
 * restores the earlier mode.
 */
package unnamed;

import com.opera.android.custom_views.OperaDialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.opera.android.utilities.IMEController;
import com.opera.android.utilities.IMEController.KeyboardMode;
import com.tencent.mtt.R;

public class BookmarkAddDialog extends OperaDialog
        implements DialogInterface.OnClickListener,
        DialogInterface.OnDismissListener,
        TextWatcher {

    private final String url;
    private final String title;
    private final boolean addToHomescreen;
    private final EditText titleEdit;
    private KeyboardMode keyboardMode;

    public BookmarkAddDialog(Context context, String titleEdit, String url, boolean addToHomescreen) {
        super(context);
        this.url = url;
        this.addToHomescreen = addToHomescreen;
        // A null or empty title falls back to the URL, so the field starts with text whenever the
        // URL is non-empty.
        this.title = (TextUtils.isEmpty(titleEdit)) ? url : titleEdit;

        ViewGroup view = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.bookmark_confirm_dialog, null, false);

        this.titleEdit = (EditText) view.findViewById(R.id.bookmark_title);
        this.titleEdit.setText(this.title);
        // The listener is added after setText, so filling in the initial title does not run
        // onTextChanged.
        this.titleEdit.addTextChangedListener(this);
        
        ImageView iconView = (ImageView) view.findViewById(com.pw.R.id.icon);
        Bitmap icon = IconCache.getCachedBitmap(this.url);
        if (icon != null) {
            iconView.setImageBitmap(icon);
        } else {
            iconView.setImageResource(this.addToHomescreen ? R.drawable.bookmark_icon : R.drawable.web_omnibar);
        }

        this.setCustomView(view);
        this.setTitle(this.addToHomescreen ? R.string.dialog_title_add_to_homescreen : R.string.dialog_title_add_to_bookmark);
        this.setPositiveButton(R.string.ok_button, this);
        this.setNegativeButton(R.string.cancel_button, this);

        this.disableImeAutoShow();
    }

    @Override
    public void onClick(DialogInterface dialog, int buttonIndex) {
        if (buttonIndex == DialogInterface.BUTTON_POSITIVE) {
            // The title is read from the field at click time rather than from the constructor's
            // title, so the user's edits are what gets saved.
            this.save(this.getContext(), this.titleEdit.getText().toString(), this.url, this.addToHomescreen);
        }
        this.dismiss();
    }

    @Override
    public void beforeTextChanged(CharSequence text, int position, int count, int arg3) {
    }

    @Override
    public void onTextChanged(CharSequence text, int position, int before, int appended) {
        // Reads the field rather than the text argument. An emptied field disables OK, so a blank
        // title cannot be saved.
        boolean titleIsEmpty = TextUtils.isEmpty(this.titleEdit.getText());
        this.setPositiveButtonEnabled(!titleIsEmpty);
    }

    @Override
    public void afterTextChanged(Editable view) {
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // keyboardMode is set only by show, so a dialog dismissed without having been shown leaves
        // the keyboard mode untouched.
        if (this.keyboardMode != null) {
            IMEController.restoreKeyboardMode(this.getWindow(), this.keyboardMode);
        }
    }

    @Override
    public void show() {
        // The mode must be captured before it is changed, or onDismiss would restore
        // ADJUST_NOTHING.
        this.keyboardMode = IMEController.getKeyboardMode();
        IMEController.setKeyboardMode(this.getWindow(), IMEController.KeyboardMode.ADJUST_NOTHING);
        super.show();
    }

    private void save(Context context, String title, String url, boolean addToHomescreen) {
        if (addToHomescreen) {
            HomeShortcutHelper.getInstance().addUrlShortcut(context, title, url);
        } else {
            BookmarkManager2.getInstance().addBookmarkByTitle(title, url);
        }
    }
}
