/*
 * Starts the migrator with plain AsyncTask.execute, which requestMigration uses below Honeycomb.
 */
package com.opera.android.bream;

class YandexMigrator$AsyncTaskExecutor {
    private YandexMigrator$AsyncTaskExecutor() {
    }

    public static void execute(YandexMigrator migrator) {
        migrator.execute();
    }
}
