package com.opera.android.browser.userjs;

import android.content.Context;

import com.opera.android.DelayedInitializationManager;

class UserJsManager$2 extends DelayedInitializationManager.Task {

    final UserJsManager manager;
    final Context context;

    UserJsManager$2(UserJsManager manager,
                    DelayedInitializationManager.TaskType tasktype,
                    Context context1) {
        super(tasktype);
        this.manager = manager;
        context = context1;
    }

    @Override
    public void run() {
        // Loading runs on a separate thread at priority 1, the lowest Java thread priority, so it
        // yields to other threads.
        final Thread t = new UserJsManager$2$1(this);
        t.setPriority(1);
        t.start();
    }
}
