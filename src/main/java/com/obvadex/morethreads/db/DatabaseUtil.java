package com.obvadex.morethreads.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obvadex.morethreads.tool.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The download database: files, their ranged blocks, finished downloads and the waiting queue.
 * Rows come back as maps from column name to value; where-maps are matched column = value.
 */
public class DatabaseUtil extends SQLiteOpenHelper {
    private static final String DB_NAME = "obvadex_download.db";
    private static DatabaseUtil instance;

    private DatabaseUtil(Context context) {
        super(context, DB_NAME, null, 1);
    }

    public static synchronized DatabaseUtil getInstance() {
        if (instance == null) {
            instance = new DatabaseUtil(Utils.getInstance().getContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE file_info (id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, length INTEGER,"
                + " finish INTEGER, downloadstate INTEGER, repeatDown INTEGER)");
        db.execSQL("CREATE TABLE thread_info (id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, key TEXT,"
                + " start INTEGER, end INTEGER, finish INTEGER)");
        db.execSQL("CREATE TABLE downloaded (id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, localPath TEXT)");
        db.execSQL("CREATE TABLE wait_queue (id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, length INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized boolean insert(String table, Map<String, Object> args) {
        return getWritableDatabase().insert(table, null, toValues(args)) != -1;
    }

    public synchronized boolean update(String table, Map<String, Object> args, Map<String, String> whereArgs) {
        List<String> values = new ArrayList<>();
        String where = toWhere(whereArgs, values);
        return getWritableDatabase().update(table, toValues(args), where, values.toArray(new String[0])) > 0;
    }

    public synchronized boolean delete(String table, Map<String, String> whereArgs) {
        List<String> values = new ArrayList<>();
        String where = toWhere(whereArgs, values);
        return getWritableDatabase().delete(table, where, values.toArray(new String[0])) > 0;
    }

    public synchronized List<Map> queryListMap(String sql, String[] args) {
        List<Map> rows = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                Map<String, Object> row = new HashMap<>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    row.put(cursor.getColumnName(i), valueAt(cursor, i));
                }
                rows.add(row);
            }
        } finally {
            cursor.close();
        }
        return rows;
    }

    /**
     * The first row, or null when there is none.
     */
    public Map queryItemMap(String sql, String[] args) {
        List<Map> rows = queryListMap(sql, args);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static Object valueAt(Cursor cursor, int i) {
        switch (cursor.getType(i)) {
            case Cursor.FIELD_TYPE_NULL:
                return null;
            case Cursor.FIELD_TYPE_INTEGER:
                long value = cursor.getLong(i);
                if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) {
                    return (int) value;
                }
                return value;
            case Cursor.FIELD_TYPE_FLOAT:
                return cursor.getDouble(i);
            default:
                return cursor.getString(i);
        }
    }

    private static ContentValues toValues(Map<String, Object> args) {
        ContentValues values = new ContentValues();
        for (Map.Entry<String, Object> entry : args.entrySet()) {
            Object value = entry.getValue();
            if (value == null) {
                values.putNull(entry.getKey());
            } else if (value instanceof Number) {
                values.put(entry.getKey(), ((Number) value).longValue());
            } else if (value instanceof Boolean) {
                values.put(entry.getKey(), (Boolean) value ? 1 : 0);
            } else {
                values.put(entry.getKey(), String.valueOf(value));
            }
        }
        return values;
    }

    private static String toWhere(Map<String, String> whereArgs, List<String> values) {
        StringBuilder where = new StringBuilder();
        for (Map.Entry<String, String> entry : whereArgs.entrySet()) {
            if (where.length() > 0) {
                where.append(" AND ");
            }
            where.append(entry.getKey()).append(" = ?");
            values.add(entry.getValue());
        }
        return where.length() == 0 ? null : where.toString();
    }
}
