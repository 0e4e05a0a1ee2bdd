/*
 * Runnable that gives its thread a looper, installs the worker handler on it, and then blocks in
 * loop() serving worker messages.
 */
package com.opera.android.startpage;

import android.os.Looper;

class StartPageScreenShotSaver$3 implements Runnable {

    @Override
    public void run() {
        Looper.prepare();
        // Created after prepare() so the handler binds to this thread's looper.
        saver.workerHandler = new StartPageScreenShotSaver$3$1(this);
        Looper.loop();
    }

    StartPageScreenShotSaver saver;
}
