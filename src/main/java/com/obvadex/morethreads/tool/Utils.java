package com.obvadex.morethreads.tool;

import android.content.Context;

/**
 * Holds the application context for the download tables, set when ContentService starts.
 */
public class Utils {
    private static final Utils instance = new Utils();
    private Context context;

    public static Utils getInstance() {
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
