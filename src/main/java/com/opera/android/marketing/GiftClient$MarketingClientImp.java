/*
 * Answers the Bream VM's queries for GiftClient settings and passes ping results back to
 * GiftClient. String and int keys are answered from constants, the device id, or GiftClient's ping
 * thresholds and credit; unknown keys give null or -1. Ping responses, resets and errors go to the
 * matching GiftClient methods, and the error text is dropped.
 */
package com.opera.android.marketing;

import android.content.Context;

import com.opera.android.bream.VMInvokes;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.SystemUtil;

class GiftClient$MarketingClientImp extends VMInvokes.MarketingClient {

	final GiftClient giftClient;

	GiftClient$MarketingClientImp(GiftClient client) {
		giftClient = client;
	}

	@Override
	public String getStringValue(String key) {
		if (key.equals("ping_server")) {
			return "http://gift.example/api/notify";
		} else if (key.equals("drarino_id")) {
			Context context = SystemUtil.getMainActivity();
			return DeviceInfoUtils.getDeviceId(context);
		}
		return null;
	}

	@Override
	public int getIntValue(String key) {
		if (key.equals("bytes_per_ping")) {
			return giftClient.bytesPerPing;
		}
		if (key.equals("pages_per_ping")) {
			return giftClient.pagesPerPing;
		}
		if (key.equals("accu_credit")) {
			return giftClient.credit;
		}
		return -1;
	}

	@Override
	public boolean onPingResponse(String data) {
		return giftClient.handleResponse(data);
	}

	@Override
	public void onPingReset() {
		giftClient.resetPing();
	}

	@Override
	public void onPingError(int error, String text) {
		giftClient.onPingError(error);
	}

}
