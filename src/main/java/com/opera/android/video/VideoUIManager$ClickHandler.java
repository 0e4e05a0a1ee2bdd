package com.opera.android.video;

import android.view.View;

import com.drarino.browser.R;

/**
 * Sends clicks on the play and download views to the listener. setListener must run before any
 * click, because listener is used without a null check.
 */
class VideoUIManager$ClickHandler implements View.OnClickListener {
    final VideoUIManager manager;

    VideoUIManager$ClickHandler(VideoUIManager manager)
    {
        this.manager = manager;
        return;
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId()) {
            case R.id.video_play_button:
                this.manager.listener.onPlayClicked();
                break;
            default:
                break;
            case R.id.video_download_button_text:
                this.manager.listener.onDownloadClicked();
                break;
            case R.id.video_download_button_close:
                this.manager.listener.onDownloadClosed();
                break;
        }
        return;
    }
}
