/*
 * Builds an informational dialog with a message, an optional title and one OK button that only
 * dismisses it; nothing is reported back, so onDismiss does nothing.
 */
package unnamed;

import com.opera.android.custom_views.OperaDialog;

import android.app.Dialog;
import android.content.Context;

import com.tencent.mtt.R;

public class MessageDialogFactory implements DialogFactory {
    private final int titleRes;
    private final int messageRes;
    public MessageDialogFactory(int titleRes, int messageRes) {
        this.titleRes = titleRes;
        this.messageRes = messageRes;
    }

    @Override
    public Dialog createDialog(Context context) {
        OperaDialog phoneOperaDialog = new OperaDialog(context);
        int titleRes = this.titleRes;
        // A title id of -1 gives an empty title instead of a resource lookup; any other value, 0
        // included, is passed to setTitle as a resource id.
        if (titleRes == -1) {
            phoneOperaDialog.setTitle("");
        } else {
            phoneOperaDialog.setTitle(titleRes);
        }
        phoneOperaDialog.setMessage(messageRes);
        phoneOperaDialog.setCanceledOnTouchOutside(false);
        phoneOperaDialog.setPositiveButton(R.string.ok_button, (dialogInstance, i) -> dialogInstance.dismiss());
        return phoneOperaDialog;
    }

    @Override
    public void onDismiss() {
    }
}
