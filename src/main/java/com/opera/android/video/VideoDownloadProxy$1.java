package com.opera.android.video;

/**
 * Debounced save step run by the main-looper handler. It never starts a second write while one is
 * running.
 */
class VideoDownloadProxy$1 implements Runnable {
    final VideoDownloadProxy proxy;

    VideoDownloadProxy$1(VideoDownloadProxy proxy)
    {
        this.proxy = proxy;
        return;
    }

    @Override
    public void run()
    {
        // a save is still running, try again later
        if (this.proxy.saveTask != null) {
            this.proxy.handler.postDelayed(this.proxy.saveRunnable, 5000);
            return;
        }
        this.proxy.saveStateAsync();
        return;
    }
}
