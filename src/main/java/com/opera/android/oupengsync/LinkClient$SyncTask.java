/*
 * Runnable posted by LinkClient's scheduler. With auto sync on, it first books the next poll after
 * pollInterval, then attempts a sync, which trySync may skip.
 */
package com.opera.android.oupengsync;

import com.opera.android.settings.SettingsManager;

class LinkClient$SyncTask
	implements Runnable
{

	final LinkClient client;

	LinkClient$SyncTask(LinkClient client)
	{
		this.client = client;
	}

	@Override
	public void run()
	{
		if(SettingsManager.getInstance().isAutoSyncEnabled())
			client.setNextSync(client.pollInterval);
		client.trySync();
	}
}
