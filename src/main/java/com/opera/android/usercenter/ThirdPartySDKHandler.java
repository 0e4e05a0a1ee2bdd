/*
 * Contract for an SDK login: whether it can run, and receiving activity results.
 */
package com.opera.android.usercenter;

import android.content.Intent;

public interface ThirdPartySDKHandler {
	boolean isAvailable();
	void handleActivityResult(int requestCode, int resultCode, Intent data);
}
