package com.bc.swplay;

/**
 * Where an ad's app can be tried before it is installed: the play stream's URL.
 */
public class PlayInfo {
    private final String playUrl;

    public PlayInfo(String playUrl) {
        this.playUrl = playUrl;
    }

    public String getPlayUrl() {
        return playUrl;
    }
}
