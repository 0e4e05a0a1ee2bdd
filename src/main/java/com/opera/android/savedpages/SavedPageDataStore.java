/*
 * Keeps the saved-pages table in SQLite in step with the in-memory model by running each database
 * operation on one worker thread and posting results back through a handler on the thread that
 * created the singleton. initialize starts the worker, whose first task is a load that sends every
 * row to the listener as an entry and then marks loading finished. The add, update and remove
 * methods queue request messages to the worker, which runs the matching do method and, when the
 * caller asked for notification, posts a result message back. Each do method opens the database
 * through SavedPageDBManager and closes it again on its normal path.
 */
package com.opera.android.savedpages;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import com.opera.android.utilities.OpLog;

import java.util.LinkedList;
import java.util.List;

class SavedPageDataStore {

    /**
     * Called on the UI handler's thread: loadedFromDB once for each row read at startup,
     * updatedFromUI after a notified update has been written.
     */
    interface DataStoreListener {
        void loadedFromDB(SavedPageEntry entry);
        void updatedFromUI();
    }

    /**
     * Set by initSavedPageDataStore; the UI handler calls it without a null check, so it has to be
     * set before loaded rows start arriving.
     */
    private DataStoreListener mListener = null;
    /**
     * Written only on the UI handler's thread, when the loading-finished message is handled.
     */
    private boolean mSavedPageLoaded = false;
    /**
     * Bound to the worker thread's Looper and null until the thread started in initialize assigns
     * it, so the queueing methods depend on initialize having run first.
     */
    private Handler mDBThreadHandler = null;

    private static SavedPageDataStore sInstance;

    /**
     * Request codes read by the worker handler; they reuse the same numbers as the result codes
     * below, which works because each set goes to a different handler.
     */
    private static final int ACTION_LOAD_FROM_DB = 1;
    private static final int ACTION_ADD_IN_DB = 2;
    private static final int ACTION_REMOVE_FROM_DB = 3;
    private static final int ACTION_UPDATE_IN_DB = 4;
    private static final int ACTION_MOVE_IN_DB = 5;

    private static final int ACTION_LOADED_FROM_DB = 1;
    private static final int ACTION_LOADING_FINISHED = 2;
    private static final int ACTION_ADDED_IN_DB = 3;
    private static final int ACTION_REMOVED_FROM_DB = 4;
    private static final int ACTION_UPDATED_IN_DB = 5;
    private static final int ACTION_MOVED_IN_DB = 6;

    /**
     * Looper.prepare has to come before the Handler is created so that the no-argument Handler
     * binds to this worker thread's message queue.
     */
    void initialize() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                mDBThreadHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        boolean notifyUIThread = false;
                        // arg1 carries the caller's notify flag, encoded as 1 or 0 by
                        // actionOnDataStore.
                        if(msg.arg1 == 1) {
                            notifyUIThread = true;
                        }
                        switch (msg.what) {
                            case ACTION_LOAD_FROM_DB: {
                                // Both the per-row messages and this finished message go to the
                                // same UI handler in order, so it is handled last and
                                // loadingFinished turns true only after every row was delivered;
                                // it is sent regardless of the notify flag.
                                doLoadFromDB();
                                // the loading finishes
                                updateUIThread(ACTION_LOADING_FINISHED, 0, 0, null);
                            } break;
                            case ACTION_ADD_IN_DB: {
                                SavedPageEntry newEntry = (SavedPageEntry) msg.obj;
                                // A failed insert is only logged inside doAddToDB, so the added
                                // notification below still goes out when one was requested.
                                doAddToDB(newEntry);
                                if(notifyUIThread) {
                                    //notify the ui thread
                                    updateUIThread(ACTION_ADDED_IN_DB, 0, 0, newEntry);
                                }
                            } break;
                            case ACTION_REMOVE_FROM_DB: {
                                List<Integer> removingMap = (List<Integer>) msg.obj;
                                // Each pair holds the uuid and folder flag of an id that was found
                                // before it was deleted.
                                List<Pair<String, Boolean>> removedList  = doRemoveFromDB(removingMap);
                                if(notifyUIThread) {
                                    updateUIThread(ACTION_REMOVED_FROM_DB, 0, 0, removedList);
                                }
                            } break;
                            case ACTION_UPDATE_IN_DB: {
                                SavedPageEntry updatingEntry = (SavedPageEntry) msg.obj;
                                doUpdateDB(updatingEntry);
                                if(notifyUIThread) {
                                    updateUIThread(ACTION_UPDATED_IN_DB, 0, 0, updatingEntry);
                                }
                            } break;
                            case ACTION_MOVE_IN_DB: {
                                // The target parent id travels in arg2, the slot that
                                // actionOnDataStore fills from its own arg1 parameter.
                                int parent = msg.arg2;
                                List<Integer> entryIdList = (List<Integer>) msg.obj;
                                doMoveInDB(entryIdList, parent);
                                if(notifyUIThread) {
                                    updateUIThread(ACTION_MOVED_IN_DB, parent, 0, entryIdList);
                                }
                            } break;
                        }
                    }
                };

                // Queued before the loop starts, so loading is the first message the worker
                // handles; notify is false because loading reports through its own result
                // messages.
                actionOnDataStore(ACTION_LOAD_FROM_DB, false, 0, null);

                Looper.loop();
            }
        }).start();
    }

    void initSavedPageDataStore(DataStoreListener listener) {
        mListener = listener;
    }

    static SavedPageDataStore getInstance() {
        if(sInstance == null) {
            sInstance = new SavedPageDataStore();
        }
        return sInstance;
    }

    boolean loadingFinished() {
        return mSavedPageLoaded;
    }

    void addSavedPage(SavedPageEntry entry, boolean notify) {
        actionOnDataStore(ACTION_ADD_IN_DB, notify, 0, entry);
    }

    void updateSavedPage(SavedPageEntry entry, boolean notify) {
        actionOnDataStore(ACTION_UPDATE_IN_DB, notify, 0, entry);
    }

    void removeSavedPageEntries(List<Integer> entryIdList, boolean notify) {
        actionOnDataStore(ACTION_REMOVE_FROM_DB, notify, 0, entryIdList);
    }

    /**
     * Packs the notify flag into message arg1 and the caller's arg1 into message arg2; a notified
     * move to folder 7 would become what 5, arg1 1, arg2 7.
     */
    private void actionOnDataStore(int action, boolean notify, int arg1, Object entry) {
        Message msg = mDBThreadHandler.obtainMessage(action, notify ? 1 : 0, arg1, entry);
        msg.sendToTarget();
    }

    private void updateUIThread(int action, int arg1, int arg2, Object entry) {
        Message msg = mUIThreadHandler.obtainMessage(action, arg1, arg2, entry);
        msg.sendToTarget();
    }

    /**
     * Built with the no-argument constructor, so it binds to the Looper of the thread that
     * constructs the singleton, which therefore needs one; it handles three of the result codes.
     */
    private final Handler mUIThreadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ACTION_LOADED_FROM_DB: {
                    SavedPageEntry entry = (SavedPageEntry) msg.obj;
                    mListener.loadedFromDB(entry);
                } break;
                case ACTION_LOADING_FINISHED: {
                    mSavedPageLoaded = true;
                } break;
                case ACTION_UPDATED_IN_DB: {
                    mListener.updatedFromUI();
                }break;
            }
        }
    };

    private void doLoadFromDB() {
        SQLiteDatabase db = SavedPageDBManager.getInstance().openRWDatabase();
        if (db == null) {
            return;
        }
        // Reads all rows ordered by the time column ascending, so older entries reach the listener
        // first.
        Cursor cursor = db.query("savedpage",
                null, null, null, null, null, "time");

        // Each row is posted as its own message, so the listener receives entries one by one while
        // the cursor is still being read.
        while (cursor.moveToNext()) {
            boolean isFolder = cursor.getInt(cursor.getColumnIndex("isfolder")) == 1;
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
            int parent = cursor.getInt(cursor.getColumnIndex("parent"));
            String title = cursor.getString(cursor.getColumnIndex("title"));
            long timeStamp = cursor.getLong(cursor.getColumnIndex("time"));
            long fileSize = cursor.getLong(cursor.getColumnIndex("filesize"));
            String fileName = cursor.getString(cursor.getColumnIndex("filename"));

            SavedPageEntry newEntry;
            if (!isFolder) {
                String url = cursor.getString(cursor.getColumnIndex("url"));
                newEntry = new SavedPage(id, uuid, parent, title, timeStamp, url, fileName, fileSize);
            } else {
                // Folder rows keep only id, uuid, title and time; the stored parent, filename and
                // filesize are dropped because the folder constructor fixes parent at -1 and size
                // at 0.
                newEntry = new SavedPageFolder(id, uuid, title, timeStamp);
            }
            updateUIThread(ACTION_LOADED_FROM_DB, 0, 0, newEntry);

        }
        cursor.close();
        SavedPageDBManager.getInstance().closeDB(db);
    }

    private void doAddToDB(SavedPageEntry newEntry) {
        ContentValues values = new ContentValues();

        // The caller supplies the _id; if the database rejects the row, insertOrThrow throws
        // SQLException, which is caught and logged below.
        values.put("_id", newEntry.getID());
        values.put("uuid", newEntry.getUUID());
        values.put("parent", newEntry.getParent());
        values.put("time", newEntry.getTimeStamp());
        values.put("isfolder", newEntry.isFolder() ? 1: 0);
        values.put("title", newEntry.getTitle());
        values.put("filename", newEntry.getFileName());
        values.put("filesize", newEntry.getFileSize());
        // Only pages have a url, so folder rows are inserted without that column.
        if(newEntry instanceof SavedPage) {
            values.put("url", ((SavedPage) newEntry).getUrl());
        }

        try {
            SQLiteDatabase db = SavedPageDBManager.getInstance().openRWDatabase();
            if (db == null) {
                return;
            }
            db.insertOrThrow("savedpage", null, values);
            SavedPageDBManager.getInstance().closeDB(db);
        } catch (SQLException e) {
            OpLog.logException(e);
        }
    }

    private List<Pair<String, Boolean>> doRemoveFromDB(List<Integer> removedIdList) {
        List<Pair<String, Boolean>> removedUuidList = new LinkedList<>();

        SQLiteDatabase db = SavedPageDBManager.getInstance().openRWDatabase();
        if (db == null) {
            return removedUuidList;
        }

        // An id that matches no row adds no pair but still goes through both deletes.
        for(Integer id : removedIdList) {
            Cursor c = db.query("savedpage", new String[]{"uuid", "isfolder"},
                    "_id=?", new String[]{String.valueOf(id)},
                    null, null, null);
            if (c.moveToNext()) {
                String uuid = c.getString(c.getColumnIndex("uuid"));
                boolean isFolder = c.getInt(c.getColumnIndex("isfolder")) == 1;
                removedUuidList.add(new Pair<>(uuid, isFolder));
            }
            // The child delete below matches rows whose parent equals this id, so it reaches
            // direct children only, not entries nested inside a subfolder.
            c.close();

            //remove all of the subentries of a folder
            db.delete("savedpage",
                    "parent=?",
                    new String[] {id.toString()});

            //remove the entry itself
            db.delete("savedpage",
                            "_id=?",
                            new String[]{id.toString()});
        }
        SavedPageDBManager.getInstance().closeDB(db);

        return removedUuidList;
    }

    private void doUpdateDB(SavedPageEntry updatedEntry) {
        ContentValues values = new ContentValues();
        // Builds a partial update in which zero numbers and null strings mean leave the column
        // unchanged, so parent 0 or time 0 can't be written this way; an entry with parent 0, time
        // 0 and title News updates only the title.
        if(updatedEntry.getParent() != 0) {
            values.put("parent", updatedEntry.getParent());
        }
        if(updatedEntry.getTimeStamp() != 0) {
            values.put("time", updatedEntry.getTimeStamp());
        }
        if(updatedEntry.getTitle() != null) {
            values.put("title", updatedEntry.getTitle());
        }
        if(updatedEntry instanceof SavedPage) {
            String url = ((SavedPage) updatedEntry).getUrl();
            if(url != null) {
                values.put("url", url);
            }
            String shortName = ((SavedPage) updatedEntry).getFileName();
            if(shortName != null) {
                values.put("filename", shortName);
            }
        }

        SQLiteDatabase db = SavedPageDBManager.getInstance().openRWDatabase();
        if (db == null) {
            return;
        }
        db.update("savedpage", values, "_id=?",
                    new String[] {String.valueOf(updatedEntry.getID())});
        SavedPageDBManager.getInstance().closeDB(db);
    }

    private void doMoveInDB(List<Integer> movedIds, int newParent) {
        ContentValues values = new ContentValues();
        values.put("parent", newParent);
        // One timestamp is taken for the whole batch, so every moved row gets the same parent and
        // the same time.
        values.put("time", System.currentTimeMillis());

        SQLiteDatabase db = SavedPageDBManager.getInstance().openRWDatabase();
        if (db == null) {
            return;
        }
        for(Integer id : movedIds) {
            db.update("savedpage", values, "_id=?",
                    new String[]{id.toString()});
        }
        SavedPageDBManager.getInstance().closeDB(db);
    }
}
