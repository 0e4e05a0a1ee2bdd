package com.proxy.advert.csjads;

import com.bytedance.sdk.openadsdk.TTAppDownloadListener;

/**
 * App download progress of a Pangle ad; the wrapped ads hand it to the SDK as it is.
 */
public abstract class CsjAppDownLoadListener implements TTAppDownloadListener {
}
