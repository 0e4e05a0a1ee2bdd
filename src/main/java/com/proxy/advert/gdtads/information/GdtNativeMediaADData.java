package com.proxy.advert.gdtads.information;

import android.content.res.Configuration;
import android.view.View;

import com.proxy.advert.gdtads.information.data.GdtContentAdData;

import java.util.List;

/**
 * A native media ad, as ToGdtNativeMediaADData presents it.
 */
public interface GdtNativeMediaADData extends GdtContentAdData {
    void bindView(GdtMediaView gdtMediaView, boolean useOriginClick);

    void destroy();

    boolean equalsAdData(GdtNativeMediaADData otherAdData);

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

    void setMediaListener(GdtMediaListener listener);

    void setVolumeOn(boolean on);

    void stop();
}
