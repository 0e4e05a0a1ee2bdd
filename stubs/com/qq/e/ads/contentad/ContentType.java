/*
 * Stand-in for the GDT (Tencent) ad SDK, which no registry serves: the kinds of content.
 */
package com.qq.e.ads.contentad;

public enum ContentType {
    ARTICLE,
    VIDEO
}
