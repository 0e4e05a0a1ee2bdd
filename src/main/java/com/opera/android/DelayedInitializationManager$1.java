package com.opera.android;

/**
 * Runnable posted to the main looper; each run executes one queued task.
 */
class DelayedInitializationManager$1 implements Runnable {
    final DelayedInitializationManager manager;

    DelayedInitializationManager$1(DelayedInitializationManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.runNextTask();
    }
}
