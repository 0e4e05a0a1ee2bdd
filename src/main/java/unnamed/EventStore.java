/*
 * Persists event records across processes as one JSON array string in a preference file, so they
 * can be replayed into EventLogger later. addRecord serialises a record and appends it on an
 * AsyncTask, and flushPending, called from EventLogger.onExit, reads every record back, reposts it
 * through EventLogger and then clears the store. Every read and write of the array is guarded by
 * the EventStore class lock.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import com.opera.android.utilities.PreferenceManager;
import com.opera.android.utilities.SystemUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventStore {
    /**
     * A new manager is built on each call, opened under a fixed file name with
     * Context.MODE_MULTI_PROCESS.
     */
    private static PreferenceManager createPreferences() {
        return new PreferenceManager(
                "multi_process_event_logger",
                SystemUtil.getContext(),
                Context.MODE_MULTI_PROCESS);
    }
    /**
     * Returns null when nothing is stored or the stored text is not a valid JSON array, so callers
     * treat unreadable storage as empty.
     */
    private static synchronized JSONArray loadRecords() {
        PreferenceManager preferences = createPreferences();
        JSONArray result = null;
        String storage;

        try {
            storage = preferences.getString(
                    "statistic_records_key", "");
            if (!storage.equals("")) {
                result = new JSONArray(storage);
            }
        } catch (JSONException corruptedStorage) {}

        return result;
    }

    /**
     * A null array clears the store instead of being written.
     */
    private static synchronized void saveRecords(JSONArray records) {
        if (records == null) {
            clearRecords();
            return;
        }

        PreferenceManager preferences = createPreferences();
        preferences.putString("statistic_records_key", records.toString(),
                false);
        preferences.commit();
    }

    private static void clearRecords() {
        PreferenceManager preferences = createPreferences();

        preferences.clear();
        preferences.commit();
    }

    /**
     * Replays oldest first: DURATION records go to logDuration and the rest to logRecord with
     * their stored flag. Storage is cleared even when a record fails to parse, and replayed
     * records are only posted, so if EventLogger was never initialised they are dropped yet still
     * removed here.
     */
    static synchronized void flushPending() {
        try {
            JSONArray records = loadRecords();
            for (int i = 0; records != null && i < records.length(); ++i) {
                JSONObject record = (JSONObject) records.get(i);
                EventLogger.Scope scope = EventLogger.Scope.valueOf(record.optString("scope"));
                if (scope == EventLogger.Scope.DURATION) {
                    EventLogger.logDuration(record.optString("event"),
                            record.opt("value"), record.optLong("duration"));
                    continue;
                }
                EventLogger.logRecord(scope, record.optBoolean("drarinoBackendOnly"),
                        record.optString("event"), record.opt("value"));
            }
        } catch (JSONException e) {}

        clearRecords();
    }

    public static void addRecord(final EventLogger.Scope scope, boolean drarinoBackendOnly, String event, Object value) {
        JSONObject record = new JSONObject();

        try {
            record.put("scope", scope);
            record.put("drarinoBackendOnly", drarinoBackendOnly);
            record.put("event", event);
            record.put("value", value);
        } catch (JSONException e) {
            record = null;
            return;
        }

        enqueue(record);
    }

    private static void enqueue(final JSONObject record) {
        (new AsyncTask<JSONObject, Void, Void>() {
            @Override
            protected Void doInBackground(JSONObject... records) {
                if (records != null) {
                    for (JSONObject record : records) {
                        // Holding the class lock across load, append and save keeps two tasks, or
                        // a task and flushPending, from reading the same array and losing one
                        // another's append.
                        synchronized (EventStore.class) {
                            JSONArray data = loadRecords();
                            if (data == null) {
                                data = new JSONArray();
                            }

                            data.put(record);
                            saveRecords(data);
                        }
                    }
                }
                return null;
            }
        }).execute(record);
    }
}
