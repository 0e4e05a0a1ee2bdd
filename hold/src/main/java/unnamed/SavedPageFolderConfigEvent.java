package unnamed;

import com.opera.android.savedpages.SavedPageFolderConfigDialog;

/**
 * Asks the main activity to show the saved page folder dialog; the listener hears its result.
 */
public class SavedPageFolderConfigEvent {
    public final SavedPageFolderConfigDialog.DialogListener listener;

    public SavedPageFolderConfigEvent(SavedPageFolderConfigDialog.DialogListener listener) {
        this.listener = listener;
    }
}
