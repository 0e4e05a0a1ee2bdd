/*
 * Persists bookmarks on a background thread and reports results to a listener on the thread that
 * created the manager. start launches a worker looper whose handler first loads every row. It then
 * serves insert, update, reorder, delete and move requests from the public methods in posting
 * order. Each request carries a notify flag; when the flag is set, the worker posts the result to
 * uiHandler, which calls the matching Listener method. The listener must be set before results
 * arrive, and requests must wait until the worker has created its handler.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;
import android.util.SparseArray;

import java.util.LinkedList;
import java.util.List;

class BookmarkManager {

    /**
     * Callbacks run on uiHandler's thread, and each one matches one result message.
     */
    interface Listener {
        void onReady();
        void onLoaded(SparseArray<BookmarkEntry> bookmarks);
        void onEntryInserted(BookmarkEntry entry);
        void onEntryChanged(int entryId, String title, String url, int previousId);
        void onEntriesDeleted(List<Pair<String, Boolean>> entries);
        void onPositionsUpdated(List<BookmarkEntry> entries);
        void onEntryMoved(BookmarkEntry entry);
    }

    private static final int MSG_LOAD_BOOKMARK = 1;
    private static final int MSG_INSERT_ENTRY = 2;
    private static final int MSG_DELETE_ENTRIES = 3;
    private static final int MSG_UPDATE_ENTRY = 4;
    private static final int MSG_UPDATE_POSITIONS = 5;
    private static final int MSG_MOVE_ENTRY = 6;

    /**
     * These result codes are handled by uiHandler. They share numbers with the worker codes, which
     * does not matter because each set goes to a different handler.
     */
    private static final int MSG_BOOKMARK_LOADED = MSG_LOAD_BOOKMARK;
    private static final int MSG_BOOKMARK_READY = 2;
    private static final int MSG_UI_INSERT_ENTRY = 3;
    private static final int MSG_UI_DELETE_ENTRIES = 4;
    private static final int MSG_UI_UPDATE_ENTRY = 5;
    private static final int MSG_UI_UPDATE_POSITIONS = 6;
    private static final int MSG_UI_MOVE_ENTRY = 7;

    private static BookmarkManager instance;
    private Listener listener = null;

    /**
     * Written on the UI thread by the ready message and read through isLoaded.
     */
    private boolean loaded = false;
    private Handler workerHandler = null;
    /**
     * A Handler built with no arguments binds to the looper of the thread that builds the manager,
     * so listener callbacks run there.
     */
    private final Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Always arrives before MSG_BOOKMARK_READY, because loadAll posts it before the
                // worker posts the ready message. If the database cannot be opened, this message
                // is skipped and only onReady fires.
                case MSG_BOOKMARK_LOADED: {
                    SparseArray<BookmarkEntry> bookmarks = (SparseArray<BookmarkEntry>) msg.obj;
                    listener.onLoaded(bookmarks);
                    break;
                }
                case MSG_BOOKMARK_READY:
                    // isLoaded turns true only here, on the UI thread.
                    loaded = true;
                    listener.onReady();
                    break;
                case MSG_UI_INSERT_ENTRY: {
                    BookmarkEntry entry = (BookmarkEntry) msg.obj;
                    listener.onEntryInserted(entry);
                    break;
                }
                case MSG_UI_DELETE_ENTRIES: {
                    List<Pair<String, Boolean>> entries = (List<Pair<String, Boolean>>) msg.obj;
                    listener.onEntriesDeleted(entries);
                    break;
                }
                case MSG_UI_UPDATE_ENTRY: {
                    BookmarkEntry entry = (BookmarkEntry) msg.obj;
                    // Folders have no URL, so onEntryChanged gets null for them.
                    String url = null;
                    if (!entry.isFolder()) {
                        url = ((BookmarkItem) entry).getUrl();
                    }
                    listener.onEntryChanged(entry.getId(), entry.getTitle(), url, entry.getPreviousId());
                    break;
                }
                case MSG_UI_UPDATE_POSITIONS: {
                    List<BookmarkEntry> entries = (List<BookmarkEntry>) msg.obj;
                    listener.onPositionsUpdated(entries);
                    break;
                }
                case MSG_UI_MOVE_ENTRY: {
                    BookmarkEntry entry = (BookmarkEntry) msg.obj;
                    listener.onEntryMoved(entry);
                    break;
                }
            }
        }
    };

    void start() {
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                // The worker needs its own looper before a Handler can be created on it.
                // workerHandler stays null until this runs, and every public request dereferences
                // it.
                Looper.prepare();
                workerHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // arg1 carries the notify flag, which sendToWorker encodes as 1 or 0.
                        boolean notify = msg.arg1 == 1;

                        switch (msg.what) {
                            case MSG_LOAD_BOOKMARK:
                                loadAll();
                                // Ready is posted even when loadAll returned early because the
                                // database could not be opened.
                                sendToUi(MSG_BOOKMARK_READY, 0, 0, null);
                                break;
                            case MSG_INSERT_ENTRY: {
                                BookmarkEntry entry = (BookmarkEntry) msg.obj;
                                insertEntry(entry);
                                if (notify) {
                                    sendToUi(MSG_UI_INSERT_ENTRY, 0, 0, entry);
                                }
                                break;
                            }
                            case MSG_DELETE_ENTRIES: {
                                List<Integer> entryIds = (List<Integer>) msg.obj;
                                List<Pair<String, Boolean>> entries = deleteEntries(entryIds);
                                if (notify) {
                                    sendToUi(MSG_UI_DELETE_ENTRIES, 0, 0, entries);
                                }
                                break;
                            }
                            case MSG_UPDATE_ENTRY: {
                                BookmarkEntry entry = (BookmarkEntry) msg.obj;
                                updateEntry(entry);
                                if (notify) {
                                    sendToUi(MSG_UI_UPDATE_ENTRY, 0, 0, entry);
                                }
                                break;
                            }
                            case MSG_UPDATE_POSITIONS: {
                                List<BookmarkEntry> entries = (List<BookmarkEntry>) msg.obj;
                                updatePositions(entries);
                                if (notify) {
                                    sendToUi(MSG_UI_UPDATE_POSITIONS, 0, 0, entries);
                                }
                                break;
                            }
                            case MSG_MOVE_ENTRY: {
                                BookmarkEntry entry = (BookmarkEntry) msg.obj;
                                updatePosition(entry);
                                if (notify) {
                                    sendToUi(MSG_UI_MOVE_ENTRY, 0, 0, entry);
                                }
                                break;
                            }
                        }
                    }
                };
                // Queued right after the handler exists, so the load runs ahead of any request
                // posted later.
                sendToWorker(MSG_LOAD_BOOKMARK, false, 0, null);
                Looper.loop();
            }
        });
        worker.setPriority(Thread.MIN_PRIORITY);
        worker.start();
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Created on the first call and shared afterwards.
     */
    static BookmarkManager getInstance() {
        if (instance == null) {
            instance = new BookmarkManager();
        }

        return instance;
    }

    boolean isLoaded() {
        return loaded;
    }

    /**
     * Requests return at once; the database work happens later on the worker.
     */
    void insert(BookmarkEntry entry, boolean notifyListener) {
        sendToWorker(MSG_INSERT_ENTRY, notifyListener, 0, entry);
    }

    void update(BookmarkEntry entry, boolean notifyListener) {
        sendToWorker(MSG_UPDATE_ENTRY, notifyListener, 0, entry);
    }

    void reorder(List<BookmarkEntry> entries, boolean notifyListener) {
        sendToWorker(MSG_UPDATE_POSITIONS, notifyListener, 0, entries);
    }

    void delete(List<Integer> entryIds, boolean notifyListener) {
        sendToWorker(MSG_DELETE_ENTRIES, notifyListener, 0, entryIds);
    }

    public void move(BookmarkEntry entry, boolean notifyListener) {
        sendToWorker(MSG_MOVE_ENTRY, notifyListener, 0, entry);
    }

    /**
     * notify becomes arg1 as 1 or 0; the worker ignores arg2.
     */
    private void sendToWorker(int msgWhat, boolean notify, int msgArg2, Object msgObj) {
        workerHandler.obtainMessage(msgWhat, notify ? 1 : 0, msgArg2, msgObj).sendToTarget();
    }

    private void sendToUi(int msgWhat, int msgArg1, int msgArg2, Object msgObj) {
        uiHandler.obtainMessage(msgWhat, msgArg1, msgArg2, msgObj).sendToTarget();
    }

    /**
     * Reads every row of the bookmark table into a SparseArray keyed by id and posts it to the UI
     * thread. Folders are built without their stored parent column, so they get parent -1. Items
     * keep their parent and take v_cnt as their score. If the database cannot be opened, the
     * method returns without posting anything.
     */
    private void loadAll() {
        BookmarkDatabase database = BookmarkDatabase.getInstance();
        SQLiteDatabase db = database.openWritableDatabase();
        if (db == null) {
            return;
        }

        // There is no selection or ordering, so rows come back in whatever order SQLite returns
        // them, and children may be read before their folders.
        Cursor cursor = db.query("bookmark", null, null, null, null, null, null);
        SparseArray<BookmarkEntry> bookmarks = new SparseArray<>();
        while (cursor.moveToNext()) {
            boolean isFolder = cursor.getInt(cursor.getColumnIndex("isfolder")) == 1;
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
            int parent = cursor.getInt(cursor.getColumnIndex("parent"));
            String title = cursor.getString(cursor.getColumnIndex("title"));
            long time = cursor.getLong(cursor.getColumnIndex("time"));
            int previousId = cursor.getInt(cursor.getColumnIndex("prev_id"));
            BookmarkEntry entry;
            if (!isFolder) {
                String url = cursor.getString(cursor.getColumnIndex("url"));
                entry = new BookmarkItem(id, uuid, parent, title, url, time, previousId)
                        .setScore(cursor.getInt(cursor.getColumnIndex("v_cnt")));
            } else {
                entry = new BookmarkFolder(id, uuid, title, time, previousId);
            }
            // SparseArray.put replaces, so a repeated _id keeps only the last row read.
            bookmarks.put(entry.getId(), entry);
        }
        cursor.close();
        database.closeDatabase(db);

        sendToUi(MSG_BOOKMARK_LOADED, 0, 0, bookmarks);
    }

    /**
     * Writes every column except v_cnt, and writes url only for items. The entry's own id becomes
     * the row's _id.
     */
    private void insertEntry(BookmarkEntry entry) {
        ContentValues values = new ContentValues();
        values.put("_id", entry.getId());
        values.put("uuid", entry.getUuid());
        values.put("parent", entry.getParentId());
        values.put("time", entry.getTime());
        values.put("isfolder", entry.isFolder() ? 1 : 0);
        values.put("title", entry.getTitle());
        values.put("prev_id", entry.getPreviousId());
        if (entry instanceof BookmarkItem) {
            values.put("url", ((BookmarkItem) entry).getUrl());
        }

        BookmarkDatabase database = BookmarkDatabase.getInstance();
        SQLiteDatabase db = database.openWritableDatabase();
        if (db == null) {
            return;
        }

        db.insert("bookmark", null, values);
        database.closeDatabase(db);
    }

    /**
     * For each id, the uuid and folder flag are read first so the listener can be told what went
     * away. Then the rows whose parent is that id are deleted, followed by the row itself.
     * Example: deleting [7], where folder 7 holds items 8 and 9, yields [(uuid of 7, true)] and
     * removes rows 7, 8 and 9; grandchildren are not touched. Ids with no row add no pair.
     */
    private List<Pair<String, Boolean>> deleteEntries(List<Integer> entryIds) {
        List<Pair<String, Boolean>> entries = new LinkedList<>();
        BookmarkDatabase database = BookmarkDatabase.getInstance();
        SQLiteDatabase db = database.openWritableDatabase();
        if (db == null) {
            return entries;
        }

        for (int id : entryIds) {
            Cursor cursor = db.query("bookmark", new String[]{"uuid", "isfolder"}, "_id=?",
                    new String[]{String.valueOf(id)}, null, null, null);
            if (cursor.moveToNext()) {
                String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
                boolean folder = cursor.getInt(cursor.getColumnIndex("isfolder")) == 1;
                entries.add(new Pair<>(uuid, folder));
            }
            cursor.close();

            db.delete("bookmark", "parent=?", new String[]{String.valueOf(id)});
            db.delete("bookmark", "_id=?", new String[]{String.valueOf(id)});
        }
        database.closeDatabase(db);

        return entries;
    }

    /**
     * Writes only fields that look set. Parent 0, time 0, a null title and a null URL are skipped,
     * so those columns keep their stored values. v_cnt is always written for items. prev_id is not
     * touched here; move and reorder handle positions.
     */
    private void updateEntry(BookmarkEntry entry) {
        ContentValues values = new ContentValues();
        if (entry.getParentId() != 0) {
            values.put("parent", entry.getParentId());
        }
        if (entry.getTime() != 0) {
            values.put("time", entry.getTime());
        }
        if (entry.getTitle() != null) {
            values.put("title", entry.getTitle());
        }
        if (entry instanceof BookmarkItem) {
            BookmarkItem item = (BookmarkItem) entry;
            String url = item.getUrl();
            if (url != null) {
                values.put("url", url);
            }
            values.put("v_cnt", item.getScore());
        }

        BookmarkDatabase database = BookmarkDatabase.getInstance();
        SQLiteDatabase db = database.openWritableDatabase();
        if (db == null) {
            return;
        }

        // Keyed by _id; an id with no row updates nothing.
        db.update("bookmark", values, "_id=?", new String[]{String.valueOf(entry.getId())});
        database.closeDatabase(db);
    }

    private void updatePositions(List<BookmarkEntry> entries) {
        // One ContentValues is reused, so every row in the batch gets the same time stamp, while
        // parent and prev_id are overwritten for each entry.
        ContentValues values = new ContentValues();
        values.put("time", System.currentTimeMillis());

        BookmarkDatabase database = BookmarkDatabase.getInstance();
        SQLiteDatabase db = database.openWritableDatabase();
        if (db == null) {
            return;
        }

        for (BookmarkEntry entry : entries) {
            values.put("parent", entry.getParentId());
            values.put("prev_id", entry.getPreviousId());
            db.update("bookmark", values, "_id=?", new String[]{String.valueOf(entry.getId())});
        }
        database.closeDatabase(db);
    }

    /**
     * Unlike updatePositions, this writes only parent and prev_id and leaves time unchanged.
     */
    private void updatePosition(BookmarkEntry entry) {
        ContentValues values = new ContentValues();
        values.put("parent", entry.getParentId());
        values.put("prev_id", entry.getPreviousId());

        BookmarkDatabase database = BookmarkDatabase.getInstance();
        SQLiteDatabase db = database.openWritableDatabase();
        if (db == null) {
            return;
        }

        db.update("bookmark", values, "_id=?", new String[]{String.valueOf(entry.getId())});
        database.closeDatabase(db);
    }
}
