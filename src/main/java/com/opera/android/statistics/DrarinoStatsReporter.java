/*
 * Collects statistics events, stores them in a settings database, and turns them into report files
 * that are uploaded by HTTP POST. logEvent sends each event to the main process, either directly
 * or by a broadcast to EventReceiver. There, logEventInMainProcess2 either merges the event into a
 * stored entry or appends it, then saves that list. When the alarm fires, AlarmReceiver calls
 * reportStats, which adds an alive event and may call sendPingData. sendPingData moves all pending
 * events into a "stats_data.<time>" file on a new thread. scheduleUpload then starts a single
 * UploadTask, which posts the newest files. start2 must run before alarms and network changes take
 * effect, and stop2 undoes it.
 */
package com.opera.android.statistics;

import com.opera.android.utilities.CommandLine;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.mobstat.StatService;
import com.opera.android.EventDispatcher;
import com.opera.android.onlineconfig.OnlineConfiguration;
import com.opera.android.settings.PersistentSettingManager;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.AdvanceTime;
import com.opera.android.utilities.ConnectivityMonitor;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.OpLog;
import com.opera.android.utilities.PreferenceManager;
import com.opera.android.utilities.ProcessUtils;
import com.opera.android.utilities.SystemUtil;
import com.opera.base.ThreadUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.OnlineConfigChangedEvent;
import unnamed.SecureSQLiteSettingsManager;
import unnamed.StatsEvent;
import unnamed.AdStatsEvent;
import unnamed.AliveEvent;
import unnamed.PlainPushMessage;
import unnamed.SearchEvent;
import unnamed.SettingExceptionEvent;
import unnamed.DeviceReport;
import unnamed.Subscribe;

/**
 * Uploads statistics data to the server.
 */
public class DrarinoStatsReporter {
    private static final String TAG = "DrarinoStatsReporter";

    /**
     * Created lazily by getInstance2.
     */
    private static DrarinoStatsReporter sInstance;
    /**
     * Directory that report files are written to and read from. It is null when getFilesDir
     * returned null, and then no report file is written or uploaded.
     */
    private static String sDataDir;
    /**
     * Cap on the combined number of normal and merged events. It is read once when the class loads
     * and again on each online config change.
     */
    private static int sMaxEvents = readMaxEvents();
    /**
     * The config value is in minutes, so 60 becomes 3,600,000 ms. Used both as the alarm period
     * and as the upload throttle in shouldUploadNow.
     */
    private static long sReportIntervalMs = readReportInterval();

    /**
     * Comes from the stats database, while mFirstLaunchSaved comes from PersistentSettingManager
     * (defaulting to this value). reportStats reports a mismatch between the two.
     */
    private boolean mFirstLaunch;
    private boolean mFirstLaunchSaved;
    /**
     * Number of uploads that threw, kept in the database and passed into every report. It goes
     * back to zero after each successful post.
     */
    private int mFailedTimes;
    /**
     * AdvanceTime timestamp of the last report file built; 0 means no report has been built yet.
     */
    private long mLastUploadTime;
    /**
     * Timestamp of the newest report. It is kept strictly increasing so that each report file gets
     * a distinct name.
     */
    private long mCurrentTime;
    private int mNetworkType = -1;
    private Throwable mLastError;
    private long mLastErrorTime;
    /**
     * elapsedRealtime of the last switch to a different connected network type. shouldUploadNow
     * compares it with mLastErrorTime.
     */
    private long mNetworkChangeTime;

    /**
     * Persistent store for the failure count, the first-launch flag, the last upload time and both
     * event lists, under the same keys named in this set.
     */
    private final SecureSQLiteSettingsManager mStatsDb =
            new SecureSQLiteSettingsManager("statistic.db", new HashSet<String>() {
                private static final long serialVersionUID = 1L;

                {
                    add("failed_times");
                    add("first_launch");
                    add("normal_events");
                    add("merged_events");
                    add("last_upload_time");
                }
            });
    /**
     * Timestamped events in arrival order. Merged events hold one entry per matching timeless
     * event, with its numbers summed.
     */
    private LinkedList<JSONObject> mNormalEvents = new LinkedList<>();
    private LinkedList<JSONObject> mMergedEvents = new LinkedList<>();
    private final Context mContext;
    /**
     * Partial wake lock that the UploadTask holds while files are sent.
     */
    private PowerManager.WakeLock mWakeLock;
    /**
     * Non-null while an upload runs. It is only set and cleared on the UI thread, which keeps a
     * second upload from starting.
     */
    private UploadTask mUploadTask;

    /**
     * FLAG_UPDATE_CURRENT reuses one PendingIntent, so cancelAlarm and rescheduleAlarm match the
     * alarm that was set earlier.
     */
    private PendingIntent mAlarmIntent;
    private AlarmManager mAlarmManager;

    private final ConfigChangeListener mConfigListener;

    private static void log(String s) {

    }

    /**
     * Builds the instance on the first call. The constructor runs load2, so this first call reads
     * the database.
     */
    public static DrarinoStatsReporter getInstance2() {
        log("getInstance()");
        if (sInstance == null) {
            synchronized (DrarinoStatsReporter.class) {
                if (sInstance == null) {
                    sInstance = new DrarinoStatsReporter();
                }
            }
        }
        return sInstance;
    }

    private DrarinoStatsReporter() {
        File dataRoot = SystemUtil.getContext().getFilesDir();
        if (dataRoot != null) {
            sDataDir = dataRoot.getPath();
        } else {
            OpLog.warn(TAG, "DrarinoStatsReporter(), getFilesDir return null!");
            sDataDir = null;
        }
        // load2 reads SystemUtil.getContext() itself, so it does not depend on mContext being
        // assigned first.
        load2();
        mContext = SystemUtil.getContext();

        PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);

        mAlarmIntent = PendingIntent.getBroadcast(mContext, 0,
                new Intent(mContext, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);

        mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        mConfigListener = new ConfigChangeListener();
    }

    /**
     * Does nothing while offline. Otherwise it builds a new report, or, when it is too early for
     * one, tries again to send the files that are already waiting.
     */
    private void checkAndUpload() {
        if (DeviceInfoUtils.isConnected(mContext)) {
            if (shouldUploadNow()) {
                sendPingData();
            } else {
                scheduleUpload();
            }
        }
    }

    /**
     * Returns false if less than one interval minus a minute has passed since the last upload. For
     * example, with a 60-minute interval and the last upload 50 minutes ago, 3,000,000 + 60,000 <
     * 3,600,000 gives false; at 59 min 1 s it goes on. A last time of 0, or one in the future,
     * skips this throttle. After an error, the report waits 15 minutes unless the network has
     * changed since.
     */
    private boolean shouldUploadNow() {
        if (mLastUploadTime < AdvanceTime.currentTimeMillis()
                && AdvanceTime.currentTimeMillis() - mLastUploadTime + 60000L < sReportIntervalMs) {
            return false;
        }

        if (mLastError == null)
            return true;

        // If network was changed, just resume work:
        if (mLastErrorTime < mNetworkChangeTime)
            return true;

        // We failed recently, retry after 15 minutes:
        return mLastErrorTime + 15 * 60 * 1000 < SystemClock.elapsedRealtime();
    }

    /**
     * Recording now as a network change lets shouldUploadNow ignore any error from before start2.
     * The alarm is then set from the stored last upload time.
     */
    public void start2() {
        log("start()");
        ConnectivityMonitor.getInstance(mContext).addListener(mNetworkListener);
        mNetworkType = ConnectivityMonitor.getInstance(mContext).getCurrentNetworkType();
        mNetworkChangeTime = SystemClock.elapsedRealtime();
        rescheduleAlarm();
        EventDispatcher.register(mConfigListener);
    }

    /**
     * Undoes start2 in reverse order.
     */
    public void stop2() {
        log("stop()");
        EventDispatcher.unregister(mConfigListener);
        cancelAlarm();
        ConnectivityMonitor.getInstance(mContext).removeListener(mNetworkListener);
    }

    private static int readMaxEvents() {
        return OnlineConfiguration.getInstance().getConfig().alivePingMaxEventsCount;
    }

    private static long readReportInterval() {
        return OnlineConfiguration.getInstance().getConfig().alivePingInterval * 60000L;
    }

    /**
     * A PlainPushMessage with a non-empty id only goes to StatService, as two counts: one for its
     * own id and one overall. One with an empty id is dropped. Every other event goes into the
     * reporter's lists, which live in the main process, so other processes forward it by
     * broadcast.
     */
    public static void logEvent(StatsEvent event) {
        if (event instanceof AdStatsEvent || event instanceof SearchEvent) {
            Log.e(TAG, "logEvent: " + event.toJson().toString());
        }
        if (event instanceof PlainPushMessage) {
            if (!TextUtils.isEmpty(event.getEventId())) {
                Map<String, String> attrs = new HashMap<String, String>();
                // For an id "42", the event id is "EventOpenUrl-42" and the attributes map is
                // {"42": "EventOpenUrl-42"}.
                String eventId = "EventOpenUrl-" + event.getEventId();
                attrs.put(event.getEventId(), eventId);
                StatService.onEvent(SystemUtil.getContext(), eventId, eventId, 1, attrs);
                StatService.onEvent(SystemUtil.getContext(), "EventOpenUrl-AllPv", "EventOpenUrl-AllPv");
            }
        } else {
            if (ProcessUtils.isMainProcess(SystemUtil.getContext())) {
                DrarinoStatsReporter.getInstance2().logEventInMainProcess2(event);
            } else {
                sendEventBroadcast(event);
            }

        }
    }

    /** The same as logEvent, under the name that most of its callers use. */
    public static void report(StatsEvent event) {
        logEvent(event);
    }

    // ---------------- Called in the main process ----------------------

    private synchronized void logEventInMainProcess2(StatsEvent event) {
        log("logEventInMainProcess()");

        JSONObject eventJson = event.toJson();
        if (eventJson == null) {
            return;
        }

        if (event.isTimeless()) {
            boolean found = false;
            for (JSONObject e : mMergedEvents) {
                // Only the first matching stored entry takes the new values.
                if (event.matches(e)) {
                    mergeEvent(e, eventJson, event.getAggregateKey());
                    found = true;
                    break;
                }
            }
            if (!found) {
                mMergedEvents.add(eventJson);
            }

            saveEvents(mMergedEvents, "merged_events");
        } else {
            mNormalEvents.add(eventJson);
            // Both lists count toward the cap, but only normal events are dropped here. With a cap
            // of 100 and 30 merged events, adding the 71st normal event removes the oldest normal
            // event, which leaves 70.
            if (mNormalEvents.size() + mMergedEvents.size() > sMaxEvents) {
                // If we are reaching the max events limit, just remove the oldest event:
                mNormalEvents.removeFirst();
            }

            saveEvents(mNormalEvents, "normal_events");
        }
    }

    private static void sendEventBroadcast(StatsEvent event) {
        Intent intent = new Intent(SystemUtil.getContext(), EventReceiver.class);
        intent.putExtra("event", event);
        SystemUtil.getContext().sendBroadcast(intent);
    }

    /**
     * Sets the first trigger one interval after the last upload, on the elapsed-realtime clock,
     * and then repeats every interval. With a 60-minute interval and the last upload 20 minutes
     * ago, the alarm fires in 40 minutes. A missing or future last time counts as now, which gives
     * a full interval. On a SecurityException the old alarm stays cancelled.
     */
    private void rescheduleAlarm() {
        log("rescheduleAlarmManager()");

        long now = AdvanceTime.currentTimeMillis();
        long lastUploadTime = mLastUploadTime;
        if (lastUploadTime <= 0 || lastUploadTime > now) {
            lastUploadTime = now;
        }
        try {
            mAlarmManager.cancel(mAlarmIntent);
            long nextAliveTime = SystemClock.elapsedRealtime() -
                    (now - lastUploadTime) + sReportIntervalMs;
            mAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    nextAliveTime, sReportIntervalMs, mAlarmIntent);
        } catch (SecurityException e) {
            OpLog.warn(TAG, "rescheduleAlarmManager(), fail to reschedule mAlarmManager, " +
                    "exception: " + e);
        }
    }

    private void cancelAlarm() {
        mAlarmManager.cancel(mAlarmIntent);
    }

    /**
     * With an aggregate key, only that field is summed. Otherwise every numeric field of the
     * stored entry is summed. For example, a stored {"count":3} plus a new {"count":2} gives 5.
     */
    private void mergeEvent(JSONObject event, JSONObject eventJson, String aggregateKey) {
        if (!TextUtils.isEmpty(aggregateKey)) {
            addValue(event, eventJson, aggregateKey);
        } else {
            Iterator<String> it = event.keys();
            while (it.hasNext()) {
                String key = it.next();
                addValue(event, eventJson, key);
            }
        }
    }

    /**
     * Adds only when the stored value is a Number. Both values are read as longs, so fractions are
     * truncated. A key missing from the new event adds 0.
     */
    private void addValue(JSONObject event, JSONObject eventJson, String key) {
        try {
            if (event.opt(key) instanceof Number) {
                event.put(key, event.optLong(key, 0) + eventJson.optLong(key, 0));
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * The PersistentSettingManager value decides; the database flag is used only as its default.
     */
    public boolean isFirstLaunch() {
        return PersistentSettingManager.getBoolean("first_launch",
                mStatsDb.getBoolean("first_launch", true, true));
    }

    /**
     * On an upgrade launch from version code 81 or lower, it copies the old "statistic_perf"
     * preferences into the database. Note that the old first-launch key is "firstLaunch" and the
     * new one is "first_launch". It then clears the preferences. Any other launch reads the
     * database directly.
     */
    private synchronized void load2() {

        log("load()");

        final SettingsManager settings = SettingsManager.getInstance();
        if (settings.isUpgradeLaunch(SystemUtil.getContext()) && settings.getLastVersionCode() <= 81) {
            // Upgrading from an old version, move preferences into the database:
            PreferenceManager prefs = new PreferenceManager("statistic_perf");
            {
                mFirstLaunch = prefs.getBoolean("firstLaunch", true);
                mFirstLaunchSaved = PersistentSettingManager.getBoolean("firstLaunch",
                        mFirstLaunch);
                mFailedTimes = prefs.getInt("failed_times", 0);
                mLastUploadTime = prefs.getLong("last_upload_time", 0L);
            }
            {
                loadEventsFromPreferences(mNormalEvents, "normal_events", prefs);
                loadEventsFromPreferences(mMergedEvents, "merged_events", prefs);
            }
            {
                mStatsDb.putBoolean("first_launch", mFirstLaunch, true);
                mStatsDb.putInt("failed_times", mFailedTimes, true);
                mStatsDb.putLong("last_upload_time", mLastUploadTime, true);
                saveEvents(mNormalEvents, "normal_events");
                saveEvents(mMergedEvents, "merged_events");
            }
            // Clearing the preferences leaves the database as the only copy of the migrated state.
            prefs.clear();
        } else {
            {
                mFirstLaunch = mStatsDb.getBoolean("first_launch", true, true);
                mFirstLaunchSaved = PersistentSettingManager.getBoolean("first_launch",
                        mFirstLaunch);
                mFailedTimes = mStatsDb.getInt("failed_times", 0, true);
                mLastUploadTime = mStatsDb.getLong("last_upload_time", 0L, true);
            }
            {
                loadEvents(mNormalEvents, "normal_events");
                loadEvents(mMergedEvents, "merged_events");
            }
        }
    }

    /**
     * Strings that do not parse as JSON are skipped silently.
     */
    private void loadEventsFromPreferences(List<JSONObject> eventList,
                                           String key, PreferenceManager prefs) {
        Set<String> stringSet = prefs.getStringSet(key, null);
        if (stringSet != null) {
            for (String eventJson : stringSet) {
                try {
                    JSONObject event = new JSONObject(eventJson);
                    eventList.add(event);
                } catch (JSONException ignored) {
                }
            }
        }
    }

    /**
     * Because events are stored as a set, the loaded order is not the order they were logged in.
     */
    private void loadEvents(List<JSONObject> eventList, String key) {
        Set<String> stringSet = mStatsDb.getStringSet2(key, null, true);
        if (stringSet != null) {
            for (String eventJson : stringSet) {
                try {
                    JSONObject event = new JSONObject(eventJson);
                    eventList.add(event);
                } catch (JSONException ignored) {
                }
            }
        }
    }

    /**
     * Replaces the whole stored set on each call. A HashSet keeps identical event strings only
     * once, so two identical normal events are saved as one.
     */
    private void saveEvents(List<JSONObject> eventList, String key) {
        Set<String> stringSet = new HashSet<>();
        for (JSONObject event : eventList) {
            stringSet.add(event.toString());
        }
        mStatsDb.putStringSet(key, stringSet, true);
    }

    /**
     * Called when the alarm fires.
     */
    public void reportStats(int networkStatus) {

        logEventInMainProcess2(new AliveEvent(
                mFirstLaunchSaved ? 1 : 0, networkStatus));
        if (mFirstLaunch != mFirstLaunchSaved) {
            // The two first launch flags differ, report a setting error.
            logEventInMainProcess2(new SettingExceptionEvent(
                    SettingExceptionEvent.SettingExceptionName.STATS_FIRSTLAUNCH));
        }

        mFirstLaunch = false;
        mFirstLaunchSaved = false;

        mStatsDb.putBoolean("first_launch", mFirstLaunch, true);
        PersistentSettingManager.setBoolean("first_launch", mFirstLaunchSaved);

        checkAndUpload();
    }

    private boolean hasPendingEvents() {
        return mNormalEvents.size() > 0 || mMergedEvents.size() > 0;
    }

    private synchronized void sendPingData() {
        log("sendStatisticPingData()");

        if (!hasPendingEvents()) {
            return;
        }

        // Merged events come first in the report, then normal events in order.
        final List<JSONObject> events = new LinkedList<>();
        events.addAll(mMergedEvents);
        events.addAll(mNormalEvents);

        // The lists are cleared and saved before the thread starts, so events logged in the
        // meantime go into the next report rather than this one.
        mNormalEvents.clear();
        mMergedEvents.clear();

        saveEvents(mNormalEvents, "normal_events");
        saveEvents(mMergedEvents, "merged_events");

        Thread uploadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (DrarinoStatsReporter.this) {
                    // Two reports in the same millisecond, say 1000, get 1000 and 1001, and so the
                    // files stay distinct.
                    mCurrentTime = Math.max(AdvanceTime.currentTimeMillis(), mCurrentTime + 1);
                    long lastUploadTime =
                            mLastUploadTime == 0 ? mCurrentTime : mLastUploadTime;

                    String data = DeviceReport.buildReport(mCurrentTime,
                            lastUploadTime, mFailedTimes, events);
                    writeDataFile(data);
                    // The upload time is recorded once the file is written, not once it has been
                    // posted.
                    mLastUploadTime = mCurrentTime;
                    mStatsDb.putLong("last_upload_time", mLastUploadTime, true);
                }

                // Called outside the lock, since it only posts to the UI thread.
                scheduleUpload();
            }
        });
        uploadThread.start();
    }

    /**
     * Writes to "stats_data.<mCurrentTime>" in sDataDir. It returns null if the directory is
     * missing or if any write fails.
     */
    private File writeDataFile(String data) {
        if (TextUtils.isEmpty(sDataDir)) {
            return null;
        }
        File file = null;
        BufferedWriter writer = null;
        try {
            String fileName = sDataDir + File.separator + "stats_data." + mCurrentTime;
            file = new File(fileName);
            writer = new BufferedWriter(new FileWriter(file));
            writer.write(data);
        } catch (Exception e) {
            file = null;
        } finally {
            IOUtils.closeQuietly(writer);
        }
        return file;
    }

    /**
     * Sets the change time only when a connected network of a different type appears. It always
     * updates the type and tries to upload.
     */
    private final ConnectivityMonitor.ListenerNetworkChanged mNetworkListener =
            new ConnectivityMonitor.ListenerNetworkChanged() {
        @Override
        public void onNetworkChanged(NetworkInfo networkinfo) {
            // Remember when another network got connected, so a failed upload
            // may be retried at once:
            if (networkinfo != null && networkinfo.isConnected()
                    && networkinfo.getType() != mNetworkType) {
                mNetworkChangeTime = SystemClock.elapsedRealtime();
            }
            mNetworkType = ConnectivityMonitor.getNetworkType(networkinfo);
            checkAndUpload();
        }
    };

    /**
     * Posts to the UI thread, because mUploadTask may only be touched there.
     */
    private void scheduleUpload() {
        if (DeviceInfoUtils.isConnected(mContext)) {
            ThreadUtils.postOnUiThread(new Runnable() {

                @Override
                public void run() {
                    startUploadTask();
                }
            });
        }
    }

    /**
     * Must be called from the main thread
     */
    private void startUploadTask() {
        ThreadUtils.assertOnUiThread();
        // A request that comes while an upload is running is dropped.
        if (mUploadTask == null) {
            mUploadTask = new UploadTask();
            mUploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Must be called from the main thread
     */
    private void clearUploadTask() {
        ThreadUtils.assertOnUiThread();
        mUploadTask = null;
    }

    /**
     * Runs in the process that gets the broadcast and adds the event to that process's instance.
     * An extra that is not a StatsEvent is ignored.
     */
    public static class EventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Serializable event = intent.getSerializableExtra("event");
            if (event != null && event instanceof StatsEvent) {
                getInstance2().logEventInMainProcess2((StatsEvent) event);
            }
        }
    }

    public static class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Alarm-triggered alive events always carry the network status 2.
            getInstance2().reportStats(2);
        }
    }

    /**
     * The locked flag makes acquire and release do nothing when repeated, so each task takes the
     * shared wake lock at most once and releases it at most once.
     */
    abstract class WakeLockTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
        private boolean locked;

        private WakeLockTask() {
        }

        protected void acquireWakeLock() {
            if (!locked) {
                mWakeLock.acquire();
                locked = true;
            }
        }

        protected void releaseWakeLock() {
            if (locked) {
                mWakeLock.release();
                locked = false;
            }
        }
    }

    class UploadTask extends WakeLockTask<Void, Void, Void> {
        private UploadTask() {
            super();
        }

        @Override
        protected Void doInBackground(Void... params) {
            return uploadInBackground(params);
        }

        /**
         * Lists the files whose names start with "stats_data." (ignoring case) and sorts them by
         * name. It deletes all but the last ten, then posts the first line of each remaining file
         * and deletes each file that succeeded. The loop goes on to the next file after a failure.
         */
        protected Void uploadInBackground(Void... params) {
            try {
                acquireWakeLock();
                if (TextUtils.isEmpty(sDataDir)) {
                    return null;
                }
                File dir = new File(sDataDir);
                File[] files = dir.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        return filename.toLowerCase(Locale.US).startsWith("stats_data.");
                    }
                });
                if (files == null || files.length <= 0) {
                    return null;
                }
                // Sort files by name so older ones come first
                Arrays.sort(files, new Comparator<File>() {

                    @Override
                    public int compare(File o1, File o2) {
                        return compareByName(o1, o2);
                    }

                    public int compareByName(File o1, File o2) {
                        return o1.getName().compareToIgnoreCase(o2.getName());
                    }
                });

                for (int i = 0; i < files.length; i++) {
                    // With 13 files, indices 0 to 2 are deleted and 3 to 12 are posted.
                    if (i < files.length - 10) {
                        // Keep the latest 10 data files.
                        files[i].delete();
                    } else {
                        BufferedReader reader = null;
                        boolean succeed = false;
                        try {
                            reader = new BufferedReader(new FileReader(files[i]));
                            String data = reader.readLine();
                            // The server base comes from the "stats-server-url" command-line
                            // switch, with a built-in default. A false reply keeps the file and
                            // leaves the failure count as it is.
                            succeed = postEvents(CommandLine.getInstance().getString("stats-server-url", "https://collector.example") + "/v1/browser_event", data);
                            if (succeed) {
                                files[i].delete();
                            }
                        } catch (Exception e) {
                            // Feeds the 15-minute wait in shouldUploadNow and raises the persisted
                            // failure count.
                            mLastError = e;
                            mLastErrorTime = SystemClock.elapsedRealtime();
                            mFailedTimes += 1;
                            mStatsDb.putInt("failed_times", mFailedTimes, true);
                        } finally {
                            if (succeed) {
                                mFailedTimes = 0;
                                mStatsDb.putInt("failed_times", mFailedTimes, true);
                            }
                            IOUtils.closeQuietly(reader);
                        }

                    }
                }
            } catch (Throwable t) {
                // Ignore all errors.
            } finally {
                releaseWakeLock();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            onUploadFinished(result);
        }

        /**
         * onPostExecute runs on the UI thread, which clearUploadTask asserts. It frees the slot
         * for the next upload.
         */
        protected void onUploadFinished(Void result) {
            clearUploadTask();
        }

        /**
         * Sends data as a UTF-8 POST body. A response code other than 200 throws an IOException,
         * which counts as a failure. A 200 succeeds only if the first response line parses as JSON
         * with "success" set to true; an unparsable line gives false.
         */
        private Boolean postEvents(String url, String data) throws IOException {
            boolean success = false;

            HttpURLConnection conn = null;
            BufferedReader reader = null;
            try {
                URL u = new URL(url);
                conn = (HttpURLConnection) u.openConnection();
                conn.setRequestMethod("POST");
                conn.setUseCaches(false);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                out.write(data.getBytes("UTF-8"));
                out.close();

                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    reader = new BufferedReader(
                            new InputStreamReader(conn.getInputStream()), 128);
                    String line = reader.readLine();
                    JSONObject json;
                    try {
                        json = new JSONObject(line);
                        success = json.optBoolean("success", false);
                    } catch (JSONException ignored) {
                    }

                } else {
                    throw new IOException("Wrong response code" + responseCode);
                }

                return success;
            } finally {
                IOUtils.disconnect(conn);
                IOUtils.closeQuietly(reader);
            }
        }

    }

    /**
     * Registered with EventDispatcher in start2. The cap is refreshed on every change, but the
     * alarm is reset only when the interval actually changed.
     */
    class ConfigChangeListener {
        private ConfigChangeListener() {
        }

        @Subscribe
        public void onConfigChanged(OnlineConfigChangedEvent eventConfigChanged) {
            sMaxEvents = readMaxEvents();
            long interval = readReportInterval();
            if (sReportIntervalMs != interval) {
                sReportIntervalMs = interval;
                rescheduleAlarm();
            }
        }
    }

}
