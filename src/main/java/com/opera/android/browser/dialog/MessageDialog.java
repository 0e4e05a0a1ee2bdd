package com.opera.android.browser.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.opera.android.browser.DialogRequest;
import com.opera.android.custom_views.OperaDialog;

/**
 * A dialog that tells the user something: a title (none when its id is -1), a message and an OK
 * button that closes it.
 */
public class MessageDialog implements DialogRequest {

    private final int titleId;
    private final int messageId;

    public MessageDialog(int titleId, int messageId) {
        this.titleId = titleId;
        this.messageId = messageId;
    }

    @Override
    public Dialog createDialog(Context context) {
        OperaDialog dialog = new OperaDialog(context);
        if (titleId != -1) {
            dialog.setTitle(titleId);
        }
        dialog.setMessage(messageId);
        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                d.dismiss();
            }
        });
        return dialog;
    }

    /**
     * Nothing waits for the answer, so there is nothing to tell when it is dropped.
     */
    @Override
    public void cancel() {
    }
}
