package com.bc.common.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Short status messages of the download manager, shown as toasts on the main thread.
 */
public class MessageNotifier {
    private static MessageNotifier instance;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private MessageNotifier(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized MessageNotifier getInstance(Context context) {
        if (instance == null) {
            instance = new MessageNotifier(context);
        }
        return instance;
    }

    public void show(final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
