package com.opera.android.video;

/**
 * After rotation, recomputes the pig hand for the display URL of the active tab.
 */
class VideoUIManager$EventHandler$1 implements Runnable {
    final VideoUIManager$EventHandler eventHandler;

    VideoUIManager$EventHandler$1(VideoUIManager$EventHandler eventHandler)
    {
        this.eventHandler = eventHandler;
        return;
    }

    @Override
    public void run()
    {
        this.eventHandler.manager.onUrlChanged(this.eventHandler.manager.getCurrentTab().getUrl());
        return;
    }
}
