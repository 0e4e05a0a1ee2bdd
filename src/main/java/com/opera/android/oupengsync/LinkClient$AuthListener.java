/*
 * Forwards AuthClient events to LinkClient. A logout cancels any running sync and tells listeners
 * of a reset, and a login state change updates the client's logged-in flag.
 */
package com.opera.android.oupengsync;

import com.opera.android.usercenter.AuthClient;

class LinkClient$AuthListener
	implements AuthClient.Listener
{

	final LinkClient client;

	LinkClient$AuthListener(LinkClient client)
	{
		this.client = client;
	}

	@Override
	public void onLogout()
	{
		client.finishSync(true);
	}

	@Override
	public void onLoginStateChanged(boolean paramBoolean)
	{
		this.client.setLoggedIn(paramBoolean);
	}
}
