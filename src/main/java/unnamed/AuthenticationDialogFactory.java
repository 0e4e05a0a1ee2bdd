/*
 * Builds a login dialog for a host and realm, collects a username and password, and reports the
 * outcome through AuthListener. createDialog inflates the layout and hands it to configureDialog.
 * That method fills the host and realm labels, wires the login and cancel buttons, and prefills
 * the fields from PasswordStorage when a non-empty entry exists for the host. Login forwards the
 * typed credentials to onAuthenticate and, if the save box is checked, stores them under the host.
 * Back-press cancel and the cancel button both reach onCancelled through onDismiss.
 */
package unnamed;

import com.opera.android.PasswordStorage;
import com.opera.android.custom_views.OperaDialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.tencent.mtt.R;

public class AuthenticationDialogFactory implements DialogFactory {
    private final String host;
    private final String realm;
    private final String username;
    private final AuthListener listener;
    private final Dialog dialog = null;
    /**
     * When true, the save box is unchecked and hidden, so the user cannot check it and login then
     * never stores credentials in PasswordStorage.
     */
    private boolean savePassword;

    public AuthenticationDialogFactory(String host, String realm, String username, AuthListener authListener, boolean savePassword) {
        this.host = host;
        this.realm = realm;
        this.username = username;
        this.listener = authListener;
        this.savePassword = savePassword;
    }

    @Override
    public void onDismiss() {
        // Shared by the back-press cancel listener and the cancel button, so both ways of
        // declining report onCancelled.
        this.listener.onCancelled();
    }

    @Override
    public Dialog createDialog(Context context) {
        // Inflated with no parent; configureDialog attaches it as the dialog's custom view, and
        // the button handlers look up the fields through this same view.
        ViewGroup viewGroup = (ViewGroup) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.authentication_dialog, null);
        OperaDialog contentView = new OperaDialog(context);
        configureDialog(contentView, viewGroup);
        return contentView;
    }

    private static void setViewText(ViewGroup dialogView, int viewId, String text) {
        ((TextView) dialogView.findViewById(viewId)).setText(text);
    }

    private void configureDialog(OperaDialog dialog, ViewGroup dialogView) {
        setViewText(dialogView, R.id.authentication_host, this.host);
        setViewText(dialogView, R.id.authentication_realm, this.realm);
        dialog.setCustomView(dialogView);
        dialog.setTitle(R.string.authentication_dialog_title);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInstance) {
                AuthenticationDialogFactory.this.onDismiss();
            }
        });
        // Only back press or a button closes the dialog; a touch outside it does nothing, so every
        // close goes through a path that notifies the listener.
        dialog.setCanceledOnTouchOutside(false);
        // When savePassword is true the save box is cleared and hidden here. The
        // stored-credentials branch below then leaves it unchecked.
        if (this.savePassword) {
            CheckBox saveCheckBox = (CheckBox) dialogView.findViewById(R.id.authentication_save_password);
            saveCheckBox.setChecked(false);
            saveCheckBox.setVisibility(View.GONE);
        }

        dialog.setPositiveButton(R.string.login_button, (dialogInstance, i) -> {
            String enteredUsername = ((EditText) dialogView.findViewById(R.id.authentication_username)).getText().toString();
            String enteredPassword = ((EditText) dialogView.findViewById(R.id.authentication_password)).getText().toString();
            // The listener receives the credentials before any save and whatever the checkbox
            // state; the saved values are exactly the strings passed to onAuthenticate.
            this.listener.onAuthenticate(enteredUsername, enteredPassword);
            if (((CheckBox) dialogView.findViewById(R.id.authentication_save_password)).isChecked()) {
                PasswordStorage.save(this.host, enteredUsername, enteredPassword);
            }

            dialogInstance.dismiss();
        });
        dialog.setNegativeButton(R.string.cancel_button, (dialogInstance, i)  -> {
            onDismiss();
            dialogInstance.dismiss();
        });
        // When a non-empty entry is stored for the host, both fields are prefilled and the box
        // starts checked if savePassword is false. Otherwise only the username passed to the
        // constructor is filled in, and only when it is not null.
        PasswordStorage.Entry credentials = PasswordStorage.getEntry(this.host);
        if (credentials != null && !credentials.isEmpty()) {
            ((EditText) dialogView.findViewById(R.id.authentication_username)).setText(credentials.username);
            ((EditText) dialogView.findViewById(R.id.authentication_password)).setText(credentials.password);
            ((CheckBox) dialogView.findViewById(R.id.authentication_save_password)).setChecked(!this.savePassword);
        } else {
            String username = this.username;
            if (username != null) {
                ((EditText) dialogView.findViewById(R.id.authentication_username)).setText(username);
            }
        }

        dialog.disableImeAutoShow();
    }

    public interface AuthListener {
        void onCancelled();

        void onAuthenticate(String username, String password);
    }
}
