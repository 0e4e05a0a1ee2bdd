package com.opera.android.utilities;

/**
 * Sends the idle message (1) so onIdle runs on the handler's thread.
 */
class IdleTimer$1 implements Runnable {
    IdleTimer timer;

    @Override
    public void run() {
        this.timer.sendMessage(1);
    }
}
