/*
 * Handler that captures the start page on the looper of the thread that created the saver, then
 * hands the bitmap and its file name to the worker thread for writing.
 */
package com.opera.android.startpage;

import android.os.Handler;
import android.os.Message;

class StartPageScreenShotSaver$1 extends Handler {

    StartPageScreenShotSaver$1(StartPageScreenShotSaver startpagescreenshotsaver) {
        super();
        saver = startpagescreenshotsaver;
    }

    @Override
    public void handleMessage(Message message) {
        switch(message.what) {
        case 0: // '\0'
            StartPageScreenShotSaver$ScreenShotInfo screenshotinfo = StartPageScreenShotSaver.buildScreenShotInfo(saver, (String)message.obj);
            // What 3 is the worker's save request; a null info is still passed on and the worker
            // skips it.
            saver.workerHandler.obtainMessage(3, 0, 0, screenshotinfo).sendToTarget();
            break;
        }
    }

    final StartPageScreenShotSaver saver;
}
