package com.bc.cache.downloader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.bc.activities.details.cache.AdInfoCache;
import com.bc.common.util.Logger;
import com.bc.loader.AdInfo;
import com.bc.wrapper.DownloadCallback;

import java.io.File;

/**
 * Installs the app packages that ads download and answers which apps are installed. Packages are
 * handed to the system installer through the library's file provider.
 */
public class ApkInstaller {
    private static final String TAG = "ApkInstaller";
    private static ApkInstaller instance;

    private Context context;
    private DownloadCallback callback;

    public static synchronized ApkInstaller getInstance() {
        if (instance == null) {
            instance = new ApkInstaller();
        }
        return instance;
    }

    /**
     * The context to install with, and who hears of installs starting.
     */
    public void init(Context context, DownloadCallback callback) {
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    public static boolean isInstalled(Context context, String packageName) {
        return getVersionCode(context, packageName) >= 0;
    }

    /**
     * The installed version code, or -1 when the app is not installed.
     */
    public static int getVersionCode(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return -1;
        }
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /**
     * A package file is valid when it parses and, if a package name is given, holds that app.
     */
    public static boolean isValidApk(Context context, File apk, String packageName) {
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0);
        return info != null && (TextUtils.isEmpty(packageName) || packageName.equals(info.packageName));
    }

    /**
     * Opens the system installer on the package file; false when it cannot be opened.
     */
    public static boolean install(Context context, String path) {
        try {
            File apk = new File(path);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider.CloverFileProvider", apk);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(apk);
            }
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Logger.error(TAG, "install " + path + " failed: " + e);
            return false;
        }
    }

    /**
     * Installs the ad's downloaded package, telling the callback first.
     */
    public void install(AdInfo info, File apk, boolean auto) {
        if (callback != null) {
            callback.onInstallStart(info);
        }
        install(context, apk.getAbsolutePath());
    }

    /**
     * Installs the package already downloaded for an ad of that app, if there is one.
     */
    public void installApk(Context context, String packageName) {
        AdInfo info = AdInfoCache.getInstance().findDownloaded(packageName);
        if (info != null) {
            install(context, info.getAppDownloadFile());
        }
    }
}
