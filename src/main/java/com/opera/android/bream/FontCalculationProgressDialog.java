/*
 * Shows font-calculation progress in a horizontal ProgressDialog on the given activity. The
 * dialog's existence is what isRunning reports, so dismissing it in cancel also stops the base
 * class's once-a-second poll.
 */
package com.opera.android.bream;

import android.app.Activity;
import android.app.ProgressDialog;

import com.drarino.browser.R;

public class FontCalculationProgressDialog extends BreamVMInvokes$FontCalculationHandler {

    private final Activity activity;

    public FontCalculationProgressDialog(Activity activity) {
        this.activity = activity;
    }

    private ProgressDialog progressDialog;

    @Override
    public boolean isRunning() {
        return progressDialog != null;
    }

    @Override
    public void setProgress(int progress) {
        // Only the poll calls this, and only while isRunning holds, so the dialog is not null
        // here.
        progressDialog.setProgress(progress);
    }

    @Override
    public void cancel() {
        if (isRunning()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.cancel();
    }

    @Override
    public void start(int total) {
        assert !isRunning();
        progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(activity.getResources().getString(R.string.calculate_font_data_title));
        progressDialog.setMessage(activity.getResources().getString(R.string.calculate_font_data_message));
        progressDialog.setMax(total);
        progressDialog.setIndeterminate(false);
        progressDialog.setCanceledOnTouchOutside(false);
        // Neither the back key nor a touch outside closes the dialog; only cancel() does.
        progressDialog.setCancelable(false);
        progressDialog.show();

        // This call must follow show(), because the base start polls at once and stops unless
        // isRunning already sees the dialog.
        super.start(total);
    }

}
