/*
 * Lets a thread allow StrictMode disk reads for a while and then restore its previous policy, by
 * pairing allowDiskReads(true) with allowDiskReads(false). The policy returned when relaxing is
 * held in a ThreadLocal, and the matching false call restores and clears it. Repeated or unmatched
 * calls only log a message and change nothing. Nothing happens below Gingerbread.
 */
package com.opera.android.utilities;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.StrictMode;

@TargetApi(9)
class GingerbreadStrictModeHelper extends StrictModeHelper {
    private static final ThreadLocal<StrictMode.ThreadPolicy> threadSavedPolicy = new ThreadLocal<StrictMode.ThreadPolicy>();
    private static StrictMode.ThreadPolicy originalThreadPolicy = null;

    GingerbreadStrictModeHelper() {
    }

    @Override
    public void a() {
    }

    @Override
    public void allowDiskReads(boolean action) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            if (action) {
                // A second true call is ignored so that the stricter policy saved by the first is
                // not overwritten by the relaxed one.
                if (threadSavedPolicy.get() != null) {
                    OpLog.b("StrictModeHelper", "allowStrictModeDiskReads(true) already called!");
                    return;
                } else {
                    // The saved policy is kept per thread, so each thread can hold one allowance.
                    threadSavedPolicy.set(StrictMode.allowThreadDiskReads());
                    return;
                }
            } else if (threadSavedPolicy.get() == null) {
                OpLog.b("StrictModeHelper", "Calling allowStrictModeDiskReads(false) without earlier allowStrictModeDiskReads(true)!");
                return;
            } else {
                StrictMode.setThreadPolicy(threadSavedPolicy.get());
                // Removing the entry lets a later true call save a fresh policy.
                threadSavedPolicy.remove();
            }
        }
    }
}
