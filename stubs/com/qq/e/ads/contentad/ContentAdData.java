/*
 * Stand-in for the GDT (Tencent) ad SDK, which no registry serves: an item of the content
 * feed, an ad or a piece of content.
 */
package com.qq.e.ads.contentad;

import com.qq.e.ads.ContentAdType;

public interface ContentAdData {
    ContentAdType getType();
}
