/*
 * Drives one payment on the main thread. It shows a progress dialog, passes the decoded order
 * string to MobileSecurePayer and turns the reply into an outcome for AlipayProtocolHandler. Work
 * reaches the UI through a Handler on the main looper, keyed by message codes. 10004 runs
 * executePay, 10005 shows the paying dialog, 10006 hides it, and 10001 hides it and checks a
 * result string. Each instance owns its own dialog, so only messages sent to the instance that
 * showed it can dismiss it.
 */
package com.opera.android.pay.alipay;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.opera.android.pay.protocolhandler.DialogHelper;
import com.opera.android.statistic.EventLogger;
import com.opera.android.statistic.EventLogger.Name;
import com.opera.android.statistic.EventLogger.Scope;
import com.opera.android.utilities.DrarinoUtils;
import com.opera.android.utilities.SystemUtil;
import com.drarino.browser.R;

import java.net.URLDecoder;

public class MobileSecurePayHelper {

	ProgressDialog progressDialog = null;

	/**
	 * Bound to the main looper, so dialogs are created and dismissed on the UI thread whichever
	 * thread sends the message; any exception in handling is dropped.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			try {

				String ret = "";
				switch (msg.what) {

				case 10001: {
					// msg.obj must be the result String; any other type throws ClassCastException,
					// which the outer catch swallows.
					ret = (String) msg.obj;

					dismissProgress();
					handleResult(ret);
					break;
				}
				case 10004: {
					ret = (String) msg.obj;

					executePay(ret);
					break;
				}
				case 10005: {
					// Dismissing first keeps at most one dialog in progressDialog; the new dialog
					// has no title and can be cancelled, but not by touching outside it.
					dismissProgress();

					progressDialog = DialogHelper.createProgressDialog(SystemUtil.getActivity(), null, SystemUtil.getActivity().getResources()
							.getString(R.string.alipay_paying), false, true);

					progressDialog.show();

					break;
				}
				case 10006:
					dismissProgress();
					break;
				}
				super.handleMessage(msg);
			} catch (Exception e) {
			}
		}
	};

	private boolean isAlipayInstalled(){
		return DrarinoUtils.isPackageInstalled(SystemUtil.getActivity(), "com.alipay.android.app");
	}

	final void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * On success the result is returned before any memo dialog is shown, so the pending request is
	 * cleared even if showing the dialog throws. An unparsable string counts as a failure.
	 */
	final void handleResult(String strRet) {
		ResultChecker checker = new ResultChecker(strRet);
		try {
			if( checker.isSuccess() ){
				AlipayProtocolHandler.getInstance().returnResult(checker.getCallbackUrl());
				String memo = checker.getMemo();
				if(memo.length() > 0){
					DialogHelper.showAlertDialog(SystemUtil.getActivity(), SystemUtil.getActivity().getResources().getString(R.string.alipay_hint), memo, 0);
				}
			} else {
				AlipayProtocolHandler.getInstance().onPayFailed();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Does nothing when the app package is missing; otherwise it defers executePay to the main
	 * thread as message 10004.
	 */
	public void sendPayRequest(String orderInfo) {
		if(isAlipayInstalled()){
			Message msg = Message.obtain(handler);
			msg.what = 10004;
			msg.obj = orderInfo;
			msg.sendToTarget();
		}
	}

	/**
	 * The 10005 message is queued, so when this runs on the main thread the dialog appears only
	 * after the method returns.
	 */
	public void executePay(String orderInfo) {
		Message msg = Message.obtain(handler);
		msg.what = 10005;
		msg.obj = null;
		msg.sendToTarget();

		EventLogger.logEventFlagged(Scope.UI, true, Name.ALIPAY_INVOKE.getValue());

		try {
			orderInfo = URLDecoder.decode(orderInfo, "UTF-8");
			orderInfo = orderInfo.replace("alipay://securitypay/?", "");
			orderInfo += "&pay_channel_id=\"10050\"";
			// The handler and code 10001 are passed to the payer; 10001 is the code whose message
			// the handler checks as a result string.
			boolean ret = new MobileSecurePayer().pay(orderInfo, handler, 10001, SystemUtil.getActivity());
			// If the payer refuses the request, the progress dialog is hidden and the payment fails.
			if (!ret) {
				handler.obtainMessage(10006).sendToTarget();
				AlipayProtocolHandler.getInstance().onPayFailed();
			}
		} catch (Exception ex) {
			// A decode failure or an exception from the payer ends the same way as a refusal: the
			// dialog is hidden and the payment fails.
			handler.obtainMessage(10006).sendToTarget();
			AlipayProtocolHandler.getInstance().onPayFailed();
		}
	}
}
