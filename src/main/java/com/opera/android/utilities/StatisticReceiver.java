/*
 * Forwards each broadcast it receives, unchanged, to the shared ReceiverManager, which handles the
 * dispatch.
 */
package com.opera.android.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StatisticReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        ReceiverManager.getInstance().dispatchIntent(context, intent);
    }
}
