/*
 * Handles main-group events for GiftClient: navigations and title changes check whether a ping is
 * due, non-private navigations also report the URL, and showing the user center marks the note
 * seen, opens login and requests a ping.
 */
package com.opera.android.marketing;

import com.opera.android.EventDispatcher;
import com.opera.android.browser.TabNavigatedEvent;
import com.opera.android.browser.TabTitleChangedEvent;
import com.opera.android.statistic.RequestPingEvent;

class GiftClient$EventHandler {
	final GiftClient client;

	GiftClient$EventHandler(GiftClient self) {
		client = self;
	}

	public void onTabNavigated(TabNavigatedEvent event) {
		if (!event.tab.isPrivateBrowsing()) {
			client.reportUrl(event.tab.getUrl());
		}
		client.checkPingTimeout();
	}

	public void onTabTitleChanged(TabTitleChangedEvent event) {
		client.checkPingTimeout();
	}

	public void onShowUserCenter(ShowUserCenterEvent event) {
		client.onNoteSeen();
		client.showLogin();
		EventDispatcher.post(new RequestPingEvent());
	}

}
