/*
 * Base contract for a statistic ping: subclasses decide when to send, build the payload string,
 * name the target URL and react to the send result.
 */
package com.opera.android.statistic;

import org.json.JSONException;

public abstract class Ping {

	protected String payload;

	public synchronized String getPayload() {
		return this.payload;
	}

	public abstract void buildPayload() throws JSONException;

	public abstract boolean shouldSend();

	public abstract void onFailure();

	public abstract void onSuccess();

	public abstract String getUrl();

}
