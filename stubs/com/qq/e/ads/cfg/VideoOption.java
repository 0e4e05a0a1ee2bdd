/*
 * Stand-in for the GDT (Tencent) ad SDK, which no registry serves: the video options that a
 * unified native ad is bound with.
 */
package com.qq.e.ads.cfg;

public class VideoOption {
}
