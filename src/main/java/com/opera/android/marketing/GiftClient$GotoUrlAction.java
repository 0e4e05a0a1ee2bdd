/*
 * Dialog button action that posts a UI-link navigation to its fixed URL; GiftClient creates one
 * for each button with a non-empty url.
 */
package com.opera.android.marketing;

import com.opera.android.EventDispatcher;
import com.opera.android.browser.Browser;
import com.opera.android.browser.BrowserGotoOperation;

class GiftClient$GotoUrlAction implements MarketingDialog.Action {
	final String url;

	GiftClient$GotoUrlAction(String url) {
		this.url = url;
	}

	@Override
	public void execute() {
		EventDispatcher.post(new BrowserGotoOperation(url,
				Browser.UrlOrigin.UiLink));
	}
}
