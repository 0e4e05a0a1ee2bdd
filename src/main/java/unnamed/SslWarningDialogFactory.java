/*
 * Warns about an SSL error by listing one row per reported problem, and lets the user continue,
 * cancel or open the certificate details, with a remember-choice checkbox. The content is built up
 * front from the SslError, while the title, buttons and checkbox listener are set in onCreate. The
 * checkbox state is mirrored into rememberChoice so continuing or cancelling can pass it on.
 * Continue reports onVisibilityChanged, while cancel, back press and onDismiss report onCancel2.
 * The details link reports onShowDetails, and each of these button and link paths then dismisses
 * the dialog.
 */
package unnamed;

import com.opera.android.custom_views.OperaDialog;

import android.app.Dialog;
import android.content.Context;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.android.custom_views.CheckBox;
import com.opera.android.utilities.Check;
import com.tencent.mtt.R;

public class SslWarningDialogFactory implements DialogFactory {
    private final SslWarningListener listener;
    private final SslError error;
    /**
     * Mirror of the checkbox, set when the dialog is configured and on every change; it stays
     * false until the dialog is created.
     */
    private boolean rememberChoice;

    public interface SslWarningListener {
        void onVisibilityChanged(boolean rememberChoice);

        void onShowDetails();

        void onCancel2(boolean rememberChoice);
    }


    public SslWarningDialogFactory(SslWarningListener sslWarningListener, SslError error) {
        this.listener = sslWarningListener;
        this.error = error;
    }

    @Override
    public Dialog createDialog(Context context) {
        ViewGroup content = buildContentView(context);
        OperaDialog operaDialog = new OperaDialog(context) {
            @Override
            public void onCreate(Bundle bundle) {
                super.onCreate(bundle);
                setCustomView(content);
                configureDialog(this);
            }
        };
        operaDialog.setCanceledOnTouchOutside(false);
        operaDialog.setOnCancelListener(dialogInstance -> onDismiss());
        return operaDialog;
    }

    private ViewGroup buildContentView(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.security_warning_dialog, null);
        LinearLayout infoContainer = (LinearLayout) linearLayout.findViewById(R.id.warning_info_container);
        // A null error yields the layout with no error rows. Rows are appended in this fixed
        // order, one per matching code, so several problems give several rows.
        if (this.error != null) {
            if (this.error.hasError(3)) {
                addErrorRow(layoutInflater, infoContainer, R.string.security_warning_dialog_untrusted);
            }
            if (this.error.hasError(2)) {
                addErrorRow(layoutInflater, infoContainer, R.string.security_warning_dialog_mismatch);
            }
            if (this.error.hasError(1)) {
                addErrorRow(layoutInflater, infoContainer, R.string.security_warning_dialog_expired);
            }
            if (this.error.hasError(0)) {
                addErrorRow(layoutInflater, infoContainer, R.string.security_warning_dialog_not_yet_valid);
            }
            if (this.error.hasError(4)) {
                addErrorRow(layoutInflater, infoContainer, R.string.security_warning_dialog_date_invalid);
            }
            if (this.error.hasError(5)) {
                addErrorRow(layoutInflater, infoContainer, R.string.security_warning_dialog_invalid);
            }
            // When the outer layout has no children, Check.fail() is called and a generic
            // unknown-error row is added.
            if (linearLayout.getChildCount() == 0) {
                Check.fail();
                addErrorRow(layoutInflater, infoContainer, R.string.security_warning_dialog_unknown);
            }
        }
        return linearLayout;
    }

    private void addErrorRow(LayoutInflater layoutInflater, LinearLayout linearLayout, int textRes) {
        // Inflated with the container as parent for its layout parameters but not attached, then
        // added explicitly so rows stack in call order.
        TextView textView = (TextView) layoutInflater.inflate(R.layout.security_warning_dialog_error_info, linearLayout, false);
        textView.setText(textRes);
        linearLayout.addView(textView);
    }

    private void configureDialog(OperaDialog operaDialog) {
        operaDialog.setTitle(R.string.security_warning_dialog_title);
        operaDialog.setPositiveButton(R.string.continue_button, (dialogInstance, i) -> {
            proceed();
            operaDialog.dismiss();
        });
        operaDialog.setNegativeButton(R.string.cancel_button, (dialogInstance, i) -> {
            onDismiss();
            operaDialog.dismiss();
        });
        // The warning is closed after notifying, so opening the certificate details does not leave
        // it on screen.
        operaDialog.findViewById(R.id.check_certification_detail).setOnClickListener(view -> {
            showCertificateDetails();
            operaDialog.dismiss();
        });
        CheckBox checkBox = (CheckBox) operaDialog.findViewById(R.id.permission_dialog_remember_choice);
        // Reads the initial state so rememberChoice is right even if the box is never toggled.
        this.rememberChoice = checkBox.isChecked();
        checkBox.setListener(new CheckBox.Listener() {
            @Override
            public void onCheckedChanged(CheckBox box) {
                rememberChoice = checkBox.isChecked();
            }
        });
    }

    private void showCertificateDetails() {
        this.listener.onShowDetails();
    }

    private void proceed() {
        this.listener.onVisibilityChanged(this.rememberChoice);
    }

    @Override
    public void onDismiss() {
        // Also used by the cancel button and back press, so every way of declining passes the
        // current checkbox state.
        this.listener.onCancel2(this.rememberChoice);
    }
}
