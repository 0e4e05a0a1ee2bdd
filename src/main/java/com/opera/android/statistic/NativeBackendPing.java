/*
 * Accumulates statistic records as a JSON object that merges repeated names into counters,
 * persists it in shared preferences and serves it as the payload of a periodic ping. While a
 * payload is in flight, new records go to a separate pending object so the sent object stays
 * unchanged; onSuccess clears the sent records while onFailure keeps them, and both then fold the
 * pending records back in. Sending is allowed once the period has passed since the last success
 * and no more than five failures in a row have occurred.
 */
package com.opera.android.statistic;

import com.opera.android.utilities.CommandLine;

import android.content.Context;
import android.content.SharedPreferences;

import com.opera.android.utilities.SystemUtil;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class NativeBackendPing extends Ping {
    private static final String PREFERENCE_KEY_DATA = "_statistic_records_key";
    /**
     * Minimum time between successful sends in milliseconds, set by the subclass.
     */
    private final long periodMillis;
    private long lastSendTime;
    /**
     * Failures since the last success, kept only in memory.
     */
    private int failCount;
    private boolean sending;
    private JSONObject records = new JSONObject();
    // Collects records while a payload is being sent
    private JSONObject pendingRecords = new JSONObject();
    
    public NativeBackendPing(long periodMillis) {
        this.periodMillis = periodMillis;
        // Runs from the constructor, so a subclass getPingName must not rely on subclass fields.
        loadRecords();
    }
    
    /**
     * Appends value after oldValue in a copy made by reparsing oldValue's text, so neither input
     * changes; a JSON error returns null, which mergeValue treats as no change.
     */
    private JSONArray mergeArrays(JSONArray value, JSONArray oldValue) {
        try {
            JSONArray clone = new JSONArray(oldValue.toString());
            for (int i=0; i<value.length(); i++) {
                clone.put(value.get(i));
            }
            return clone;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Merges value's entries into a copy of oldValue; bare string values first become {string: 1}
     * counters, so repeated strings count occurrences.
     */
    private JSONObject mergeObjects(JSONObject value, JSONObject oldValue) {
        try {
            JSONObject clone = new JSONObject(oldValue.toString());
            for (Iterator<String> it = value.keys(); it.hasNext(); ) {
                String k = it.next();
                Object v = value.get(k);
                if (v instanceof String) {
                    v = new JSONObject().put((String) v, 1);
                }
                mergeValue(clone, k, v);
            }
            return clone;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Combines by type: integers are summed, objects merged key by key, arrays concatenated, and
     * an existing string becomes a counter first. Existing {"a":2} merged with {"a":3,"b":"x"}
     * gives {"a":5,"b":{"x":1}}. Mismatched types keep the existing value.
     */
    private synchronized void mergeValue(JSONObject object, String name, Object value) {
        try {
            Object existing = object.opt(name);
            if (existing != null) {
                if (existing instanceof String) {
                    existing = new JSONObject().put((String) existing, 1);
                }
                if (existing instanceof Integer && value instanceof Integer) {
                    value = (Integer) existing + (Integer) value;
                } else if (existing instanceof JSONObject && value instanceof JSONObject) {
                    value = mergeObjects((JSONObject) value, (JSONObject) existing);
                } else if (existing instanceof JSONArray && value instanceof JSONArray) {
                    value = mergeArrays((JSONArray) value, (JSONArray) existing);
                } else {
                    assert false;  // should not happen
                    return;
                }
            }
            if (value != null) {
                object.put(name, value);
            }
        } catch (JSONException e) {
        }
    }

    private synchronized void onSendComplete(boolean success) {
        sending = false;
        // Success drops the records that were sent; on failure they stay and go out with the next
        // payload.
        if (success) {
            resetRecords();
            lastSendTime = System.currentTimeMillis();
            failCount = 0;
        } else {
            ++failCount;
        }
        // Records collected during the send are merged back in either case.
        flushPending();
    }

    private synchronized JSONObject getActiveRecords() {
        // Sends writes during a send to pendingRecords so records, which the payload was built
        // from, stays as sent.
        return sending ? pendingRecords : records;
    }

    @Override
    public synchronized void buildPayload() throws JSONException {
        // From here addRecord writes to pendingRecords; the payload is a one-element array such as
        // [{"k":1}].
        sending = true;
        JSONArray array = new JSONArray();
        array.put(records);
        payload = array.toString();
    }

    private synchronized void flushPending() {
        if (sending) {
            assert false;  // should not happen
        } else if (pendingRecords.length() > 0) {
            // Pending entries merge into records with the same rules as addRecord; if the merge
            // fails, records starts empty and the pending entries are cleared anyway.
            records = mergeObjects(pendingRecords, records);
            if (records == null) {
                records = new JSONObject();
            }
            pendingRecords = new JSONObject();
        }
    }

    private synchronized void loadRecords() {
        SharedPreferences sp = getPreferences();
        try {
            // An empty string means nothing was saved; a parse error discards the stored data.
            String s = sp.getString(getPingName() + PREFERENCE_KEY_DATA, "");
            if (!s.equals("")) {
              records = new JSONObject(s);
            }
        } catch (JSONException e) {
        	resetRecords();
        }
    }

    @Override
    public synchronized void onFailure() {
        onSendComplete(false);
    }

    @Override
    public synchronized void onSuccess() {
        onSendComplete(true);
    }

    @Override
    public String getUrl() {
        // The server base can be overridden by the ping-server-url command-line value.
        return CommandLine.getInstance().getString("ping-server-url", "https://startup.example") + "/next/stat.php";
    }

    @Override
    public synchronized boolean shouldSend() {
        long now = System.currentTimeMillis();
        // lastSendTime starts at 0, so the first check passes at once; a failCount of 6 or more
        // blocks sending, and only onSuccess resets it.
        return now - lastSendTime >= periodMillis && failCount <= 5;
    }

    public synchronized void addRecord(String name, Object value) {
        assert name != null;
        JSONObject object = getActiveRecords();
        try {
            // Null or an empty string counts as 1, a Map becomes an object and a string s becomes
            // {s:1}; integers, objects and arrays pass as they are, and any other type is dropped.
            // Calling addRecord("k","foo") twice yields {"k":{"foo":2}}.
            if (value == null || value instanceof String && value.equals("")) {
                value = 1;
            } else if (value instanceof Map) {
                value = new JSONObject((Map) value);
            } else if (value instanceof String) {
                value = new JSONObject().put((String) value, 1);
            } else if (!(value instanceof Integer || value instanceof JSONObject || value instanceof JSONArray)) {
                return;
            }
            mergeValue(object, name, value);
        } catch (JSONException e) {
        }
    }

    protected abstract String getPingName();

    private SharedPreferences getPreferences() {
        final Context activity = SystemUtil.getContext();
        return activity.getSharedPreferences(getPingName() + "_native_backend_ping",
                Context.MODE_PRIVATE);
    }

    private synchronized void resetRecords() {
        records = new JSONObject();
    }
    
    public synchronized void save(boolean fast) {
        SharedPreferences.Editor ed = getPreferences().edit();
        // Only records is saved; entries waiting in pendingRecords during a send are not.
        String value = records.toString();
        ed.putString(getPingName() + PREFERENCE_KEY_DATA, value);
        // apply writes asynchronously, while commit blocks until the write is done.
        if (fast) {
            ed.apply();
        } else {
            ed.commit();
        }
    }
}
