package unnamed;

import android.support.v4.app.DialogFragment;

import com.opera.android.ShowDialogOperation;

/**
 * Shows a dialog fragment: a ShowDialogOperation under its posters' name.
 */
public class FragmentDialogOperation extends ShowDialogOperation {
    public FragmentDialogOperation(DialogFragment dialog) {
        super(dialog);
    }
}
