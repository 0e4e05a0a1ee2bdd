/*
 * Forwards each data-usage change to the Bream VM as event code 3, passing the normal and
 * compressed counts.
 */
package com.opera.android.marketing;

import com.opera.android.bream.Bream;

class GiftClient$DataUsageChangeListener implements
		DataUsageManager.DataUsageChangeListener {
	@Override
	public void onUsageChanged(long normalCount, long compressedCount) {
		Bream.instance.vmInvokes.onEvent(3, normalCount,
				compressedCount, null);
	}
}
