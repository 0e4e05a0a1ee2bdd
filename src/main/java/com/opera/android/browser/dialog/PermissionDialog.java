/*
 * Asks the user whether to allow a site a permission and can remember the answer. The title and
 * message come from resource ids, and the message is formatted with the origin. Allow and Deny
 * share one click handler. It notifies the Listener first and then, if the remember box is ticked,
 * adds the origin to the SettingsManager string set under the allow or deny key. A back press and
 * cancel() call onCancel and store nothing.
 */
package com.opera.android.browser.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.opera.android.browser.DialogRequest;
import com.opera.android.custom_views.OperaDialog;
import com.opera.android.settings.SettingsManager;
import com.drarino.browser.R;

import java.util.Set;

public class PermissionDialog implements DialogRequest {

	public interface Listener {

		void onAllow();

		void onDeny();

		void onCancel();

	}

	public enum PermissionType {
		FullscreenPermission,
		GeolocationPermission,
		UserMediaPermission,
		QuotaPermission
	}

	private final int titleResId;
	private final int messageResId;
	private final String origin;
	private final String allowSettingKey;
	private final String denySettingKey;
	private final Listener listener;
	/**
	 * Mirrors the remember checkbox; createView seeds it and the change listener keeps it current.
	 */
	boolean rememberChoice;

	public PermissionDialog(int titleResId, int messageResId, String origin,
			String allowSettingKey, String denySettingKey, Listener listener) {
		this.titleResId = titleResId;
		this.messageResId = messageResId;
		this.origin = origin;
		this.allowSettingKey = allowSettingKey;
		this.denySettingKey = denySettingKey;
		this.listener = listener;
	}

	private void rememberPermission(boolean allow) {
		if (rememberChoice) {
			String list;
			if (allow) {
				// The answer picks which settings key's set gets the origin.
				list = allowSettingKey;
			} else {
				list = denySettingKey;
			}
			// The set is read, extended and written back under the same key.
			Set<String> set = SettingsManager.getInstance()
					.getStringSet(list);

			assert !set.contains(origin);
			// Because this is a Set, adding an origin that is already there leaves a single copy.
			set.add(origin);

			SettingsManager.getInstance().putStringSet(list, set);
		}
	}

	private ViewGroup createView(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.permission_dialog, null);
		final CheckBox checkBox = (CheckBox) viewGroup.findViewById(R.id.permission_dialog_remember_choice);

		// Seeded from the layout's initial check state, so a box that is ticked by default is
		// remembered without a click.
		rememberChoice = checkBox.isChecked();
		checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(
					CompoundButton buttonView, boolean isChecked) {
				rememberChoice = checkBox.isChecked();
			}
		});
		return viewGroup;
	}

	private void notifyListener(boolean allow) {
		if (allow) listener.onAllow();
		else listener.onDeny();
	}

	@Override
	public Dialog createDialog(final Context context) {
		OperaDialog dialog = new OperaDialog(context);

		dialog.setTitle(context.getResources().getString(titleResId));
		// The origin is passed as the format argument of the message string.
		dialog.setMessage(context.getResources().getString(messageResId, origin));
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				listener.onCancel();
			}
		});

		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// Any button other than positive counts as a denial; the listener is told before
				// the choice is stored.
				notifyListener(i == DialogInterface.BUTTON_POSITIVE);
				rememberPermission(i == DialogInterface.BUTTON_POSITIVE);
				dialogInterface.dismiss();
			}
		};
		dialog.setPositiveButton(R.string.allow_button, onClickListener);
		dialog.setNegativeButton(R.string.deny_button, onClickListener);

		// Building the view here also sets rememberChoice before either button can be pressed.
		dialog.setCustomView(createView(context));

		return dialog;
	}

	@Override
	public void cancel() {
		listener.onCancel();
	}
}
