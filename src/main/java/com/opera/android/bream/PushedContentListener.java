/*
 * run marks this listener as the pending one and registers it with the VM. When onFinished arrives
 * with icons, the settings flag is set whichever listener it was, but only the most recently run
 * listener posts a FinishedEvent, and only once.
 */
package com.opera.android.bream;

import com.opera.android.EventDispatcher;
import com.opera.android.settings.SettingsManager;

public class PushedContentListener extends VMInvokes.PushedContentListener implements Runnable {

    @Override
    public void onFinished(boolean hasIcons) {
        if (hasIcons) {
            SettingsManager.getInstance().setHasPushedIcons(true);
        }
        // A listener superseded by a later run, or one that has already finished, posts nothing.
        if (this == pendingListener) {
            pendingListener = null;
            EventDispatcher.post(new FinishedEvent(hasIcons));
        }
    }

    private static PushedContentListener pendingListener;

    @Override
    public void run() {
        // Register to receive the call.
        pendingListener = this;
        Bream.instance.vmEntry.a(this);
    }

    public static class FinishedEvent {
        public final boolean icons;

        public FinishedEvent(boolean icons) {
            this.icons = icons;
        }
    }
}
