/*
 * Stand-in for the GDT (Tencent) ad SDK, which no registry serves: a native media ad, one
 * kind of content-feed item.
 */
package com.qq.e.ads.nativ;

import android.content.res.Configuration;
import android.view.View;

import com.qq.e.ads.contentad.ContentAdData;

import java.util.List;

public interface NativeMediaADData extends ContentAdData {
    void bindView(MediaView mediaView, boolean useOriginClick);

    void destroy();

    double getAPPPrice();

    int getAPPScore();

    int getAPPStatus();

    int getAdPatternType();

    int getCurrentPosition();

    String getDesc();

    long getDownloadCount();

    int getDuration();

    String getIconUrl();

    List<String> getImgList();

    String getImgUrl();

    int getProgress();

    String getTitle();

    boolean isAPP();

    boolean isPlaying();

    boolean isVideoAD();

    boolean isVideoLoaded();

    void onClicked(View view);

    void onConfigurationChanged(Configuration newConfig);

    void onExposured(View view);

    void onScroll(int top, View view);

    void play();

    void preLoadVideo();

    void resume();

    void setMediaListener(MediaListener listener);

    void setVolumeOn(boolean on);

    void stop();
}
