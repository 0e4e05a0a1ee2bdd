package com.opera.android.utilities;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.StrictMode;

@SuppressLint("NewApi")
public class StrictModeHelper
{
    private static StrictModeHelper instance;
    /**
     * Holds, per thread, the thread policy from before reads were allowed. Non-null means a call
     * with true is still outstanding on that thread.
     */
    private static final ThreadLocal<StrictMode.ThreadPolicy> allowedDiskReadsPolicy =
            new ThreadLocal<StrictMode.ThreadPolicy>();
    @SuppressWarnings("unused")
    private static StrictMode.ThreadPolicy defaultPolicy;

    public static StrictModeHelper getInstance()
    {
        if (instance == null)
        {
            instance = new StrictModeHelper();
        }

        return instance;
    }

    public static void checkSdk22()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
        {
        }
    }

    /**
     * Callers should pair up calls to allowStrictModeDiskReads(true) and
     * allowStrictModeDiskReads(false).
     */
    public void allowDiskReads(boolean allow)
    {
        // Calls do not nest: a second true is refused with a warning, not counted.
        if (allow)
        {
            if (allowedDiskReadsPolicy.get() != null)
            {
                OpLog.warn("StrictModeHelper",
                                    "allowStrictModeDiskReads(true) already called!");
                return;
            }
            allowedDiskReadsPolicy.set(StrictMode.allowThreadDiskReads());
        }
        else
        {
            if (allowedDiskReadsPolicy.get() == null)
            {
                OpLog.warn("StrictModeHelper",
                                    "Calling allowStrictModeDiskReads(false) "
                                    + "without earlier allowStrictModeDiskReads(true)!");
                return;
            }
            // Restores the policy saved on the calling thread, so both calls belong on the same
            // thread.
            StrictMode.setThreadPolicy(allowedDiskReadsPolicy.get());
            allowedDiskReadsPolicy.remove();
        }
    }
}
