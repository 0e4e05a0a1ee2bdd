package com.liulishuo.filedownloader;

/**
 * The permission name constants are kept in the nested class permission.
 */
public final class Manifest {
    /**
     * Custom permission names as strings, each a full package-qualified name.
     */
    public static final class permission
    {

        public static final String CRASHHANDLER = "com.opera.android.permission.CRASHHANDLER";
        public static final String MIPUSH_RECEIVE = "com.opera.android.permission.MIPUSH_RECEIVE";
        public static final String SANDBOX = "com.opera.android.permission.SANDBOX";
    }
}
