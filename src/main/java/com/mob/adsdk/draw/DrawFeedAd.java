/*
 * Describes one loaded draw feed ad: its title, button text, icon URL, logo and view to display,
 * plus setters for the video listener, interruption, download activity and pause icon. It also
 * registers the container, click and creative views for interaction callbacks.
 */
package com.mob.adsdk.draw;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public interface DrawFeedAd {
    String getTitle();

    String getButtonText();

    String getIconImageUrl();

    Bitmap getAdLogo();

    View getAdView();

    void registerViewForInteraction(ViewGroup container, List<View> clickViews, List<View> creativeViews, AdInteractionListener interactionListener);

    void setDrawVideoListener(DrawVideoListener listener);

    void setCanInterruptVideoPlay(boolean canInterrupt);

    void setActivityForDownloadApp(Activity activity);

    void setPauseIcon(Bitmap bitmap, int iconSize);

    /**
     * 视频视图相关回调监听
     *
     */
    interface DrawVideoListener {
        /**
         * 点击播放器
         */
        void onClick();

        /**
         * 重新播放点击回调
         */
        void onClickRetry();
    }

}
