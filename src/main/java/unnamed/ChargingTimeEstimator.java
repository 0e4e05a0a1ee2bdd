/*
 * Estimates the time to a full battery from the battery-change intents fed to onBatteryChanged.
 * While charging, it keeps a window of up to ten readings taken at rising levels and measures
 * milliseconds per level between the timing start and the newest reading. When charging stops, it
 * appends that rate to a history of up to a hundred values, stored as a JSON array in shared
 * preferences. At the start of each session the history mean is the fallback rate, and
 * estimateRemainingTime multiplies the rate by the levels left, clamped between one minute and
 * three hours.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.opera.android.utilities.SystemUtil;

import java.util.ArrayList;

import org.json.JSONArray;

public class ChargingTimeEstimator {
    private static final int MIN_SAMPLE_COUNT = 2;
    private static final int MAX_SAMPLE_COUNT = 10;
    private static final int MAX_HISTORY_SIZE = 100;
    private static final String PREF_BATTERY_AVERAGE_CHARGING_TIME = "batteryChargingData";
    private static final String PREF_BATTERY_CHARGING_TIME_AVERAGE = "avgTimesPerlLevel";
    private static final long MAX_AVERAGE_TIME = 1000L * 60 * 60 * 3;
    private static final long MIN_AVERAGE_TIME = 1000L * 60;
    long averageTimePerLevel;
    ArrayList<Long> historyTimes;
    ArrayList<BatteryStatus> samples = new ArrayList<>();
    BatteryStatus firstSample;
    BatteryStatus lastSample;
    /**
     * Level at the moment charging was detected; while firstSample still has this level, the first
     * higher reading replaces it as the timing start.
     */
    long firstLevel;
    boolean charging;

    public ChargingTimeEstimator() {
        loadHistory();
    }

    public void onBatteryChanged(Intent intent) {
        BatteryStatus status = new BatteryStatus(intent);
        boolean isCharging = status.isCharging();
        if (isCharging) {
            if (!charging) {
                charging = true;
                firstLevel = status.level;
                firstSample = status;
                lastSample = status;
                // The history mean is taken once per session, so rates saved later only affect the
                // next session.
                averageTimePerLevel = computeAverage();
            } else if (status.level > lastSample.level) {
                if (firstSample.level == firstLevel) {
                    firstSample = status;
                }
                // Trace: plugged in at 40, the reading at 41 becomes firstSample without being
                // added, then 42 and 43 enter samples while firstSample stays at 41.
                if (status.level > firstSample.level) {
                    addSample(status);
                }
            }
        } else {
            if (charging) {
                saveHistory();
            }

            charging = false;
            firstSample = null;
            lastSample = null;
            samples.clear();
        }
    }

    private void addSample(BatteryStatus sample) {
        lastSample = sample;

        samples.add(sample);
        if (samples.size() > MAX_SAMPLE_COUNT) {
            // Trimming moves firstSample to the oldest kept reading, so the rate spans only the
            // ten readings in the window.
            samples.remove(0);

            firstSample = samples.get(0);
        }
    }

    private void loadHistory() {
        if (historyTimes == null) {
            historyTimes = new ArrayList<>();
        }
        Context context = SystemUtil.getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences(PREF_BATTERY_AVERAGE_CHARGING_TIME, Context.MODE_PRIVATE);
        String jsonObjectString = prefs.getString(PREF_BATTERY_CHARGING_TIME_AVERAGE, null);
        if (jsonObjectString != null) {
            // A malformed array is ignored, keeping whatever values were parsed before the
            // failure.
            try {
                JSONArray jsonobj = new JSONArray(jsonObjectString);
                for (int j = 0; j < jsonobj.length(); j++) {
                    Long time = jsonobj.getLong(j);
                    historyTimes.add(time);
                }
            } catch (Exception e) {
            }
        }
    }

    private long computeAverage() {
        long average = 0;
        // Integer mean of the stored rates; it is 0 with no history, which estimateRemainingTime
        // reads as no fallback.
        if (!historyTimes.isEmpty()) {
            for (int i = 0; i < historyTimes.size(); i++) {
                average += historyTimes.get(i);
            }
            average = average / historyTimes.size();
        }
        return average;
    }

    private void saveHistory() {
        // A session with no level rise past the timing start stores nothing.
        if (firstSample == null || lastSample == null || lastSample.level <= firstSample.level)
            return;

        // Example: firstSample at level 41 and time 0, lastSample at level 43 and time 240000,
        // gives 120000 ms per level.
        final long average = (lastSample.timestamp - firstSample.timestamp) / (lastSample.level -
                firstSample.level);
        historyTimes.add(average);
        if (historyTimes.size() > MAX_HISTORY_SIZE) {
            historyTimes.remove(0);
        }
        Context context = SystemUtil.getApplicationContext();
        SharedPreferences sharePreference = context.getSharedPreferences(PREF_BATTERY_AVERAGE_CHARGING_TIME, Context.MODE_PRIVATE);
        JSONArray jsonobj = null;
        try {
            jsonobj = new JSONArray(historyTimes);
        } catch (Exception e) {
        }
        if (jsonobj == null) {
            return;
        }
        SharedPreferences.Editor editor = sharePreference.edit();
        editor.putString(PREF_BATTERY_CHARGING_TIME_AVERAGE, jsonobj.toString());
        editor.commit();
    }

    /**
     * Returns the number of milliseconds until the battery is fully charged,
     * or -1 if an estimate is not available.
     */
    public long estimateRemainingTime() {
        if (!charging) return -1L;
        // An estimate needs either two samples or a nonzero history mean.
        if (samples.size() < MIN_SAMPLE_COUNT && (averageTimePerLevel == 0L)) {
            return -1L;
        }
        long averageTime = averageTimePerLevel;
        if (samples.size() >= MIN_SAMPLE_COUNT && lastSample.level > firstSample.level) {
            averageTime = (lastSample.timestamp - firstSample.timestamp) /
                    (lastSample.level - firstSample.level);
        }
        // Continuing the example with scale 100: 120000 × 57 = 6840000 ms, which lies inside the
        // one-minute to three-hour clamp.
        final long time = averageTime * (lastSample.scale - lastSample.level);
        if (time < MIN_AVERAGE_TIME) {
            return MIN_AVERAGE_TIME;
        } else if (time > MAX_AVERAGE_TIME) {
            return MAX_AVERAGE_TIME;
        }
        return time;
    }
}
