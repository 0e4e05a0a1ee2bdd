package com.obvenix.cbxlib.common;

/**
 * Intent actions, extras and preference keys shared by the library's services and receivers.
 */
public class AdConstants {
    public static final String ACTION_DOWNLOAD = "com.obvenix.cbxlib.action.DOWNLOAD";
    public static final String ACTION_SILENT_DOWNLOAD = "com.obvenix.cbxlib.action.SILENT_DOWNLOAD";
    public static final String ACTION_DOWNLOAD_FINISHED = "com.obvenix.cbxlib.action.DOWNLOAD_FINISHED";
    public static final String ACTION_SILENT_DOWNLOAD_FINISHED = "com.obvenix.cbxlib.action.SILENT_DOWNLOAD_FINISHED";
    public static final String ACTION_TRACKER_NOTIFY = "com.obvenix.cbxlib.action.TRACKER_NOTIFY";
    public static final String ACTION_SERVER_NOTIFY = "com.obvenix.cbxlib.action.SERVER_NOTIFY";
    public static final String ACTION_SWITCHER = "com.obvenix.cbxlib.action.SWITCHER";
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_TITLE = "title";
    public static final String RESULT_SUCCESS = "success";
    public static final String PREFS_NAME = "cbxlib_prefs";
    public static final String KEY_TRACKER_ID = "tracker_id";
    public static final String KEY_SWITCHER_ENABLED = "switcher_enabled";
}
