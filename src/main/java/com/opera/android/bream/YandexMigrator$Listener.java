/*
 * Receives whether the migration copy succeeded; requestMigration may call it at once or later
 * from onPostExecute.
 */
package com.opera.android.bream;

public interface YandexMigrator$Listener {
    public void onResult(boolean success);
}
