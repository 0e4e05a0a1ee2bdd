/*
 * Builds a two-button message dialog from resource ids and reports the pressed button, or a
 * cancel, to one listener as a ButtonResult; each button reports its result and then dismisses the
 * dialog.
 */
package unnamed;

import com.opera.android.custom_views.OperaDialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class ButtonDialogFactory implements DialogFactory {
    private final int titleRes;
    private final int messageRes;
    private final int positiveRes;
    private final int negativeRes;
    private final ButtonResultListener listener;

    public interface ButtonResultListener {
        void onResult(ButtonResult result);
    }

    public enum ButtonResult {
        POSITIVE,
        NEGATIVE,
        CANCELLED
    }

    public ButtonDialogFactory(int titleRes, int messageRes, int positiveRes, int negativeRes, ButtonResultListener listener) {
        this.titleRes = titleRes;
        this.messageRes = messageRes;
        this.positiveRes = positiveRes;
        this.negativeRes = negativeRes;
        this.listener = listener;
    }

    @Override
    public Dialog createDialog(Context context) {
        OperaDialog dialog = new OperaDialog(context);
        int titleRes = this.titleRes;
        // A title id of 0 leaves the dialog without a title.
        if (titleRes != 0) {
            dialog.setTitle(titleRes);
        }
        dialog.setMessage(messageRes);
        dialog.setCanceledOnTouchOutside(false);
        DialogInterface.OnClickListener onClick = (dialogInstance, i) -> {
            // -1 is DialogInterface.BUTTON_POSITIVE; any other button index, the negative button
            // included, maps to NEGATIVE.
            listener.onResult(i == -1 ? ButtonResult.POSITIVE : ButtonResult.NEGATIVE);
            dialogInstance.dismiss();
        };
        dialog.setPositiveButton(positiveRes, onClick);
        dialog.setNegativeButton(negativeRes, onClick);
        return dialog;
    }

    @Override
    public void onDismiss() {
        // CANCELLED is produced only here; createDialog sets no cancel listener, so this result
        // depends on a caller invoking onDismiss.
        listener.onResult(ButtonResult.CANCELLED);
    }
}
