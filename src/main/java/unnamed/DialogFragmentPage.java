/*
 * Shows a required, non-null DialogFragment as a page through the fragment manager under the fixed
 * tag "dialog", adding it to the back stack.
 */
package unnamed;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

/**
 * A page shown as a dialog. A dialog already shown under the same tag is
 * dismissed first.
 */
public class DialogFragmentPage extends FragmentPageBase {

    public DialogFragment dialog;

    public DialogFragmentPage(DialogFragment dialog) {
        super(false, false);
        if (dialog == null) {
            throw new IllegalArgumentException("Dialog can not be null.");
        }
        this.dialog = dialog;
    }

    @Override
    void show(FragmentManager manager) {
        DialogFragment oldDialog = (DialogFragment) manager.findFragmentByTag("dialog");
        if (oldDialog != null) {
            oldDialog.dismiss();
        }
        FragmentTransaction ft = manager.beginTransaction();
        // The entry has no name, so back navigation pops it like any unnamed entry.
        ft.addToBackStack(null);
        dialog.show(ft, "dialog");
        // Runs the show transaction now, so the dialog can be found by tag once show returns.
        manager.executePendingTransactions();
    }
}
