/*
 * Shows a two-button confirmation dialog whose message and button labels come from a remote
 * IAlertDialogInterface passed as a binder under the "binder_listener" extra. onCreate inflates
 * the layout, then handleIntent sets lock-screen visibility, reads the texts through the binder
 * and calls bindViews. bindViews fills the views and wires each button to report its click back
 * through the same interface before closing the activity.
 */
package com.bc.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.bc.aidl.IAlertDialogInterface;
import com.bc.common.util.Logger;
import com.bc.common.util.DeviceUtil;
import com.bc.loader.R;
import com.bc.utils.BundleUtil;

public class CloverDialogActivity extends Activity {
    private final static String TAG = "CloverDialogActivity";
    /**
     * Set only in handleIntent from the intent's binder and null until then, so the click handlers
     * depend on handleIntent having run first.
     */
    IAlertDialogInterface dialogInterface;
    private TextView messageText;
    private String message;

    private TextView cancelText;
    private String cancelBtnText;

    private TextView okText;
    private String okBtnText;

    private void bindViews() {
        messageText = (TextView) findViewById(R.id.message_text);
        messageText.setText(message);

        cancelText = (TextView) findViewById(R.id.cancel_text);
        cancelText.setText(cancelBtnText);
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any failure here, including a null dialogInterface or a remote error, is caught
                // so the activity still reaches finish and closes.
                try {
                    dialogInterface.onClickCancel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finish();
            }
        });

        okText = (TextView) findViewById(R.id.ok_text);
        okText.setText(okBtnText);
        okText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    dialogInterface.onClickOk();
                } catch (Exception e) {
                    Logger.error(TAG, "onClickOk exception: " + e.getLocalizedMessage());
                    e.printStackTrace();
                }
                finish();
            }
        });
    }

    private  void handleIntent(Intent intent) {
        // This is decided before the extras are read, so the flag is already applied even when the
        // activity then finishes for missing data.
        if (DeviceUtil.isScreenLocked(this)) {
            Logger.debug(TAG, "screen is locked");
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        } else {
            Logger.debug(TAG, "screen is not locked");
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
        try {

            Bundle b = intent.getExtras();
            // Returning here, or at the null-interface check below, skips bindViews and closes
            // the dialog.
            if (b == null) {
                Logger.error(TAG, " getExtras == NULL");
                finish();
                return;
            }
            IBinder binder = BundleUtil.getBinder(b, "binder_listener");
            if (binder != null) {
                dialogInterface = IAlertDialogInterface.Stub.asInterface(binder);
            }
            // If the binder is missing, dialogInterface keeps its earlier value, which is null on
            // a fresh activity, so this check ends the dialog.
            if (dialogInterface == null) {
                Logger.error(TAG, " mInterface == NULL");
                finish();
                return;
            }

            message = dialogInterface.getMessage();
            cancelBtnText = dialogInterface.getCancelBtnText();
            okBtnText = dialogInterface.getOkBtnText();
        } catch (Exception e) {
            Logger.error(TAG, "handleIntent getExtras Exception:" + e);
        }
        // Reached even when one of the remote reads above throws, so the views may get null texts
        // for any fields not yet fetched.
        bindViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before handleIntent runs, because bindViews looks up its views
        // with findViewById.
        setContentView(R.layout.bcad_layout_alert_dialog_activity);
        Intent intent = getIntent();
        if (intent != null) {
            try {
                handleIntent(intent);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.debug(TAG, "handleIntent exception : " + e.getClass().getName());
            }
        }
    }

}
