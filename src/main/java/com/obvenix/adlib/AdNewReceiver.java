package com.obvenix.adlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Method;

public class AdNewReceiver extends BroadcastReceiver {
    private boolean checkClass(String clazz) {
        try {
            Class<?> cls = Class.forName(clazz);
            return cls != null;
        } catch (Exception ignored) {

        }

        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context != null && intent != null && intent.getAction() != null) {
            String receiver = "com.obvenix.adlib.AdReceiver";
            if (checkClass(receiver)) {
                try {
                    Class<?> cls;
                    cls = Class.forName(receiver);
                    Method method = cls.getMethod("onReceive", Context.class, Intent.class);
                    Object instance = cls.newInstance();
                    method.invoke(instance, context, intent);

                } catch (Exception ignored) {

                }
            }
        }
    }
}
