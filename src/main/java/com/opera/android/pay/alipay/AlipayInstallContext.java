/*
 * Supplies the install details that AlipayProtocolHandler passes to ProtocolApkInstaller through
 * InstallContext: the package name, a device type, three dialog strings read from resources, and
 * an update check. getUpdateUrl passes the installed version name to buildUpdateRequest, which
 * wraps it with platform fields, and postRequest sends the result through NetworkManager to a
 * fixed endpoint and parses the reply as JSON. Network and parse failures are caught and turned
 * into null return values, so none of them reaches the caller as an exception.
 */
package com.opera.android.pay.alipay;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.opera.android.pay.protocolhandler.InstallContext;
import com.opera.android.pay.protocolhandler.NetworkManager;
import com.opera.android.utilities.DrarinoUtils;
import com.opera.android.utilities.SystemUtil;
import com.drarino.browser.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AlipayInstallContext implements InstallContext{
	
	/**
	 * Builds {"action":"update","data":{platform, version, partner}} and returns the parsed reply,
	 * or null if building, posting or parsing fails. The "type":"pad" entry is added only on
	 * tablets; on a phone the key is left out.
	 */
	private JSONObject buildUpdateRequest(String version) {
		JSONObject data = null;
		try {
			JSONObject updateRequest = new JSONObject();
			updateRequest.put("action", "update");
			JSONObject driverParams = new JSONObject();
			driverParams.put("platform", "android");
			driverParams.put("version", version);
			driverParams.put("partner", "");
			if (DrarinoUtils.isTablet()) {
				driverParams.put("type", "pad");
			}
			updateRequest.put("data", driverParams);
			data = postRequest(updateRequest.toString());
		} catch (JSONException e) {
		}
		return data;
	}

	/**
	 * Any exception, such as a failed post or a reply that is not a JSON object, is caught and
	 * leaves the result null.
	 */
	private  JSONObject postRequest(String requestData) {
		NetworkManager networkManager = new NetworkManager();
		JSONObject receiveData = null;
		try {
			String responseString = networkManager.post(requestData, "https://msp.alipay.com/x.htm");
			receiveData= new JSONObject(responseString);
		} catch (Exception e) {
		}
		return receiveData;
	}

	@Override
	public String getPackageName(){
		return "com.alipay.android.app";
	}
	
	@Override
	public String getUpdateUrl(PackageInfo activePackage) {
		// With no installed package, a new PackageInfo with an empty version name is used, so the
		// update request is still built and sent.
		if (activePackage == null) {
			activePackage = new PackageInfo();
			activePackage.versionName = "";
		}
		JSONObject response = null;
		String updateUrl = null;
		try {
			// A null response throws here and, like a missing key, falls to the catch, so null
			// means either no update or no usable answer. The check is case-insensitive, so "TRUE"
			// also counts.
			response = buildUpdateRequest(activePackage.versionName);
			if (response.getString("needUpdate").equalsIgnoreCase("true")) {
				updateUrl = response.getString("updateUrl");
			} 
		} catch (Exception e) {
		}
		return updateUrl;
	}
	
	@Override
	public int getDeviceType(){
		//browser define like this,  1:pad  9:phone
		return DrarinoUtils.isTablet()?1:9;
	}
	
	@Override
	public String getInstallConfirmTitle(){
		Context ctx = SystemUtil.getActivity();
		return ctx.getResources().getString(R.string.alipay_install_confirm_title);
	}
	
	@Override
	public String getInstallConfirmContent(){
		Context ctx = SystemUtil.getActivity();
		return ctx.getResources().getString(R.string.alipay_install_confirm_content);
	}
	
	@Override
	public String getDownloadingTip(){
		Context ctx = SystemUtil.getActivity();
		return ctx.getResources().getString(R.string.alipay_downloading_tip);
	}

}
