package com.liulishuo.filedownloader;

/**
 * Custom permission names as strings, each a full package-qualified name.
 */
public final class Manifest$permission
{

    public static final String CRASHHANDLER = "com.opera.android.permission.CRASHHANDLER";
    public static final String MIPUSH_RECEIVE = "com.opera.android.permission.MIPUSH_RECEIVE";
    public static final String SANDBOX = "com.opera.android.permission.SANDBOX";
}
