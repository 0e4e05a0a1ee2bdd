/*
 * Wraps an SDK TTImage, forwarding its size and URL and adding a validity check.
 */
package com.proxy.advert.csjads.information;

import com.bytedance.sdk.openadsdk.TTImage;

public class CsjImage {

    private TTImage ttImage;

    public CsjImage(TTImage ttImage){
        this.ttImage = ttImage;
    }

    public int getWidth() {
        return ttImage.getWidth();
    }

    public int getHeight() {
        return ttImage.getHeight();
    }

    public String getImageUrl() {
        return ttImage.getImageUrl();
    }

    /**
     * 图片是否有效：宽高大于0且地址非空
     *
     * @return true:有效，false：无效
     */
    public boolean isValid() {
        // Example: width 300 and height 0 fails at the first test; a 300×200 image with an empty
        // URL also fails, so only a positive size together with a non-empty URL passes.
        return getHeight() > 0
                && getWidth() > 0
                && getImageUrl() != null
                && getImageUrl().length() > 0;
    }
}
