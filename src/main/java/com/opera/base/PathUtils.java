package com.opera.base;

import android.content.Context;
import android.os.Environment;

/**
 * Where the app keeps its data and where downloads go.
 */
public final class PathUtils {

    private static String dataDirectorySuffix;

    private PathUtils() {
    }

    /**
     * Names the app's private data folder; set once at start, before getDataDirectory.
     */
    public static void setPrivateDataDirectorySuffix(String suffix) {
        dataDirectorySuffix = suffix;
    }

    /**
     * The app's private data folder (app_ plus the suffix, in the app's data folder), made when
     * missing.
     */
    public static String getDataDirectory(Context context) {
        return context.getDir(dataDirectorySuffix, Context.MODE_PRIVATE).getPath();
    }

    /**
     * The device's public downloads folder.
     */
    public static String getDownloadsDirectory(Context context) {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
    }
}
