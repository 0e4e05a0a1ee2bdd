/*
 * Handles alipay-scheme URLs for ExternalProtocolManager and runs one payment at a time. handle
 * stores the URL and its target as the pending request. It then either schedules an install
 * through ProtocolApkInstaller or passes the URL straight to MobileSecurePayHelper.
 * onInstallFinished later starts or fails the payment, and the helper then calls returnResult or
 * onPayFailed. Both hand the outcome to ExternalProtocolManager and clear the pending fields,
 * which lets the next request be accepted.
 */
package com.opera.android.pay.alipay;

import android.content.Context;
import android.os.Build;

import com.opera.android.pay.protocolhandler.AbstractProtocolHandler;
import com.opera.android.pay.protocolhandler.ExternalProtocolManager;
import com.opera.android.pay.protocolhandler.ProtocolApkInstaller;
import com.opera.android.statistic.EventLogger;
import com.opera.android.statistic.EventLogger.Name;
import com.opera.android.statistic.EventLogger.Scope;
import com.opera.android.utilities.DrarinoUtils;
import com.opera.android.utilities.SystemUtil;

public class AlipayProtocolHandler extends AbstractProtocolHandler implements ProtocolApkInstaller.ApkInstallListner {
	
	/**
	 * Created on first call without locking; MobileSecurePayHelper reaches the handler through
	 * getInstance to report results.
	 */
	private static AlipayProtocolHandler instance = null;
	
	public static AlipayProtocolHandler getInstance(){
		if(instance == null){
			instance = new AlipayProtocolHandler();
		}
		return instance;
	}
	
	private Object pendingTarget = null;
	private String pendingUrl = null;
	
	@Override
	protected boolean handle(String url, Object target) {
		boolean ret = false;
		// Accepts on SDK 9 or later, or on any phone, and only when nothing is pending; a refusal
		// returns false, which the manager records as a known but unhandled scheme.
		if((Build.VERSION.SDK_INT >= 9 || !DrarinoUtils.isTablet() ) && !hasPending()){
			pendingTarget = target;
			pendingUrl = url;
			
			ProtocolApkInstaller installer = new ProtocolApkInstaller(new AlipayInstallContext(), this);
			if(installer.needsUpdate()){
				installer.scheduleInstall();
			} else {
				// sendPayRequest queues the URL for the helper's main-thread handler, which then
				// runs executePay; nothing happens if the app package is missing.
				new MobileSecurePayHelper().sendPayRequest(pendingUrl);
			}
			// true means the request was accepted, not that it was paid; the outcome arrives later
			// through returnResult or onPayFailed.
			ret = true;
		}
		return ret;
	}
	
	@Override
	public String getScheme(){
		return "alipay";
	}

	@Override
	public String getDescription(){
		Context ctx = SystemUtil.getActivity();
		// ExternalProtocolManager joins every handler's description into the user-agent suffix;
		// the second token is added only when the app package is installed.
		boolean isAlipayInstalled = DrarinoUtils.isPackageInstalled(ctx, "com.alipay.android.app");
		if(isAlipayInstalled){
			return "(securitypay,securityinstalled)";
		} else {
			return "(securitypay)";
		}
	}
	
	public boolean hasPending(){
		// Only the target is checked, so a request made with a null target does not count as
		// pending.
		return this.pendingTarget != null;
	}
	
	/**
	 * Logs the failure and asks the manager to cancel the target, which stops a WebView or
	 * finishes the payment with a null response, then clears both fields.
	 */
	void onPayFailed(){
		assert hasPending();
		EventLogger.logEventFlagged(Scope.UI, true, Name.ALIPAY_FAIL.getValue());
		ExternalProtocolManager.getInstance().cancelPending(pendingTarget);
		pendingUrl = null;
		pendingTarget = null;
	}
	
	/**
	 * The manager opens the callback URL in the WebView or finishes the payment with it, and only
	 * while the target is still pending there.
	 */
	void returnResult(String callback){
		assert hasPending();
		ExternalProtocolManager.getInstance().completePending(callback, pendingTarget);
		pendingTarget = null;
		pendingUrl = null;
	}
	
	private void startPay(){
		assert hasPending();
		MobileSecurePayHelper payHelper = new MobileSecurePayHelper();
		payHelper.executePay(pendingUrl);
	}

	@Override
	public void onInstallFinished(boolean success) {
		if( success ){
			startPay();
		} else {
			onPayFailed();
		}
	}
}
