package com.proxy.advert;

/**
 * The permission name constants are in the nested class permission.
 */
public final class Manifest {
    /**
     * Permissions
     */
    public static final class permission {
        /**
         * Each value is a complete permission name, package prefix included.
         */
        public static final String SANDBOX = "com.opera.android.permission.SANDBOX";

        public static final String CRASHHANDLER = "com.opera.android.permission.CRASHHANDLER";

        public static final String MIPUSH_RECEIVE = "com.opera.android.permission.MIPUSH_RECEIVE";

    }
}
