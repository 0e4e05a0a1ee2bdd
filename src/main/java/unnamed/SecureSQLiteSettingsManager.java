/*
 * Stores key/value settings as text in one SQLite table, with an in-memory cache for a fixed set
 * of keys given at construction. Writes are queued to a dedicated handler thread, which writes the
 * row and then refreshes the cache for preloaded keys. Reads run on the caller's thread: they
 * check the cache first and fall back to a database query. When the preloaded set is non-empty,
 * the worker first loads those keys' rows into the cache and marks them as loaded. One database
 * connection is shared by the worker and by readers through a reference count kept in openDatabase
 * and closeDatabase.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.opera.android.utilities.OpLog;
import com.opera.android.utilities.StringUtils;
import com.opera.android.utilities.SystemUtil;
import com.opera.base.ThreadUtils;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class SecureSQLiteSettingsManager {
    private static final String TAG = "SecureSQLiteSettingsManager";
    private static final int MSG_LOAD_CACHE = 0x1;
    private static final int MSG_STRING_PUT = 0x2;
    private Handler    handler;
    private SQLiteOpenHelper dbHelper;
    private SQLiteDatabase database;
    /**
     * Counts the current users of the shared connection; the database is opened when the count
     * rises to 1 and closed when it falls to 0.
     */
    private AtomicInteger openCount = new AtomicInteger();
    /**
     * Keys whose values are preloaded at startup and refreshed in the cache after every write.
     */
    private Set<String> cachedKeys;
    private volatile ConcurrentHashMap<String, String> cache;
    /**
     * Set only after loadKeys has scanned the whole table; from then on, a preloaded key that is
     * missing from the cache is known to have no row.
     */
    private volatile boolean keysLoaded = false;

    class KeyValue {
        public String key;
        public String value;

        public KeyValue(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    class SettingsDbHelper extends SQLiteOpenHelper {
        SettingsDbHelper(String name) {
            super(SystemUtil.getApplicationContext(), name, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Every value is stored as text; the put methods first convert ints, longs, booleans
            // and string sets to strings.
            db.execSQL("CREATE TABLE IF NOT EXISTS SecureSettings(key VARCHAR PRIMARY KEY,value TEXT)");

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int currVersion) {

        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int currVersion) {
        }
    }

    public SecureSQLiteSettingsManager(String dbName, Set<String> keys) {
        this.dbHelper = new SettingsDbHelper(dbName);
        this.cachedKeys = keys;
        this.cache = new ConcurrentHashMap<String, String>();
        initWorker();
    }

    /**
     * Resolves in three steps. A cached entry wins. A preloaded key that is absent after loading
     * returns null without a query. Otherwise the row is read, and it is cached when putInCache is
     * set or the key is preloaded. Before loading finishes, a preloaded key is read from the
     * database like any other key.
     */
    private String getString(String key, boolean putInCache) {
        String rtv = null;
        if (cache.keySet().contains(key)) {
            rtv = cache.get(key);
        } else if (cachedKeys.contains(key) && keysLoaded) {
            // preloaded key that is not in the cache has no stored value
        } else {
            rtv = readStringFromDb(key);
            if (rtv != null && (putInCache || cachedKeys.contains(key))) {
                cache.put(key, rtv);
            }
        }
        return rtv;
    }

    public void putInt(String key, int value, boolean putCache) {
        // Returns before the value reaches the database. With putCache false and a key outside the
        // preloaded set, a read made right afterwards queries the database and sees the value only
        // once the worker has written it.
        this.postMessage(MSG_STRING_PUT, putCache, new KeyValue(key, Integer.toString(value)));
    }

    public int getInt(String key, int defaultValue, boolean putCache) {
        int rtv = defaultValue;
        String valueStr = getString(key, putCache);
        if( !TextUtils.isEmpty(valueStr)) {
            // An absent or empty value yields the default; stored text that is not a decimal int
            // makes Integer.valueOf throw NumberFormatException.
            rtv = Integer.valueOf(valueStr);
        }

        return rtv;
    }

    public void putLong(String key, long value, boolean putCache) {
        this.postMessage(MSG_STRING_PUT, putCache, new KeyValue(key, Long.toString(value)));
    }

    public long getLong(String key, long defaultValue, boolean putCache) {
        long rtv = defaultValue;
        String valueStr = getString(key, putCache);
        if( !TextUtils.isEmpty(valueStr)) {
            rtv = Long.valueOf(valueStr);
        }

        return rtv;
    }

    public void putBoolean(String key, boolean value, boolean putCache) {
        this.postMessage(MSG_STRING_PUT, putCache, new KeyValue(key, Boolean.toString(value)));
    }

    public boolean getBoolean(String key, boolean defaultValue, boolean putCache) {
        boolean rtv = defaultValue;
        String valueStr = getString(key, putCache);
        if( !TextUtils.isEmpty(valueStr)) {
            // Any stored text other than "true" (ignoring case) reads as false.
            rtv = Boolean.valueOf(valueStr);
        }

        return rtv;
    }

    public void putStringSet(String key, Set<String> value, boolean putCache) {
        // If serialization fails, the error is logged and nothing is queued, so the previous value
        // stays.
        try {
            this.postMessage(MSG_STRING_PUT, putCache, new KeyValue(key, StringUtils.serializeToString(value)));
        } catch (IOException e) {
            OpLog.error(TAG, e.getMessage());
        }
    }

    /**
     * Returns the default when the value is absent, empty or cannot be deserialized; the cast to a
     * string set is unchecked.
     */
    public Set<String> getStringSet2(String key, Set<String> defaultValue, boolean putCache) {
        Set<String> rtv = null;
        String valueStr = getString(key , putCache);
        try {
            if( !TextUtils.isEmpty(valueStr)) {
                rtv = (Set<String>) StringUtils.deserializeString(valueStr);
            }
        } catch (IllegalArgumentException e) {
            OpLog.error(TAG, "getStringSet() IllegalArgumentException: " + e.getMessage());
        } catch (ClassNotFoundException e) {
            OpLog.error(TAG, "getStringSet() ClassNotFoundException: " + e.getMessage());
        } catch (IOException e) {
            OpLog.error(TAG, "getStringSet() IOException: " + e.getMessage());
        }

        if (rtv == null)
            rtv = defaultValue;
        return rtv;
    }

    private void initWorker() {
        HandlerThread handlerThread = new HandlerThread("DBThread");
        handlerThread.start();
        // Bound to the worker thread's looper, so all queued writes and the preload run one at a
        // time in posting order.
        handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if(msg == null) {
                    OpLog.error(TAG, "handleMessage() msg null!");
                    return;
                }
                switch(msg.what) {
                    case MSG_STRING_PUT:
                        KeyValue kv = (KeyValue)msg.obj;
                        writeStringToDb(kv.key, kv.value);
                        // Preloaded keys are refreshed after the write, which also covers puts
                        // made with putCache false.
                        if (cachedKeys != null && cachedKeys.contains(kv.key)) {
                            cache.put(kv.key, kv.value);
                        }
                        break;
                    case MSG_LOAD_CACHE:
                        loadKeys(cachedKeys);
                        break;
                }
            }
        };
        
        
        // Posted from the constructor, before any put can be made, so the preload is the first
        // message the worker handles.
        if(null != cachedKeys && cachedKeys.size() > 0) {
            /** preload settings from db */
            postMessage(MSG_LOAD_CACHE, false, null);
        }
    }

    private void postMessage(int what, boolean putCache, Object value) {
        // With putCache set, the cache is updated synchronously on the caller's thread, so reads
        // see the new value before the database write runs.
        if(MSG_STRING_PUT == what && putCache){
            KeyValue kv = (KeyValue)value;
            cache.put(kv.key, kv.value);
        }
        Message msg = handler.obtainMessage(what, value);
        msg.sendToTarget();
    }

    private void loadKeys(Set<String> keys) {
        Cursor cursor = null;
        ThreadUtils.assertNotOnUiThread();
        try {
            SQLiteDatabase db = openDatabase();
            String sql = "select * FROM SecureSettings";
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                String key = cursor.getString(cursor.getColumnIndex("key"));
                if(keys.contains(key)) {
                    String value = cursor.getString(cursor.getColumnIndex("value"));
                    cache.put(key, value);
                }
            }
            // If opening or scanning throws, the exception is swallowed and keysLoaded stays
            // false, so getString keeps reading preloaded keys from the database.
            keysLoaded = true;
        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            closeDatabase();
        }
    }

    private String readStringFromDb(String key) {
        Cursor cursor = null;
        String result = null;
        try {
            SQLiteDatabase db = openDatabase();
            String sql = "select value FROM SecureSettings WHERE key=?";
            String[] args = new String[1];
            args[0] = key;
            cursor = db.rawQuery(sql, args);
            // The key is the primary key, so at most one row matches; the loop reads only the
            // first row.
            while (cursor.moveToNext()) {
                result = cursor.getString(cursor.getColumnIndex("value"));
                break;
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            closeDatabase();
        }
        return result;
    }

    private void writeStringToDb(String key, String value) {
        ContentValues cv = new ContentValues();
        cv.put("key", key);
        cv.put("value", value);
        try {
            SQLiteDatabase db = openDatabase();

            // replace inserts the row or overwrites the one with the same key, and it reports
            // failure by returning -1 rather than by throwing.
            long columnId = db.replace("SecureSettings", null, cv);
            if (columnId == -1) {
                OpLog.error(TAG, "setStringToDB(), replace error!");
            }
        } catch (Exception e) {
        } finally {
            closeDatabase();
        }
    }

    /**
     * Synchronized so that reader threads and the worker cannot open or close the connection at
     * the same time; only the first concurrent user opens it, and later users share it.
     */
    private synchronized SQLiteDatabase openDatabase() {
        if (openCount.incrementAndGet() == 1) {
            database = dbHelper.getWritableDatabase();
        }
        return database;
    }

    private synchronized void closeDatabase() {
        // The last user closes the connection and drops the reference, so the next openDatabase
        // call reopens it.
        if (openCount.decrementAndGet() == 0) {
            if (database != null) {
                try {
                    database.close();
                } catch (Exception e) {

                }
                database = null;
            }
        }
    }
}
