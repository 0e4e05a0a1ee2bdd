/*
 * Defines what a host needs to run a remote play session. A host gets a Fragment to show and
 * starts or stops playback. It can send back, home and menu keys, tune bitrate, fps, quality and
 * resolution, and toggle gray mode and playback. It registers the three listener types grouped in
 * PlayCallback.
 */
package com.bc.player.core;

import android.app.Fragment;

import java.util.Map;

public interface IPlayEngine {
    Fragment getFragment();

    boolean isEnablePlay();

    boolean isGrayMode();

    void sendBackKeyEvent();

    void sendHomeKeyEvent();

    void sendMenuKeyEvent();

    void setBitrate(int bitrate);

    void setEnablePlay(boolean enablePlay);

    void setFps(int fps);

    void setGrayMode(boolean enable);

    void setPlayListener(PlayCallback.PlayListener listener);

    void setPlayPropertyChangedListener(PlayCallback.PlayPropertyChangedListener listener);

    void setPlayRealTimeListener(PlayCallback.PlayRealTimeListener listener);

    void setQuality(int level);

    void setResolution(int level);

    boolean startPlay(String sessionId, String playUrl, SWPlayProperty playProperty);

    boolean startPlay(String sessionId, String playUrl,
                      String activity, String data, Map<String, String> extras,
                      SWPlayProperty playProperty);

    void stopPlay();
}
