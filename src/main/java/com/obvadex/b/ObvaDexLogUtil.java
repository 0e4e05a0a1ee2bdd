package com.obvadex.b;

import android.util.Log;

public class ObvaDexLogUtil {
    private static final String TAG = "ObvaDex";

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }
}
