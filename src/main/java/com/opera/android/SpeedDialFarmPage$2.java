/*
 * Main-thread job posted by onFavoriteAdded that tells the loaded page a speed dial was added,
 * using the prepared URL argument.
 */
package com.opera.android;

import org.json.JSONObject;

class SpeedDialFarmPage$2 implements Runnable {
	final SpeedDialFarmPage page;
	final JSONObject object;

	SpeedDialFarmPage$2(SpeedDialFarmPage page, JSONObject object) {
    	this.page = page;
		this.object = object;
	}

	@Override
	public void run() {
		page.runJs(SpeedDialFarmPage$JS_FUNCTION.SPEEDDIAL_ADDED, object);
	}
}
