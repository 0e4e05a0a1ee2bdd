/*
 * Copies the data files that another installed package exposes through its content provider into
 * this app's files/ds folder, in a background AsyncTask, at most once per process.
 * requestMigration answers from the cached result, joins the task already running, or starts a new
 * one. onPostExecute caches the result, clears the running instance and calls every queued
 * listener on the main thread. shouldMigrate is a separate check: a new installation, a campaign
 * string naming the source, and neither data folder present yet.
 */
package com.opera.android.bream;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.FileUtils;
import com.opera.android.utilities.SystemUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class YandexMigrator extends AsyncTask<Void, Void, Boolean> {

    /**
     * Stays null until the first task finishes, then holds its result for the rest of the process.
     */
    private static Boolean migrationResult = null;
    private static YandexMigrator instance = null;
    private final ArrayList<YandexMigrator$Listener> listeners = new ArrayList<YandexMigrator$Listener>();
    private final Context context;

    private YandexMigrator(Context context) {
        this.context = context;
    }

    /**
     * The static fields are read and written here without locking, and also in onPostExecute on
     * the main thread, so calls belong on the main thread.
     */
    public static void requestMigration(Context context, YandexMigrator$Listener listener) {
        if (migrationResult != null) {
            // When the result is already known, the listener is called at once on the caller's
            // thread.
            listener.onResult(migrationResult);
        } else if (instance != null) {
            instance.addListener(listener);
        } else {
            instance = new YandexMigrator(context);
            instance.addListener(listener);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                YandexMigrator$AsyncTaskExecutor.execute(instance);
            } else {
                YandexMigrator$AsyncTaskExecutorHoneycomb.execute(instance);
            }
        }
    }

    private void addListener(YandexMigrator$Listener listener) {
        listeners.add(listener);
    }

    public static boolean wasMigrated() {
        return migrationResult != null && migrationResult;
    }

    public static boolean shouldMigrate(Context context) {
        // Because of the migrationResult check, a finished migration is never offered again in
        // this process.
        if (SettingsManager.getInstance().isNewInstallation() && migrationResult == null) {
            final String utmCampaign = SettingsManager.getInstance().getString("utm_campaign");
            if (utmCampaign != null) {
                final boolean fromYandex = utmCampaign.toLowerCase(Locale.US).contains("yandex");
                if (fromYandex) {
                    final File etcPath = new File(new File(context.getApplicationInfo().dataDir, "opera"), "etc");
                    final File dsPath = new File(context.getFilesDir(), "ds");
                    // True only when neither dataDir/opera/etc nor files/ds is a directory yet.
                    final boolean firstRun = !etcPath.isDirectory() && !dsPath.isDirectory();
                    return firstRun;
                }
            }
        }
        return false;
    }

    private boolean copyFromPackage(
            Context context, String packageName,
            String signature, File destFolder) {

        boolean result;
        PackageInfo packageInfo;

        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

        if (!SystemUtil.hasSignature(packageInfo, signature)) {
            result = false;
        } else {
            Uri rootUri = Uri.parse("content://" + packageName + ".MigrationDataProvider"
                    + new File(packageInfo.applicationInfo.dataDir, "opera/etc").getAbsolutePath());
            Cursor c = context.getContentResolver().query(rootUri, null, null, null, null);
            if (c != null) {
                try {
                    // Each row's first column holds a path relative to that root. On an empty
                    // cursor, isAfterLast is true at once, so nothing is copied and the result is
                    // still true.
                    c.moveToFirst();
                    while (!c.isAfterLast()) {
                        String relativePath = c.getString(0);
                        Uri uri = Uri.withAppendedPath(rootUri, relativePath);
                        File destFile = new File(destFolder, relativePath);
                        SystemUtil.copyUri(context, uri, destFile);
                        c.moveToNext();
                    }
                    result = true;
                } catch (IOException e) {
                    // An IOException from any copy removes the whole destination folder, so no
                    // partial set of files is left; the cursor is closed either way.
                    FileUtils.deleteRecursively(destFolder);
                    result = false;
                } finally {
                    c.close();
                }
            } else {
                result = false;
            }
        }

        return result;
    }

    @Override
    protected Boolean doInBackground(Void... args) {
        File dsPath = new File(context.getFilesDir(), "ds");
        return copyFromPackage(context, "com.opera.browser.yandex", "675649adad28cf3862cad200dc16152410bba240", dsPath);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        migrationResult = result;
        // Clearing instance sends later requests to the cached result instead of the finished
        // task.
        instance = null;

        for (YandexMigrator$Listener l : listeners) {
            l.onResult(result);
        }
    }
}
