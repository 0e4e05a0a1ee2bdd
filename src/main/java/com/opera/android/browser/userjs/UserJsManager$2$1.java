package com.opera.android.browser.userjs;

class UserJsManager$2$1 extends Thread {

    final UserJsManager$2 task;

    UserJsManager$2$1(UserJsManager$2 task) {
        super();
        this.task = task;
    }

    @Override
    public void run() {
        task.manager.loadScripts(task.context);
        // Message 1 makes the handler flush queued loaders on its own thread.
        task.manager.handler.sendEmptyMessageAtTime(1, 500L);
    }
}
