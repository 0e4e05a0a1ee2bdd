/*
 * Turns messages into callbacks for subclasses: message 0 calls onActive and 1 calls onIdle, and
 * IdleMessageSender sends 1 when it runs. Callbacks run on the looper of the handler field, which
 * a subclass must set before sendMessage is used.
 */
package com.opera.android.utilities;

import android.os.Handler;
import android.os.Message;

public abstract class IdleTimer {
    protected Handler handler;

    protected abstract void onActive();

    protected abstract void onIdle();

    final void sendMessage(int what) {
        this.handler.sendMessage(this.handler.obtainMessage(what));
    }

    static class IdleMessageSender implements Runnable {
        IdleTimer timer;

        @Override
        public void run() {
            this.timer.sendMessage(1);
        }
    }

    static class MessageHandler extends Handler {
        IdleTimer timer;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    this.timer.onActive();
                    break;
                case 1:
                    this.timer.onIdle();
                    // Message codes other than 0 and 1 are ignored.
                    break;
            }
        }
    }
}
