package com.opera.android.utilities;

import android.os.Process;

import java.util.concurrent.ThreadFactory;

/**
 * Makes threads that run at background priority, so that they don't slow the UI.
 */
public class LowPriorityThreadFactory implements ThreadFactory {

    @Override
    public Thread newThread(final Runnable r) {
        return new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                r.run();
            }
        });
    }
}
