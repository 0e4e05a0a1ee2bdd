/*
 * Holds one process-wide SQLite helper for the bookmark.db file at schema version 3 and hands out
 * writable connections off the UI thread. The helper is built when the class loads, from the
 * current activity's base context, so an activity must be available then. New databases get the
 * full table at once, and older ones are upgraded one version at a time.
 */
package unnamed;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.opera.android.utilities.SystemUtil;
import com.opera.base.ThreadUtils;

public class BookmarkDatabase {
    private final BookmarkDbHelper helper;
    private static BookmarkDatabase INSTANCE = new BookmarkDatabase();
    private BookmarkDatabase() {
        this.helper = new BookmarkDbHelper();
    }

    class BookmarkDbHelper extends SQLiteOpenHelper {
        BookmarkDbHelper() {
            super(SystemUtil.getActivity().getBaseContext(), "bookmark.db", (SQLiteDatabase.CursorFactory)null, 3);
        }

        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS bookmark(_id INTEGER PRIMARY KEY,uuid CHAR(16),parent INTEGER,prev_id INTEGER default 0,time DOUBLE,isfolder CHAR(1),title NTEXT,url VARCHAR,v_cnt INTEGER default 0)");
        }

        public void onDowngrade(SQLiteDatabase p1, int p2, int p3) {
        }

        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Applies each step from oldVersion+1 up to newVersion in order. For example, going
            // from 1 to 3 runs step 2 and then step 3.
            int version = oldVersion + 1;
            while (version <= newVersion) {
                this.upgradeToVersion(db, version);
                ++version;
            }
        }

        private void upgradeToVersion(SQLiteDatabase db, int version) {
            switch (version) {
                case 2: {
                    db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s status INTEGER default 0", "bookmark", "prev_id"));
                    break;
                }
                case 3: {
                    db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s status INTEGER default 0", "bookmark", "v_cnt"));
                }
            }
        }
    }

    public void closeDatabase(SQLiteDatabase paramSQLiteDatabase) {
        paramSQLiteDatabase.close();
    }

    public static BookmarkDatabase getInstance() {
        return INSTANCE;
    }

    public SQLiteDatabase openWritableDatabase() {
        // Opening can create or upgrade the database file, so it must not run on the UI thread.
        ThreadUtils.assertNotOnUiThread();
        SQLiteDatabase writableDatabase = null;
        try {
            // Failures are logged and return null, so callers must check the result before use.
            writableDatabase = this.helper.getWritableDatabase();
        } catch (Exception ex) {
            Log.e("BookmarkDatabase", "Failed to open writable bookmark database", ex);
        }
        return writableDatabase;
    }
}
