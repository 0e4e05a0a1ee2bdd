package unnamed;

import android.support.v4.app.DialogFragment;

import com.opera.android.ShowDialogOperation;

/**
 * Shows a picker dialog (a folder or an item to choose): a ShowDialogOperation under its posters'
 * name.
 */
public class FolderPickerEvent extends ShowDialogOperation {
    public FolderPickerEvent(DialogFragment picker) {
        super(picker);
    }
}
