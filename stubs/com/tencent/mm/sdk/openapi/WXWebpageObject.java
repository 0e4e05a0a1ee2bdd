/*
 * Stand-in for the WeChat open SDK, which no registry serves: a web page to share (older
 * package).
 */
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;
}
