package com.proxy.advert.gdtads;

import com.qq.e.ads.cfg.VideoOption;

/**
 * Video settings for a native ad; the wrapper hands the SDK's VideoOption on when binding media.
 */
public class GdtVideoOption {
    private final VideoOption videoOption;

    public GdtVideoOption(VideoOption videoOption) {
        this.videoOption = videoOption;
    }

    public VideoOption getVideoOption() {
        return videoOption;
    }
}
