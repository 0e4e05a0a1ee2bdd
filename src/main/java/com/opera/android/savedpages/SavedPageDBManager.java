/*
 * Gives the process one shared access point to the saved pages SQLite database, savedpage.db at
 * version 1. A nested SQLiteOpenHelper creates the savedpage table on first open, and its upgrade
 * and downgrade hooks leave the schema unchanged. Callers open a writable handle off the UI thread
 * and pass it back to closeDB when done.
 */
package com.opera.android.savedpages;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.opera.android.utilities.SystemUtil;
import com.opera.base.ThreadUtils;

public class SavedPageDBManager {

    /**
     * Built eagerly when the class loads, so the main activity must already exist, since DBHelper
     * takes its context from it.
     */
    private static SavedPageDBManager sInstance = new SavedPageDBManager();
    public static SavedPageDBManager getInstance() { return sInstance; }

    private final DBHelper mDBHelper;

    private SavedPageDBManager() {
        mDBHelper = new DBHelper();
    }

    public SQLiteDatabase openRWDatabase() {
        // Opening may create the database on disk, so it is kept off the UI thread.
        ThreadUtils.assertNotOnUiThread();
        try {
                return mDBHelper.getWritableDatabase();
        }
        catch (Exception e) {
            Log.e("SavedPageDBManager", "Failed to open saved page database", e);
            // Callers receive null instead of an exception and must check for it.
            return null;
        }
    }

    public void closeDB(SQLiteDatabase db) {
        // Pass only a handle that openRWDatabase returned non-null.
        db.close();
    }

    class DBHelper extends SQLiteOpenHelper {

        DBHelper() {
            super(SystemUtil.getMainActivity().getBaseContext(), "savedpage.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS savedpage(_id INTEGER PRIMARY KEY,uuid CHAR(16),parent INTEGER,time DOUBLE,isfolder CHAR(1),title NTEXT,url VARCHAR,iconbitmap BLOB,filename VARCHAR,filesize DOUBLE)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
