/*
 * Shows a login prompt for HTTP authentication and hands the typed credentials back. createDialog
 * inflates the layout and passes it to setUpDialog, which fills in the host and realm, wires the
 * buttons and prefills the fields. Credentials stored for the host take precedence over the
 * default username. The login button sends both fields to Callback.submit and, if the save box is
 * ticked, stores them with PasswordStorage under the host. The Cancel button, a back press and
 * cancel() all end in Callback.onCancel.
 */
package com.opera.android.browser.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.opera.android.PasswordStorage;
import com.opera.android.browser.DialogRequest;
import com.opera.android.custom_views.OperaDialog;
import com.drarino.browser.R;

public class AuthenticationDialog implements DialogRequest {

	public interface Callback {

		void submit(String user, String password);

		void onCancel();

	}

	private final Dialog dialog = null;
	private final String defaultUsername;
	private final String host;
	private final String realm;
	final Callback callback;
	private boolean savePassword;

	public AuthenticationDialog(String host, String realm, String defaultUsername,
			Callback callback, boolean savePassword) {
		this.host = host;
		this.realm = realm;
		this.defaultUsername = defaultUsername;
		this.callback = callback;
		this.savePassword = savePassword;
	}

	private static void setViewText(ViewGroup view, int viewId, String text) {
		((TextView) view.findViewById(viewId)).setText(text);
	}

	private void setUpDialog(OperaDialog dialog, final ViewGroup viewGroup) {

		setViewText(viewGroup, R.id.authentication_host, host);
		setViewText(viewGroup, R.id.authentication_realm, realm);

		dialog.setCustomView(viewGroup);
		dialog.setTitle(R.string.authentication_dialog_title);

		// A back press goes through cancel(), so the callback hears about it the same way as a
		// Cancel press.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				cancel();
			}
		});
		// Only a button or a back press can close the dialog.
		dialog.setCanceledOnTouchOutside(false);

		// When savePassword is set, the checkbox is hidden and unchecked. The stored-entry branch
		// below leaves it unchecked then.
		if (savePassword) {
			CheckBox checkbox = (CheckBox) viewGroup.findViewById(R.id.authentication_save_password);
			checkbox.setChecked(false);
			checkbox.setVisibility(View.GONE);
		}

		dialog.setPositiveButton(R.string.login_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				EditText editText = (EditText) viewGroup.findViewById(R.id.authentication_username);
				String username = editText.getText().toString();
				editText = (EditText) viewGroup.findViewById(R.id.authentication_password);
				String password = editText.getText().toString();
				// The callback gets the text exactly as typed, empty strings included, before
				// anything is saved.
				callback.submit(username, password);
				CheckBox checkbox = (CheckBox) viewGroup.findViewById(R.id.authentication_save_password);
				// When savePassword is true the box is never ticked, so this dialog never stores
				// anything in that case.
				if (checkbox.isChecked()) PasswordStorage.save(host, username, password);
				dialog.dismiss();
			}
		});

		dialog.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				cancel();
				// dismiss() does not fire the OnCancelListener, so onCancel runs only once per
				// Cancel press.
				dialog.dismiss();
			}

		});
		// An entry counts only when it is non-null and not empty; otherwise the default username,
		// if any, is used alone.
		final PasswordStorage.Entry e = PasswordStorage.getEntry(host);

		if (e != null && !e.isEmpty()) {
			((EditText) viewGroup.findViewById(R.id.authentication_username)).setText(e.username);
			((EditText) viewGroup.findViewById(R.id.authentication_password)).setText(e.password);
			((CheckBox) viewGroup.findViewById(R.id.authentication_save_password)).setChecked(!savePassword);
		} else if (defaultUsername != null) {
			((EditText) viewGroup.findViewById(R.id.authentication_username)).setText(defaultUsername);
		}
	}

	@Override
	public Dialog createDialog(final Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent because setUpDialog installs it as the dialog's custom view.
		ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.authentication_dialog, null);
		OperaDialog dialog = new OperaDialog(context);
		setUpDialog(dialog, viewGroup);
		return dialog;
	}

	@Override
	public void cancel() {
		callback.onCancel();
	}
}
