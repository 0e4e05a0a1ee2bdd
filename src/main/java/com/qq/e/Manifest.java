package com.qq.e;

/**
 * The permission names are in the nested class permission.
 */
public final class Manifest {
    public static final class permission {
        /**
         * These are compile-time constant strings, so callers get the values inlined.
         */
        public static final String MIPUSH_RECEIVE = "com.opera.android.permission.MIPUSH_RECEIVE";
        public static final String SANDBOX = "com.opera.android.permission.SANDBOX";
        public static final String CRASHHANDLER = "com.opera.android.permission.CRASHHANDLER";
    }
}
