/*
 * Forwards every received broadcast to DeviceInfo.onNetworkChanged with the receiving context, and
 * ignores the intent.
 */
package com.opera.android.pushednotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.DeviceInfo;

public class NetworkChangedReceiver extends BroadcastReceiver {
	static private boolean registered = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		DeviceInfo.onNetworkChanged(context);
	}
}
