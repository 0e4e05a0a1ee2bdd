/*
 * Stand-in for the GDT (Tencent) ad SDK, which no registry serves: the kinds of content-feed
 * items.
 */
package com.qq.e.ads;

public enum ContentAdType {
    AD,
    INFORMATION
}
