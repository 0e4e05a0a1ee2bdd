/*
 * Declares the player contract a caller drives. It exposes a Fragment that hosts playback and
 * takes listeners from IPlayCallback. It starts playback from an app id and token, with an
 * optional play id, extra data and headers. It also accepts runtime changes to stream settings and
 * forwards system key presses.
 */
package com.bc.player.playinterface;

import android.app.Fragment;

import java.util.Map;

public interface ISWPlayer {
    Fragment getFragment();

    void setPlayListener(IPlayCallback.IPlayListener listener);

    void setPlayPropertyChangedListener(IPlayCallback.IPlayPropertyChangedListener listener);

    void setPlayRealTimeListener(IPlayCallback.IPlayRealTimeListener listener);

    /**
     * Reports success as a boolean instead of throwing.
     */
    boolean startPlay(String appId, String token, SWPlayerProperty properties);

    boolean startPlay(String appId, String token, String playId, String extra,
                      Map<String, String> headers, SWPlayerProperty playProperty);

    void stopPlay();

    void setQuality(int quality);

    void setResolution(int type);

    void setBitrate(int bitrate);

    void setFps(int fps);

    void sendHomeKeyEvent();

    void sendBackKeyEvent();

    void sendMenuKeyEvent();
}
