/*
 * Warns that a page's SSL connection has errors and lists one line for each problem flagged in the
 * SslError. Continue, Cancel and Details map to WarningReceiver.onProceed, onCancel and
 * onShowDetails, and each button dismisses the dialog. The content view is built in createDialog,
 * but the title, view and buttons are attached in the dialog's onCreate. A back press and cancel()
 * both reach onCancel.
 */
package com.opera.android.browser.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.android.browser.DialogRequest;
import com.opera.android.custom_views.OperaDialog;
import com.drarino.browser.R;

public class SecurityWarningDialog implements DialogRequest {

	public interface WarningReceiver {
		void onProceed();

		void onCancel();

		void onShowDetails();
	}

	private final WarningReceiver receiver;
	private final SslError error;

	public SecurityWarningDialog(WarningReceiver receiver, SslError error) {
		this.receiver = receiver;
		this.error = error;
	}

	private void addErrorInfo(LayoutInflater inflater, LinearLayout parent, int msgId) {
		// Inflating against the parent gives the layout params, and the view is then added
		// explicitly.
		TextView view = (TextView) inflater.inflate(
				R.layout.security_warning_dialog_error_info, parent, false);
		view.setText(msgId);
		parent.addView(view);
	}

	private void setUpDialog(final OperaDialog dialog) {
		dialog.setTitle(R.string.security_warning_dialog_title);

		dialog.setPositiveButton(R.string.continue_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				proceed();
				dialog.dismiss();
			}
		});
		dialog.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				cancel();
				dialog.dismiss();
			}
		});
		dialog.setNeutralButton(R.string.security_warning_dialog_details_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				showDetails();
				// Details also closes the dialog; what is shown next is up to the receiver.
				dialog.dismiss();
			}
		});
	}

	private ViewGroup createView(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout llLayout = (LinearLayout) inflater.inflate(R.layout.security_warning_dialog,
				null);

		// With a null error, only the layout's own content is shown.
		if (error != null) {
			// Each flag is checked separately, so an error that is both expired and mismatched
			// gives two lines, with the mismatch line first.
			if (error.hasError(SslError.SSL_UNTRUSTED)) {
				addErrorInfo(inflater, llLayout, R.string.security_warning_dialog_untrusted);
			}
			if (error.hasError(SslError.SSL_IDMISMATCH)) {
				addErrorInfo(inflater, llLayout, R.string.security_warning_dialog_mismatch);
			}
			if (error.hasError(SslError.SSL_EXPIRED)) {
				addErrorInfo(inflater, llLayout, R.string.security_warning_dialog_expired);
			}
			if (error.hasError(SslError.SSL_NOTYETVALID)) {
				addErrorInfo(inflater, llLayout, R.string.security_warning_dialog_not_yet_valid);
			}
			if (error.hasError(SslError.SSL_DATE_INVALID)) {
				addErrorInfo(inflater, llLayout, R.string.security_warning_dialog_date_invalid);
			}
			if (error.hasError(SslError.SSL_INVALID)) {
				addErrorInfo(inflater, llLayout, R.string.security_warning_dialog_invalid);
			}
			// If none of the checked flags is set, an unknown-error line is added; when assertions
			// are enabled, the assert throws before that.
			if (llLayout.getChildCount() == 0) {
				assert false;
				addErrorInfo(inflater, llLayout, R.string.security_warning_dialog_unknown);
			}
		}

		return llLayout;
	}

	final void showDetails() {
		receiver.onShowDetails();
	}

	final void proceed() {
		receiver.onProceed();
	}

	@Override
	public Dialog createDialog(final Context context) {
		final ViewGroup group = createView(context);
		// Attaching the view and buttons in onCreate means setUpDialog runs when the dialog is
		// first shown.
		final OperaDialog result = new OperaDialog(context) {
			@Override
			public void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setCustomView(group);
				setUpDialog(this);

			}
		};
		result.setCanceledOnTouchOutside(false);
		// Routes a back press through cancel(); dismiss() from the buttons does not fire this
		// listener.
		result.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				SecurityWarningDialog.this.cancel();
			}
		});
		return result;
	}

	@Override
	public void cancel() {
		receiver.onCancel();
	}
}
