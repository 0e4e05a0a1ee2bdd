/*
 * Reacts to the auto_sync setting. Turning it on books a sync after the default 5000 ms delay, and
 * turning it off removes the posted sync and clears its deadlines. Events for other keys are
 * ignored.
 */
package com.opera.android.oupengsync;

import com.opera.android.settings.SettingChangedEvent;
import com.opera.android.settings.SettingsManager;

class LinkClient$EventHandler
{

	final LinkClient client;

	LinkClient$EventHandler(LinkClient client)
	{
		this.client = client;
	}

	public void onSettingChanged(SettingChangedEvent event)
	{
		if(event.key.equals("auto_sync")) {
			boolean enabled = SettingsManager.getInstance().isAutoSyncEnabled();
			if(enabled) {
				this.client.setNextSync(LinkClient.defaultSyncDelay);
			} else {
				client.cancelScheduledSync();
			}
		}
	}
}
