/*
 * Starts the migrator on AsyncTask.THREAD_POOL_EXECUTOR, so it does not wait behind tasks started
 * with plain execute, which run one at a time from Honeycomb on.
 */
package com.opera.android.bream;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
class YandexMigrator$AsyncTaskExecutorHoneycomb {
    private YandexMigrator$AsyncTaskExecutorHoneycomb() {
    }

    public static void execute(YandexMigrator migrator) {
        migrator.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
