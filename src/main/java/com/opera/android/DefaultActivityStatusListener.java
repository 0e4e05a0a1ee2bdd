/*
 * ActivityStatusListener whose pause and resume callbacks do nothing, for subclasses to override
 * selectively.
 */
package com.opera.android;

import android.app.Activity;

public class DefaultActivityStatusListener implements ActivityStatusListener {

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}
}
