package unnamed;

import com.opera.android.savedpages.SavedPageFolderConfigDialog;

/**
 * Asks for the saved-page folder dialog; the listener runs once a folder is confirmed.
 */
public class SavedPageFolderConfigEvent {
    public final SavedPageFolderConfigDialog.DialogListener listener;

    public SavedPageFolderConfigEvent(SavedPageFolderConfigDialog.DialogListener listener) {
        this.listener = listener;
    }
}
