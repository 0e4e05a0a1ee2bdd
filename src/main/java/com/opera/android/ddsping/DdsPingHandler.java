package com.opera.android.ddsping;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.opera.android.utilities.CommandLine;
import com.opera.android.utilities.DeviceInfoUtils;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The daily distribution ping: NativeBackend starts it with the app and asks for a ping at once on
 * the first run; a ping goes out at start when none has gone through yet or the last one is a day
 * old, and one runs at a time.
 */
public class DdsPingHandler {
    private static final long INTERVAL_MS = 24L * 60 * 60 * 1000;
    private static final String PREFS = "dds_ping";
    private static final String KEY_LAST = "last_ping";
    private static final DdsPingHandler instance = new DdsPingHandler();

    private Context context;
    private boolean pinging;

    public static DdsPingHandler getInstance() {
        return instance;
    }

    public void start(Context context) {
        if (context == null) {
            return;
        }
        this.context = context.getApplicationContext();
        long last = prefs().getLong(KEY_LAST, 0);
        if (System.currentTimeMillis() - last >= INTERVAL_MS) {
            maybePing();
        }
    }

    public synchronized void maybePing() {
        if (context == null || pinging) {
            return;
        }
        pinging = true;
        final String url = Uri.parse(CommandLine.getInstance().getString("ping-server-url",
                "https://startup.example") + "/dds.php").buildUpon()
                .appendQueryParameter("uid", DeviceInfoUtils.getUid(context))
                .appendQueryParameter("v", DeviceInfoUtils.getAppVersionName(context))
                .build().toString();
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (send(url)) {
                    prefs().edit().putLong(KEY_LAST, System.currentTimeMillis()).apply();
                }
                synchronized (DdsPingHandler.this) {
                    pinging = false;
                }
            }
        }).start();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static boolean send(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            int code = conn.getResponseCode();
            return code >= 200 && code < 300;
        } catch (Exception e) {
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
