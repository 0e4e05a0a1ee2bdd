package com.opera.android.bookmarks;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.util.SparseArray;

import java.util.List;

import unnamed.BookmarkDatabase;

/**
 * Keeps the bookmark tree in the bookmark table of bookmark.db. All database work runs on one
 * low-priority worker thread, one request at a time in the order sent; the loaded entries are
 * handed to the listener on the main thread. The flag of each write tells whether the change
 * comes from this device's UI (true) or from sync (false); both are written alike.
 */
class BookmarkDataStore {

    interface Listener {
        /** The stored entries, keyed by id; the root folder is not stored. */
        void onLoaded(SparseArray entries);

        /** Called after onLoaded, once isLoaded() is true. */
        void onReady();
    }

    private static final BookmarkDataStore instance = new BookmarkDataStore();

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private Handler workerHandler;
    private Listener listener;
    private boolean loaded;

    static BookmarkDataStore getInstance() {
        return instance;
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    boolean isLoaded() {
        return loaded;
    }

    /**
     * Starts the worker and loads the stored entries. Later calls do nothing.
     */
    synchronized void start() {
        if (workerHandler != null) return;
        HandlerThread thread = new HandlerThread("BookmarkDataStore", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        workerHandler = new Handler(thread.getLooper());
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                final SparseArray entries = loadAll();
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) listener.onLoaded(entries);
                        loaded = true;
                        if (listener != null) listener.onReady();
                    }
                });
            }
        });
    }

    void addEntry(final BookmarkEntry entry, boolean fromUi) {
        final ContentValues values = new ContentValues();
        values.put("_id", entry.getId());
        values.put("uuid", entry.getUuid());
        values.put("parent", entry.getParentId());
        values.put("prev_id", entry.getPrevId());
        values.put("time", entry.getTime());
        values.put("isfolder", entry.isFolder() ? 1 : 0);
        values.put("title", entry.getTitle());
        if (!entry.isFolder()) values.put("url", ((Bookmark) entry).getUrl());
        post(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = BookmarkDatabase.getInstance().openWritableDatabase();
                if (db == null) return;
                db.insert("bookmark", null, values);
                BookmarkDatabase.getInstance().closeDatabase(db);
            }
        });
    }

    /** Writes the title, url and time of the entry. */
    void updateEntry(BookmarkEntry entry, boolean fromUi) {
        final ContentValues values = new ContentValues();
        values.put("title", entry.getTitle());
        values.put("time", entry.getTime());
        if (!entry.isFolder()) values.put("url", ((Bookmark) entry).getUrl());
        update(entry.getId(), values);
    }

    /** Writes the parent and the previous sibling of the entry. */
    void updatePosition(BookmarkEntry entry, boolean fromUi) {
        final ContentValues values = new ContentValues();
        values.put("parent", entry.getParentId());
        values.put("prev_id", entry.getPrevId());
        update(entry.getId(), values);
    }

    /** Writes the positions of the moved entries (BookmarkEntry objects) and their neighbours. */
    void removeEntries(List entries, boolean fromUi) {
        for (Object entry : entries) {
            updatePosition((BookmarkEntry) entry, fromUi);
        }
    }

    /** Deletes the rows of the given ids (Integer) and of their children. */
    void updateOrder(List ids, boolean fromUi) {
        final String[][] args = new String[ids.size()][];
        for (int i = 0; i < args.length; i++) {
            args[i] = new String[] { String.valueOf(ids.get(i)) };
        }
        post(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = BookmarkDatabase.getInstance().openWritableDatabase();
                if (db == null) return;
                for (String[] arg : args) {
                    db.delete("bookmark", "parent=?", arg);
                    db.delete("bookmark", "_id=?", arg);
                }
                BookmarkDatabase.getInstance().closeDatabase(db);
            }
        });
    }

    private void update(final int id, final ContentValues values) {
        post(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = BookmarkDatabase.getInstance().openWritableDatabase();
                if (db == null) return;
                db.update("bookmark", values, "_id=?", new String[] { String.valueOf(id) });
                BookmarkDatabase.getInstance().closeDatabase(db);
            }
        });
    }

    /** Writes wait until start() has run. */
    private void post(Runnable task) {
        if (workerHandler != null) workerHandler.post(task);
    }

    private static SparseArray loadAll() {
        SparseArray entries = new SparseArray();
        SQLiteDatabase db = BookmarkDatabase.getInstance().openWritableDatabase();
        if (db == null) return entries;
        Cursor cursor = db.query("bookmark", null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
            int parent = cursor.getInt(cursor.getColumnIndex("parent"));
            String title = cursor.getString(cursor.getColumnIndex("title"));
            long time = cursor.getLong(cursor.getColumnIndex("time"));
            BookmarkEntry entry;
            if (cursor.getInt(cursor.getColumnIndex("isfolder")) == 1) {
                entry = new BookmarkFolder(id, title, uuid, time, parent);
            } else {
                entry = new Bookmark(id, uuid, 0, title, time,
                        cursor.getString(cursor.getColumnIndex("url")), parent);
            }
            entry.setPrevId(cursor.getInt(cursor.getColumnIndex("prev_id")));
            entries.put(id, entry);
        }
        cursor.close();
        BookmarkDatabase.getInstance().closeDatabase(db);
        return entries;
    }
}
