/*
 * Forwards the content string of each incoming MiPush message, with the context, to
 * IoUtils.handlePushMessage for handling.
 */
package com.opera.android.cnm;

import android.content.Context;

import com.xiaomi.mipush.sdk.MiPushMessage;

import unnamed.IoUtils;
import unnamed.MiPushBaseReceiver;

public class MiPushReceiver extends MiPushBaseReceiver {
	
	@Override
	public final void onReceiveMessage(Context context, MiPushMessage message) {
		IoUtils.handlePushMessage(context, message.getContent());
	}

}
