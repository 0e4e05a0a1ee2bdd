/*
 * Dialog built on the current activity with a night or day theme chosen from settings at
 * construction. After onCreate inflates its layout, it hands the container view to an optional
 * Listener and later reports its own dismissal to it. With a null listener the dialog only shows
 * its layout.
 */
package com.opera.android.utilities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.opera.android.settings.SettingsManager;
import com.drarino.browser.R;

public class DrarinoFlowDialog extends Dialog implements DialogInterface.OnDismissListener {
    private final Listener listener;

    public DrarinoFlowDialog() {
        this(null);
    }

    public DrarinoFlowDialog(Listener listener) {
        // The theme is picked once, here; changing night mode later does not restyle a dialog that
        // already exists.
        super(SystemUtil.getActivity(), SettingsManager.getInstance().isNightMode() ? R.style.NightModeOperaDialog : R.style.OperaDialog);
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCanceledOnTouchOutside(true);
        setContentView(R.layout.flow_dialog_view);
        ViewGroup dialogView = (ViewGroup) findViewById(R.id.flow_dialog_container);
        if (this.listener != null) {
            this.listener.onCreated(this, dialogView);
        }
        // The dialog registers itself as its own dismiss listener, which is how onDismiss reaches
        // the Listener.
        setOnDismissListener(this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (this.listener != null) {
            this.listener.onDismissed();
        }
    }

    interface Listener {
        void onCreated(Dialog dialog, View view);

        void onDismissed();
    }
}
