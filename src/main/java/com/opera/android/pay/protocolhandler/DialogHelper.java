/*
 * Builds the dialogs used by the payment flow: a progress dialog set up from the arguments and an
 * alert with one OK button. Neither can be dismissed by touching outside it.
 */
package com.opera.android.pay.protocolhandler;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.opera.android.custom_views.OperaDialog;
import com.opera.android.utilities.SystemUtil;

public class DialogHelper {
	public static ProgressDialog createProgressDialog(Context context, CharSequence title,CharSequence message, boolean indeterminate, boolean cancelable){
		ProgressDialog progressDialog = new ProgressDialog(context);
		
		progressDialog.setTitle(title);
		progressDialog.setMessage(message);
		progressDialog.setIndeterminate(indeterminate);
		progressDialog.setCancelable(cancelable);
		progressDialog.setCanceledOnTouchOutside(false);
		return progressDialog;
	}
	
	public static void showAlertDialog(Activity callerActivity, String title, String hint, int id) {
		final OperaDialog alertDialog = new OperaDialog(callerActivity);
		alertDialog.setTitle(title);
		alertDialog.setMessage(hint);
		// The OK label is read from SystemUtil's activity, not callerActivity, and the button is
		// given no listener.
		alertDialog.setPositiveButton(SystemUtil.getActivity().getResources().getString(android.R.string.ok), null);
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
	}
}
