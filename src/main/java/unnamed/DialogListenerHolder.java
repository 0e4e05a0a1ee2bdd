/*
 * Mutable holder for a SavedPageFolderConfigDialog listener; the no-argument constructor leaves it
 * null for later assignment.
 */
package unnamed;

import com.opera.android.savedpages.SavedPageFolderConfigDialog;

public class DialogListenerHolder {

    public SavedPageFolderConfigDialog.DialogListener listener;

    public DialogListenerHolder() {

    }

    public DialogListenerHolder(SavedPageFolderConfigDialog.DialogListener dialogListener) {
        listener = dialogListener;
    }
}
