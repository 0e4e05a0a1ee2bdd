/*
 * Polls font-calculation progress once a second on the Looper of the thread that built this
 * object, for as long as the subclass reports isRunning, and passes each reading to setProgress;
 * cancel drops the pending poll.
 */
package com.opera.android.bream;

import android.os.Handler;

import com.opera.android.browser.obml.OBMLView;

public abstract class BreamVMInvokes$FontCalculationHandler {

    final Handler handler = new Handler();

    private final Runnable updateRunnable = new Runnable() {
        public void run() {
            if (isRunning()) {
                setProgress(OBMLView.getFontCalculationProgress(Bream.instance));
                handler.postDelayed(this, 1000);
            }
        };
    };

    public abstract boolean isRunning();
    public abstract void setProgress(int progress);

    public void cancel() {
        handler.removeCallbacks(updateRunnable);
    }

    public void start(int total) {
        // The first reading is taken at once on the caller's thread, and total is not used here.
        updateRunnable.run();
    }

}
