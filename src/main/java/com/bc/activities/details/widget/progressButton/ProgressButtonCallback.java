package com.bc.activities.details.widget.progressButton;

/**
 * Called after a download task has been started.
 */
public interface ProgressButtonCallback {
    void onDone();
}
