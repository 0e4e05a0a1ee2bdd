/*
 * Starts this SDK's push client and passes each received payload string, with the context, to
 * IoUtils.handlePushMessage. On its first call, onStart builds one PushManager held in a static
 * field and gives it a context, a PushClient and a listener bound to that manager. The started
 * flag then makes later onStart calls skip starting the client again.
 */
package com.opera.android.cnm;

import android.content.Context;

import unnamed.IoUtils;
import unnamed.PushClient;
import unnamed.PushManager;
import unnamed.PushManagerListener;
import unnamed.PushSdkBaseReceiver;

public class PushSdkReceiver extends PushSdkBaseReceiver {

    @Override
    protected final void onStart(Context context) {
        // Create the shared push manager on first use, then start its client once.
        if (PushManager.instance == null) {
            PushManager created = new PushManager();
            PushManager.instance = created;
            created.context = context;
            // The client is built from the manager's context, so that context must be assigned
            // first.
            created.client = new PushClient(created.context);
            created.client.setListener(new PushManagerListener(created));
        }
        PushManager manager = PushManager.instance;
        if (!manager.started) {
            manager.started = true;
            manager.client.start();
        }
    }

    @Override
    protected final void onReceivePayload(Context context, String message) {
        IoUtils.handlePushMessage(context, message);
    }

}
