/*
 * Keeps a process-wide set of broadcast receivers that can be registered with the app context
 * together and can also be fed intents by hand. A Receiver registers itself at most once through
 * ensureRegistered, and dispatchIntent passes an intent only to registered receivers whose filter
 * matches it.
 */
package com.opera.android.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashSet;
import java.util.Set;

public class ReceiverManager {

    private static ReceiverManager sInstance = new ReceiverManager();

    public static ReceiverManager getInstance() {
        return sInstance;
    }

    /**
     * A HashSet, so registering an equal receiver again adds nothing.
     */
    private final Set<Receiver> receivers = new HashSet<Receiver>();

    // Set once any Receiver gets a broadcast directly; dispatchIntent() does nothing afterwards.
    private boolean shutdown;

    public void registerAll() {
        for (Receiver receiver : receivers)
            receiver.ensureRegistered();
    }

    public void register(Receiver receiver) {
        receivers.add(receiver);
    }

    private void markShutdown() {
        shutdown = true;
    }

    private boolean isShutdown() {
        return shutdown;
    }

    public void dispatchIntent(Context context, Intent intent) {
        if (isShutdown())
            return;

        for (Receiver receiver : receivers) {
            if (receiver.isRegistered() && receiver.matchesIntent(context, intent)) {
                receiver.onReceive(context, intent);
            }
        }
    }

    public static abstract class Receiver extends BroadcastReceiver {

        private boolean registered;

        /**
         * The flag is set only after doRegister returns, so a throw there leaves the receiver
         * unregistered and retried on the next call.
         */
        public void ensureRegistered() {
            if (!registered) {
                doRegister();
                registered = true;
            }
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            ReceiverManager.getInstance().markShutdown();
            handleIntent(context, intent);
        }

        protected boolean matchesIntent(Context context, Intent intent) {
            // A fresh filter is built from createIntentFilter on each check; IntentFilter.match
            // returns a negative code when nothing matches and a positive one otherwise. The last
            // argument is only a log tag.
            int match = createIntentFilter().match(intent.getAction(), intent.getType(), intent.getScheme(),
                    intent.getData(), intent.getCategories(), "ReceiverManager");
            return match > 0;
        }

        protected abstract IntentFilter createIntentFilter();

        protected abstract void handleIntent(Context context, Intent intent);

        protected void doRegister() {
            SystemUtil.getAppContext().registerReceiver(this, createIntentFilter());
        }

        protected final boolean isRegistered() {
            return registered;
        }
    }
}
