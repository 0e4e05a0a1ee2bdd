package com.opera.android;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

/**
 * Shows a dialog fragment. Posted on the EventDispatcher; the main activity runs it on its
 * fragment manager.
 */
public class ShowDialogOperation extends FragmentOperation {

    public final DialogFragment dialog;

    public ShowDialogOperation(DialogFragment dialog) {
        super(false, false);
        this.dialog = dialog;
    }

    @Override
    void execute(FragmentManager manager) {
        dialog.show(manager, null);
    }
}
