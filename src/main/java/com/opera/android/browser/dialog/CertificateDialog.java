/*
 * Displays who an SslCertificate was issued to and by, and its validity period. createDialog
 * builds the content view at once, while the title, content view and OK button are attached in the
 * dialog's onCreate. OK, a back press and cancel() all call Receiver.onCancel2, so this dialog has
 * no separate accept outcome.
 */
package com.opera.android.browser.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.http.SslCertificate;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.opera.android.browser.DialogRequest;
import com.opera.android.custom_views.OperaDialog;
import com.drarino.browser.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CertificateDialog implements DialogRequest {

	public interface Receiver {
		void onCancel2();
	}

	private final Receiver receiver;
	private final SslCertificate certificate;

	public CertificateDialog(Receiver receiver, SslCertificate certificate) {
		this.receiver = receiver;
		this.certificate = certificate;
	}

	private void setUpDialog(final OperaDialog dialog) {
		dialog.setTitle(R.string.show_certificate_dialog_title);
		dialog.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// OK reports through the same receiver method as cancelling.
				notifyReceiver();
				dialog.dismiss();
			}
		});
	}

	private ViewGroup createView(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.show_certificate_dialog, null);
		Resources res = context.getResources();
		// When a name is null, the field keeps whatever text the layout gives it.
		SslCertificate.DName issuedTo = certificate.getIssuedTo();
		if (issuedTo != null) {
			((TextView) viewGroup.findViewById(R.id.show_certificate_dialog_issued_to)).setText(res
					.getString(R.string.certificate_dialog_organization_template, issuedTo.getCName(),
							issuedTo.getOName(), issuedTo.getUName()));
		}
		SslCertificate.DName issuedBy = certificate.getIssuedBy();
		if (issuedBy != null) {
			((TextView) viewGroup.findViewById(R.id.show_certificate_dialog_issued_by)).setText(res
					.getString(R.string.certificate_dialog_organization_template, issuedBy.getCName(),
							issuedBy.getOName(), issuedBy.getUName()));
		}

		Date expiredDate = certificate.getValidNotAfterDate();
		Date issueDate = certificate.getValidNotBeforeDate();
		TextView textView = (TextView) viewGroup.findViewById(R.id.show_certificate_dialog_validity);
		// Uses the default locale and time zone and gives a four-digit year, then a two-digit
		// month and day, separated by hyphens.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// The start of validity comes first in the template and the expiry date second.
		textView.setText(res.getString(R.string.certificate_dialog_validity_template,
				sdf.format(issueDate), sdf.format(expiredDate)));

		return viewGroup;
	}

	final void notifyReceiver() {
		receiver.onCancel2();
	}

	@Override
	public Dialog createDialog(final Context context) {
		final ViewGroup group = createView(context);
		// Building the view here and attaching it in onCreate means setUpDialog runs on the
		// dialog's first show rather than at construction.
		OperaDialog dialog = new OperaDialog(context) {
			@Override
			public void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setCustomView(group);
				setUpDialog(this);

			}
		};
		// A back press cancels the dialog, and the receiver is told through the OnCancelListener.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				notifyReceiver();
			}
		});
		// Only OK or a back press can close it.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	@Override
	public void cancel() {
		receiver.onCancel2();
	}
}
