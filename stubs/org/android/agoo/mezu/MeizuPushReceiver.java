/*
 * Stand-in for the Umeng (agoo) Meizu push channel, which no registry serves: its broadcast
 * receiver. The push service is not rebuilt, so a broadcast carries nothing to act on.
 */
package org.android.agoo.mezu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MeizuPushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
