/*
 * Runnable posted to the worker handler that reruns the cache check, which requests a new capture
 * when the current file is missing or stale.
 */
package com.opera.android.startpage;

class StartPageScreenShotSaver$2 implements Runnable {

    StartPageScreenShotSaver$2(StartPageScreenShotSaver startpagescreenshotsaver) {
        super();
        saver = startpagescreenshotsaver;
    }

    @Override
    public void run() {
        saver.requestScreenShot();
    }

    final StartPageScreenShotSaver saver;
}
