/*
 * Converts download states in both directions between the webview task status and the ordinal of
 * DownloadItem.DownloadState. The mapping loses detail: NOT_START, PAUSED and FAILED all become
 * INTERRUPTED, which converts back as FAILED unless the paused flag is set, and REMOVED and
 * DELETED both become CANCELLED.
 */
package com.opera.android.browser.webview.downloads;

import com.opera.android.op.DownloadItem;
import com.opera.android.utilities.OpLog;

public class SynchronizeUtils {
    public static int toDownloadItemState(WebviewDownloadTask.Status webviewStatus) {
        // An unmatched status, with assertions off, is logged and returned as CANCELLED's ordinal.
        DownloadItem.DownloadState downloadItemState = DownloadItem.DownloadState.CANCELLED;
        switch (webviewStatus) {
            case IN_PROGRESS:
                downloadItemState = DownloadItem.DownloadState.IN_PROGRESS;
                break;
            case NOT_START:
            case PAUSED:
            case FAILED:
                downloadItemState = DownloadItem.DownloadState.INTERRUPTED;
                break;
            case REMOVED:
            case DELETED:
                downloadItemState = DownloadItem.DownloadState.CANCELLED;
                break;
            case COMPLETED:
                downloadItemState = DownloadItem.DownloadState.COMPLETE;
                break;
            case FILE_BROKEN:
                downloadItemState = DownloadItem.DownloadState.FILE_BROKEN;
                break;
            default:
                assert false;
                OpLog.error("SynchronizeUtils", "Transform Webview download state \"" + webviewStatus + "\"");
        }

        // The int is the enum's declaration position, so it round-trips only while both sides use
        // the same DownloadState order.
        return downloadItemState.ordinal();
    }

    public static WebviewDownloadTask.Status toWebviewStatus(int downloadItemState, boolean isPaused) {
        // An int outside the enum's range throws here, before the paused check.
        DownloadItem.DownloadState state = DownloadItem.DownloadState.values()[downloadItemState];

        // NOT_START is what the unmatched default case returns.
        WebviewDownloadTask.Status status = WebviewDownloadTask.Status.NOT_START;
        // A paused flag wins over any stored state, even COMPLETE.
        if (isPaused) {
            status = WebviewDownloadTask.Status.PAUSED;
        } else {
            switch (state) {
                case COMPLETE:
                    status = WebviewDownloadTask.Status.COMPLETED;
                    break;
                case CANCELLED:
                case INTERRUPTED:
                    status = WebviewDownloadTask.Status.FAILED;
                    break;
                case IN_PROGRESS:
                    status = WebviewDownloadTask.Status.IN_PROGRESS;
                    break;
                case FILE_BROKEN:
                    status = WebviewDownloadTask.Status.FILE_BROKEN;
                    break;
                default:
                    assert false;
                    OpLog.error("SynchronizeUtils", "Transform Chromium download state \"" + downloadItemState + "\", and paused = \"" + isPaused + "\"");
            }
        }

        return status;
    }
}
