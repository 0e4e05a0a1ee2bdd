/*
 * Immutable event pairing a context with an intent; only this package can construct it.
 */
package com.opera.android;

import android.content.Context;
import android.content.Intent;

public class DateTimeChangedEvent {
	public final Context context;
	public final Intent intent;

	DateTimeChangedEvent(Context context, Intent intent) {
		this.context = context;
		this.intent = intent;
	}
}
