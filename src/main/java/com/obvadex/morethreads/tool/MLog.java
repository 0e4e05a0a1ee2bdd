package com.obvadex.morethreads.tool;

import android.util.Log;

public class MLog {
    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
