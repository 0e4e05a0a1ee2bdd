/*
 * Collects counted statistic events into a JSON record, saves it in the "native_backend_ping"
 * preferences and posts it from time to time. While a request is in flight, new events go to
 * newRecords instead of records. On success, records is cleared and newRecords becomes the new
 * records. On error, newRecords is merged into records so the next attempt sends both. When values
 * share a key, integers are added, strings become {string:1} counters merged key by key, and
 * arrays are joined. shouldSend limits sending by failure count and by calendar day.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class StatisticPing extends PingRequest {
    private JSONObject extraData;
    private JSONObject records;
    private JSONObject newRecords;
    private final Handler handler;
    private final Context context;

    StatisticPing(Context context, Handler handler, boolean started) {
        this.records = new JSONObject();
        this.newRecords = new JSONObject();
        this.handler = handler;
        this.context = context;
        this.started = started;
        SharedPreferences pref = getPrefs();
        // An empty saved string keeps the new empty object; JSON that cannot be parsed resets
        // records and drops what was saved.
        try {
            lastAttempt = pref.getLong("lastping", 0L);
            String loadedInfo = pref.getString("statistic_records_key", "");
            String msg = "load statistic data:" + loadedInfo;
            if (!loadedInfo.equals("")) {
                records = new JSONObject(loadedInfo);
            }
        } catch (JSONException e) {
            resetRecords();
            String errMsg = "load statistic data failed: " + e.getMessage();
        }
    }

    /**
     * The result starts as a copy of json2, and json1's elements are added after it.
     * addRecordInternal passes the old value first, so old [a] plus new [b] gives [b, a]. On
     * failure it returns null, and the caller then keeps the old value.
     */
    private static JSONArray combineArrays(JSONArray json1, JSONArray json2) {
        JSONArray result = null;
        try {
            result = new JSONArray(json2.toString());
            int length = json1.length();
            for (int i = 0; i < length; i++) {
                result.put(json1.get(i));
            }
            return result;
        } catch (JSONException e) {
            String errMsg = "combineJSONArray failed" + e.getMessage();
            return null;
        }
    }

    /**
     * Copies oldRecord through a string round trip, so the argument itself is not changed. Each
     * string value in newRecord is counted as {value:1} before merging; the method returns null if
     * anything fails.
     */
    private JSONObject mergeRecords(JSONObject newRecord, JSONObject oldRecord) {
        JSONObject result = null;
        try {
            result = new JSONObject(oldRecord.toString());
            Iterator<String> iterator = newRecord.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                Object newValue = newRecord.get(key);
                if (newValue instanceof String) {
                    newValue = new JSONObject().put((String) newValue, 1);
                }
                addRecordInternal(result, key, newValue);
            }
        } catch (JSONException e) {
            String errMsg = "mergeRecords failed" + e.getMessage();
            result = null;
        }
        return result;
    }

    /**
     * Normalizes the value first: null or "" becomes 1, any other string becomes {string:1}, and
     * Integer or JSONObject is kept as is. Any other type, such as Long, is dropped. For example,
     * adding ("click","home") twice gives {"click":{"home":2}}.
     */
    private synchronized void addRecord(String key, Object value) {
        Object record;
        Object value2 = value;
        assert key != null;
        try {
            if (value2 == null) {
                value2 = 1;
            } else if (value2 instanceof String) {
                if (value2.equals("")) {
                    value2 = 1;
                } else {
                    value2 = new JSONObject().put((String) value2, 1);
                }
            } else if (!(value2 instanceof Integer) && !(value2 instanceof JSONObject)) {
                return;
            }
            JSONObject currentRecord = currentRecords();
            record = value2;
            addRecordInternal(currentRecord, key, record);
        } catch (JSONException e) {
            String errMsg = "addNewRecord failed: " + e.getMessage();
        }
    }

    /**
     * An existing string is first turned into {string:1}. Then two integers are added (3 and 1
     * give 4), two objects are merged recursively and two arrays are joined. If the types do not
     * match, the stored value is left untouched. An absent key stores the value as given.
     */
    private synchronized void addRecordInternal(JSONObject record, String key, Object value) {
        try {
            Object preRecord = record.opt(key);
            if (preRecord != null) {
                if (preRecord instanceof String) {
                    preRecord = new JSONObject().put((String) preRecord, 1);
                }
                if ((preRecord instanceof Integer) && (value instanceof Integer)) {
                    value = ((Integer) preRecord) + ((Integer) value);
                } else if ((preRecord instanceof JSONObject) && (value instanceof JSONObject)) {
                    value = mergeRecords((JSONObject) value, (JSONObject) preRecord);
                } else if ((preRecord instanceof JSONArray) && (value instanceof JSONArray)) {
                    value = combineArrays((JSONArray) preRecord, (JSONArray) value);
                } else {
                    assert false;
                    return;
                }
            }
            // null means a nested merge failed, and the earlier value stays in place.
            if (value != null) {
                record.put(key, value);
            }
        } catch (JSONException e) {
            String errMsg = "internalAddNewRecord failed" + e.getMessage();
        }
    }

    /**
     * JSONObject.accumulate stores the first value plain, turns it into an array when a second
     * value arrives and appends any further ones. Null and empty strings are refused.
     */
    private synchronized void addRecordNoCalc(String key, Object value) {
        assert key != null;
        if (value == null || (value instanceof String) && value.equals("")) {
            String errMsg = "the value of event without calculating should not be empty: " + key;
            return;
        }
        try {
            JSONObject record = currentRecords();
            record.accumulate(key, value);
        } catch (JSONException e) {
            String errMsg2 = "addNewRecordNoCalcul failed: " + e.getMessage();
        }
    }

    /**
     * Runs only when there are records; otherwise data keeps its previous value. uid and app_key
     * are added to records itself, so they are also saved. The payload is an array holding
     * records, followed by extraData when it is set.
     */
    private synchronized void buildPayload() {
        if (records.length() > 0) {
            try {
                JSONArray statisticLog = new JSONArray();
                if (!records.has("uid")) {
                    records.put("uid", DeviceIds.getUid(context));
                }
                if (!records.has("app_key")) {
                    records.put("app_key", DeviceIds.getAppId());
                }
                statisticLog.put(records);
                if (extraData != null) {
                    statisticLog.put(extraData);
                }
                data = statisticLog.toString();
            } catch (JSONException e) {
                String errMsg = "statisticPing calculateData failed: " + e.getMessage();
            }
        }
    }

    /**
     * If merging fails, records falls back to an empty object; newRecords is always reset
     * afterwards.
     */
    private synchronized void mergeNewRecords() {
        if (this.newRecords.length() > 0) {
            this.records = mergeRecords(this.newRecords, this.records);
            if (this.records == null) {
                this.records = new JSONObject();
            }
            this.newRecords = new JSONObject();
        }
    }

    private SharedPreferences getPrefs() {
        return this.context.getSharedPreferences("native_backend_ping", Context.MODE_PRIVATE);
    }

    // Records arriving while a ping is in flight are collected separately
    private synchronized JSONObject currentRecords() {
        return this.inFlight ? this.newRecords : this.records;
    }

    private synchronized void resetRecords() {
        this.records = new JSONObject();
    }

    @Override
    final String getUrl() {
        return "https://startup.ping.example/next/stat.php";
    }

    @Override
    final synchronized void onResponse(String responseMessage) {
        // Order matters here: the base class handles the response first, then the sent records are
        // cleared, and only after that are the records gathered during the request moved into
        // records. Reversing the last two steps would wipe out the new events.
        super.onResponse(responseMessage);
        this.extraData = null;
        resetRecords();
        mergeNewRecords();
        // The interval field is given a timestamp here; shouldSend turns it into a day number.
        this.interval = System.currentTimeMillis();
        this.lastAttempt = this.interval;
        save(true);
    }

    /**
     * An empty or null key is ignored; calculate chooses between counting (addRecord) and plain
     * accumulation (addRecordNoCalc).
     */
    final synchronized void addStatistic(String key, Object value, boolean calculate) {
        if (!TextUtils.isEmpty(key)) {
            if (calculate) {
                addRecord(key, value);
            } else {
                addRecordNoCalc(key, value);
            }
        }
    }

    /**
     * A null argument is ignored, so this cannot clear the extra data; onResponse and onError
     * clear it instead.
     */
    final synchronized void setExtraData(JSONObject extraData2) {
        if (extraData2 != null) {
            this.extraData = extraData2;
        }
    }

    /**
     * Saves the merge of both record sets without changing either field. lastping is written even
     * when the merge fails. immediate uses apply(), which saves in the background; otherwise
     * commit() saves before returning.
     */
    final synchronized void save(boolean immediate) {
        SharedPreferences pref = getPrefs();
        SharedPreferences.Editor editor = pref.edit();
        JSONObject merged = mergeRecords(this.newRecords, this.records);
        if (merged != null) {
            String info = merged.toString();
            editor.putString("statistic_records_key", info);
            String msg = "save statistic data:" + info;
        }
        editor.putLong("lastping", this.lastAttempt);
        if (immediate) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    @Override
    final long getInterval() {
        return SdkConfig2.statisticPingInterval;
    }

    @Override
    final synchronized void flush() {
        // The payload is built only after inFlight is set, so events added from then on go to
        // newRecords and are not lost from records.
        if (!this.inFlight && shouldSend() && refreshOffline(this.context)) {
            this.inFlight = true;
            buildPayload();
            send(this.context);
        }
    }

    @Override
    final synchronized void onError() {
        // extraData is dropped, and events that arrived during the failed request are folded into
        // records so the retry sends them too.
        String msg = "onFail:" + this.failures;
        super.onError();
        this.extraData = null;
        mergeNewRecords();
        if (this.started) {
            this.handler.postDelayed(new ForwardingRunnable(this), getBackoffDelay());
        }
    }

    @Override
    final boolean shouldSend() {
        // Stops after retryTimes failures. Days are counted by dividing epoch milliseconds by
        // 86,400,000 (UTC days). It returns true when the last attempt was on an earlier day. On
        // the same day, it returns true only when the interval field falls in day 0, which is the
        // case while it still holds a value below 86,400,000, and hasPermissionTwo also holds.
        // Example: last attempt yesterday sends; last attempt today after a successful response
        // does not.
        if (this.failures >= SdkConfig2.retryTimes) {
            return false;
        }
        long interval = this.interval / 86400000;
        long current = System.currentTimeMillis() / 86400000;
        long pre = this.lastAttempt / 86400000;
        if (pre != current) {
            return true;
        }
        if (interval == 0 && DeviceIds.hasPermissionTwo(this.context)) {
            return true;
        }
        return false;
    }
}
