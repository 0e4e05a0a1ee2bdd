/*
 * Builds a dialog for a given Context on request and is told when that dialog is dismissed.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;

public interface DialogFactory {
    Dialog createDialog(Context context);

    void onDismiss();
}
