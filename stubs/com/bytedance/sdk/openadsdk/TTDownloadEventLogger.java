/*
 * Stand-in for the Pangle (bytedance) ad SDK, which no registry serves: the download event
 * logger that the settings may carry.
 */
package com.bytedance.sdk.openadsdk;

public interface TTDownloadEventLogger {
}
