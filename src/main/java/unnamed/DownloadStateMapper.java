/*
 * Translates between the task Status enum and the ordinal form of the native
 * DownloadItem.DownloadState, in both directions. The mapping is lossy, so the native side cannot
 * tell not-started, paused and failed apart without a separate paused flag.
 */
package unnamed;

import com.opera.android.op.DownloadItem.DownloadState;
import com.opera.android.utilities.Check;
import com.opera.android.utilities.OpLog;

import unnamed.DownloadTask.Status;

public class DownloadStateMapper {

    public static int toNativeState(Status status) {
        DownloadState result = DownloadState.CANCELLED;
        switch (status) {
            case NOT_START:
            case PAUSED:
            case FAILED:
                result = DownloadState.INTERRUPTED;
                break;
            case IN_PROGRESS:
                result = DownloadState.IN_PROGRESS;
                break;
            case COMPLETED:
                result = DownloadState.COMPLETE;
                break;
            case FILE_BROKEN:
                result = DownloadState.FILE_BROKEN;
                break;
            case REMOVED:
            case DELETED:
                result = DownloadState.CANCELLED;
                break;
            default:
                // Unmapped values trip Check.fail, then are logged and sent as CANCELLED.
                Check.fail();
                OpLog.warn("SynchronizeUtils", "Transform Webview download state \"" + status + "\"");
                break;
        }
        return result.ordinal();
    }

    public static Status fromNativeState(int nativeSate, boolean paused) {
        // The ordinal must index into DownloadState.values(); any other value throws
        // ArrayIndexOutOfBoundsException.
        DownloadState state = DownloadState.values()[nativeSate];
        Status result = Status.NOT_START;
        // The paused flag wins over the native state, so PAUSED survives a round trip only if the
        // flag is passed as true. NOT_START comes back as FAILED, and so does CANCELLED, the
        // native form of REMOVED and DELETED.
        if (paused) {
            result = Status.PAUSED;
        } else {
            switch (state) {
                case IN_PROGRESS:
                    result = Status.IN_PROGRESS;
                    break;
                case COMPLETE:
                    result = Status.COMPLETED;
                    break;
                case CANCELLED:
                    result = Status.FAILED;
                    break;
                case FILE_BROKEN:
                    result = Status.FILE_BROKEN;
                    break;
                case INTERRUPTED:
                    result = Status.FAILED;
                    break;
                default:
                    Check.fail();
                    OpLog.warn("SynchronizeUtils", "Transform Chromium download state "
                            + "\"" + nativeSate + "\", and paused = \"" + paused + "\"");
                    break;
            }
        }
        return result;
    }
}
