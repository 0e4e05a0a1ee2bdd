/*
 * Static helpers that read the host app's icon and check its manifest metadata for a Mob app key
 * and secret; they share no state.
 */
package com.proxy.advert.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

public class Tools {
    public static Drawable getAppIcon(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        return info.loadIcon(context.getPackageManager());
    }

    public static int getAppIconResours(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        // Zero when the manifest sets no icon.
        return info.icon;
    }

    //检测是否做有做Mob-AppKey的初始化
    public static boolean hasMobInit(Context context) {
        Bundle metaData = null;
        try {
            metaData = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                .applicationInfo.metaData;
        } catch (Throwable ignored) {
        }
        String mobAppKey = metaData != null ? metaData.getString("Mob-AppKey") : null;
        String mobAppSecret = metaData != null ? metaData.getString("Mob-AppSecret") : null;
        // Mob-AppSeret is read only when Mob-AppSecret is absent; an empty Mob-AppSecret is kept
        // and still fails below.
        if (mobAppSecret == null && metaData != null) {
            mobAppSecret = metaData.getString("Mob-AppSeret");
        }
        // A key that is set with a blank secret logs the error and returns false.
        if (TextUtils.isEmpty(mobAppKey) || TextUtils.isEmpty(mobAppSecret)) {
            Log.e("MobAdSDK", "请先在AndroidManifest.xml中配置Mob-AppKey和Mob-AppSecret。");
            return false;
        }
        return true;
    }
}
