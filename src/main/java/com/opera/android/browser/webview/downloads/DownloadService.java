/*
 * Runs download tasks inside a service, keyed by each item's unique id, and reports their progress
 * to one bound client over raw Binder transactions. The client binds and sends code 1 with its own
 * binder, which returns the saved task JSON and makes that binder the callback target. Later codes
 * start, pause, resume or remove tasks, and each command is posted to the main thread. Tasks call
 * back through the Listener methods, which update notifications, keep two counters behind settings
 * flags and forward values to the client with codes 8 and up. Task state is written as JSON to a
 * private file from an IO thread and read back on the first start, while log events wait in
 * preferences until a client is connected.
 */
package com.opera.android.browser.webview.downloads;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.SparseArray;
import android.webkit.CookieSyncManager;

import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.FileUtils;
import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.PreferenceManager;
import com.opera.android.utilities.StringUtils;
import com.opera.android.utilities.SystemUtil;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.DownloadItem3.DownloadState;
import unnamed.DownloadNotificationManager;
import unnamed.DownloadTask;
import unnamed.DownloadTask.Listener;
import unnamed.DownloadTask.Status;
import unnamed.DownloadItem2;
import unnamed.DownloadUtils;
import unnamed.EventLogger.Scope;

public class DownloadService extends Service implements Listener {
    /**
     * Codes 1 to 7 are read in onTransact from the client, and the rest are sent out through
     * transactRemote, so each value has to match what the other side expects for it.
     */
    private static final int TRANSACTION_GET_SAVED_JSON = 1;
    private static final int TRANSACTION_START_TASK = 2;
    private static final int TRANSACTION_PAUSE_TASK = 3;
    private static final int TRANSACTION_RESUME_TASK = 4;
    private static final int TRANSACTION_REMOVE_TASK = 5;
    private static final int TRANSACTION_REMOVE_TASK_AND_FILE = 6;
    private static final int TRANSACTION_SERVICE_STOPPED = 7;
    private static final int TRANSACTION_LOG_EVENT = 8;
    private static final int TRANSACTION_NOTIFY_PERCENT = 9;
    private static final int TRANSACTION_NOTIFY_STATUS_CHANGED = 10;
    private static final int TRANSACTION_NOTIFY_FILE_PATH = 11;
    private static final int TRANSACTION_NOTIFY_RANGES = 17;
    private static final int TRANSACTION_NOTIFY_DOWNLOADED = 13;
    private static final int TRANSACTION_NOTIFY_TOTAL_LENGTH = 14;
    private static final int TRANSACTION_NOTIFY_THREAD_COUNT = 15;
    private static final int TRANSACTION_NOTIFY_SPEED = 16;
    /**
     * Keyed by item unique id; a removed task is dropped from here once it reports COMPLETED.
     */
    private final SparseArray<DownloadTask> tasks = new SparseArray<>();
    /**
     * Log events that could not be delivered, persisted under "log_events" so they survive a
     * restart of the service.
     */
    private final ArrayList<PendingRequest> pendingRequests = new ArrayList<>();
    private PreferenceManager prefs;
    private final DownloadReceiver receiver = new DownloadReceiver();
    private File storageFile;
    private Handler ioHandler;
    private Handler mainHandler;
    private IBinder remoteBinder;
    private Runnable saveRunnable;
    /**
     * Content of the last write, guarded by this; scheduleSave compares against it to skip writes
     * that would change nothing.
     */
    private String lastSavedJson;
    /**
     * Time of the last save triggered by notifyPercent, used to throttle those saves.
     */
    private long lastUpdateTime;
    /**
     * Set by requestStop; once true, the next completed write or skipped write calls stopSelf.
     */
    private boolean stopRequested;
    /**
     * True after the first onStartCommand, so stored tasks are restored at most once per process.
     */
    private boolean started;
    /**
     * Number of tasks in any state other than COMPLETED or FILE_BROKEN; crossing to or from zero
     * flips "download_all_done".
     */
    private int activeTaskCount;
    /**
     * Number of tasks in IN_PROGRESS; crossing to or from zero flips "has_downloading_task".
     */
    private int downloadingTaskCount;

    @Override
    public void onCreate() {
        Context context = SystemUtil.getContext();
        CookieSyncManager.createInstance(context);
        this.prefs = new PreferenceManager("drarino_download_service");
        this.mainHandler = new Handler(context.getMainLooper());
        // Disk writes run on this dedicated thread so the main thread, where task commands run,
        // does not wait on file IO.
        HandlerThread ioThread = new HandlerThread("DownloadService IO Thread");
        ioThread.start();
        this.ioHandler = new Handler(ioThread.getLooper());

        // storageFile is read and written under the same lock that readStoredJson uses on Binder
        // threads and writeStoredJson uses on the IO thread.
        synchronized (this) {
            this.storageFile = new File(this.getDir("opera", 0).getAbsolutePath(), "webview_downloads");
        }

        // Events queued by earlier runs are loaded before any client can connect, so the first
        // code 1 transaction flushes them.
        this.createReceiver();
        this.loadRequests();
    }

    private void createReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction("com.opera.android.action.DOWNLOAD_NOTIFICATION_ACTION_BUTTON_CLICKED");
        // On Android 13 and later the receiver is registered as not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(this.receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(this.receiver, filter);
        }
    }

    // Handles commands sent by the bound client; task work is posted to the main thread.
    private final IBinder serviceBinder = new Binder() {
        @Override
        protected boolean onTransact(final int code, final Parcel data, final Parcel reply, int flags) {
            // Runs on a Binder thread and reads each parcel in the order the client wrote it; only
            // code 1 writes a reply. Every code returns true, and unknown codes are ignored.
            switch (code) {
            case TRANSACTION_GET_SAVED_JSON: {
                // The reply comes from the file on disk, not from the tasks in memory, so the
                // client sees the last completed save; an empty string means no file.
                reply.writeString(DownloadService.this.readStoredJson());
                final IBinder binder = data.readStrongBinder();
                DownloadService.this.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Setting remoteBinder first lets sendOrQueue see the client as connected.
                        // The queue flag is false so that a failed send cannot add to
                        // pendingRequests while the loop iterates it, which would throw
                        // ConcurrentModificationException; the list is then cleared.
                        DownloadService.this.remoteBinder = binder;
                        for (DownloadService.PendingRequest request : DownloadService.this.pendingRequests) {
                            DownloadService.this.sendOrQueue(request.type, request.flag, request.message, request.detail, false);
                        }

                        DownloadService.this.clearRequests();
                    }
                });
                break;
            }
            case TRANSACTION_START_TASK: {
                final DownloadItem2 item = (DownloadItem2) data.readParcelable(DownloadItem2.class.getClassLoader());
                // Wire layout: the parcelable item, an int flag, and a long offset only when the
                // flag is nonzero.
                final boolean hasOffset = data.readInt() != 0;
                final long offset = hasOffset ? data.readLong() : 0L;
                DownloadService.this.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A second start for an id that already has a task is ignored.
                        if (DownloadService.this.tasks.get(item.getUniqueId()) == null) {
                            final DownloadTask task = DownloadService.this.createTask(item);
                            // The task starts at the given offset, or at 0 when its restored state
                            // is already IN_PROGRESS. Otherwise the pause is posted, so it runs
                            // after this runnable returns.
                            if (hasOffset || task.getDownloadStatus() == DownloadState.IN_PROGRESS) {
                                DownloadService.this.resumeTask(task, offset);
                            } else if (!hasOffset) {
                                DownloadService.this.mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        task.pause(true);
                                    }
                                });
                            }
                        }

                    }
                });
                break;
            }
            case TRANSACTION_PAUSE_TASK:
            case TRANSACTION_RESUME_TASK:
            case TRANSACTION_REMOVE_TASK:
            case TRANSACTION_REMOVE_TASK_AND_FILE:
                // All four commands carry only the task id; an id with no task does nothing.
                final int taskId = data.readInt();
                DownloadService.this.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        DownloadTask task = (DownloadTask) DownloadService.this.tasks.get(taskId);
                        if (task != null) {
                            switch (code) {
                            case TRANSACTION_PAUSE_TASK:
                                task.pause(false);
                                break;
                            case TRANSACTION_RESUME_TASK:
                                task.resume(false);
                                break;
                            case TRANSACTION_REMOVE_TASK:
                                task.remove(false);
                                break;
                            case TRANSACTION_REMOVE_TASK_AND_FILE:
                                task.remove(true);
                            }
                        }

                    }
                });
                break;
            // Only a zero flag leads to requestStop; a nonzero flag is read and nothing else
            // happens.
            case TRANSACTION_SERVICE_STOPPED: {
                boolean allDone = data.readInt() != 0;
                if (!allDone) {
                    DownloadService.this.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            DownloadService.this.requestStop();
                        }
                    });
                }
            }
            }

            return true;
        }
    };

    @Override
    public void notifyPercent(final int id, final double percent) {
        DownloadTask task = (DownloadTask) this.tasks.get(id);
        if (task != null) {
            long now = System.currentTimeMillis();
            if (now - this.lastUpdateTime >= 1000L) {
                this.scheduleSave();
                this.lastUpdateTime = now;
            }

            Parcel data = Parcel.obtain();
            data.writeInt(id);
            data.writeDouble(percent);
            this.transactRemote(TRANSACTION_NOTIFY_PERCENT, data, null, 0);
        }
    }

    @Override
    public void notifyRanges(int id, long[] ranges) {
        // As in the other id-based callbacks, a report for an id no longer in tasks is dropped
        // without being forwarded.
        DownloadTask task = (DownloadTask) this.tasks.get(id);
        if (task != null) {
            Parcel data = Parcel.obtain();
            data.writeInt(id);
            data.writeLongArray(ranges);
            this.transactRemote(TRANSACTION_NOTIFY_RANGES, data, null, 0);
        }
    }

    @Override
    public void notifySpeed(int id, long speed) {
        DownloadTask task = (DownloadTask) this.tasks.get(id);
        if (task != null) {
            // The notification's progress is refreshed on each speed report, before the speed is
            // forwarded.
            DownloadNotificationManager.refreshProgress(task);
            Parcel data = Parcel.obtain();
            data.writeInt(id);
            data.writeLong(speed);
            this.transactRemote(TRANSACTION_NOTIFY_SPEED, data, null, 0);
        }
    }

    @Override
    public void notifyStatusChanged(int id, DownloadState oldState, int errorCode) {
        // Counters move only on transitions across the active and IN_PROGRESS boundaries, so
        // repeated reports of one state leave them alone. Example: two paused tasks give
        // activeTaskCount 2. Each completion lowers it, and reaching 0 sets "download_all_done"
        // true. A task going from PAUSED to IN_PROGRESS stays active, so only downloadingTaskCount
        // rises from 0 to 1, which sets "has_downloading_task".
        DownloadTask task = (DownloadTask) this.tasks.get(id);
        if (task != null) {
            DownloadState newState = task.getDownloadStatus();
            if (!this.isActiveStatus(oldState) && this.isActiveStatus(newState)) {
                ++this.activeTaskCount;
                if (this.activeTaskCount == 1) {
                    SettingsManager.getInstance().setBoolean("download_all_done", false);
                }
            } else if (this.isActiveStatus(oldState) && !this.isActiveStatus(newState)) {
                // The decrement stops at 0, so a low count cannot go negative and still sets the
                // flag.
                this.activeTaskCount = this.activeTaskCount > 1 ? this.activeTaskCount - 1 : 0;
                if (this.activeTaskCount == 0) {
                    SettingsManager.getInstance().setBoolean("download_all_done", true);
                }
            }

            if (oldState != DownloadState.IN_PROGRESS && newState == DownloadState.IN_PROGRESS) {
                ++this.downloadingTaskCount;
                if (this.downloadingTaskCount == 1) {
                    SettingsManager.getInstance().setBoolean("has_downloading_task", true);
                }
            } else if (oldState == DownloadState.IN_PROGRESS && newState != DownloadState.IN_PROGRESS) {
                this.downloadingTaskCount = this.downloadingTaskCount > 1 ? this.downloadingTaskCount - 1 : 0;
                if (this.downloadingTaskCount == 0) {
                    SettingsManager.getInstance().setBoolean("has_downloading_task", false);
                }
            }

            DownloadNotificationManager.updateNotification(task);
            // A removed task stays in the map until it reports COMPLETED; scheduleSave skips
            // removed tasks, so it is not persisted meanwhile.
            if (newState == DownloadState.COMPLETED && task.isRemoved()) {
                this.tasks.remove(id);
            }

            this.scheduleSave();
            Parcel data = Parcel.obtain();
            data.writeInt(id);
            // The state crosses the wire as its ordinal, so reordering DownloadState changes what
            // the client decodes.
            data.writeInt(newState.ordinal());
            data.writeInt(errorCode);
            this.transactRemote(TRANSACTION_NOTIFY_STATUS_CHANGED, data, null, 0);
        }
    }

    /**
     * All states except COMPLETED and FILE_BROKEN count as active, including PAUSED and FAILED.
     */
    private boolean isActiveStatus(DownloadState status) {
        return status != DownloadState.COMPLETED && status != DownloadState.FILE_BROKEN;
    }

    @Override
    public void notifyFilePath(int id, String path) {
        DownloadTask task = (DownloadTask) this.tasks.get(id);
        if (task != null) {
            this.scheduleSave();
            // The notification is created here, when the file path is reported, not when the task
            // is created.
            DownloadNotificationManager.createNotification(task);
            Parcel data = Parcel.obtain();
            data.writeInt(id);
            data.writeString(path);
            this.transactRemote(TRANSACTION_NOTIFY_FILE_PATH, data, null, 0);
        }
    }

    @Override
    public void notifyDownloaded(int id, long downloaded) {
        DownloadTask task = (DownloadTask) this.tasks.get(id);
        if (task != null) {
            DownloadNotificationManager.refreshProgressIfChanged(task);
            Parcel data = Parcel.obtain();
            data.writeInt(id);
            data.writeLong(downloaded);
            this.transactRemote(TRANSACTION_NOTIFY_DOWNLOADED, data, null, 0);
        }
    }

    @Override
    public void notifyTotalLength(int id, long totalLength) {
        DownloadTask task = (DownloadTask) this.tasks.get(id);
        if (task != null) {
            this.scheduleSave();
            Parcel data = Parcel.obtain();
            data.writeInt(id);
            data.writeLong(totalLength);
            this.transactRemote(TRANSACTION_NOTIFY_TOTAL_LENGTH, data, null, 0);
        }
    }

    @Override
    public void notifyEtag(String etag) {
        // ETag, Last-Modified and content type only trigger a save; nothing is sent to the client
        // for them.
        this.scheduleSave();
    }

    @Override
    public void notifyLastModified(String lastModified) {
        this.scheduleSave();
    }

    @Override
    public void notifyContentType(String contentType) {
        this.scheduleSave();
    }

    @Override
    public void notifyThreadCount(int threadCount) {
        // Unlike the other notifications, this one carries no task id, only the count.
        Parcel data = Parcel.obtain();
        data.writeInt(threadCount);
        this.transactRemote(TRANSACTION_NOTIFY_THREAD_COUNT, data, null, 0);
    }

    @Override
    public void notifyChanged() {
        this.scheduleSave();
    }

    @Override
    public void notifyEvent(Scope type, boolean checkEnable, String message, String detail) {
        // Events reported by tasks are queued when they cannot be delivered.
        this.sendOrQueue(type, checkEnable, message, detail, true);
    }

    // Sends the event to the client, or stores it until a client connects when queue is set.
    private void sendOrQueue(Scope type, boolean checkEnable, String message, String detail, boolean queue) {
        // Null or empty messages are dropped without being queued.
        if (!TextUtils.isEmpty(message)) {
            if (this.isRemoteConnected()) {
                Parcel data = Parcel.obtain();
                data.writeInt(type.ordinal());
                data.writeInt(checkEnable ? 1 : 0);
                data.writeString(message);
                // The wire gets an empty string for a null detail, while a queued request keeps
                // the null.
                String safeDetail = detail;
                if (detail == null) {
                    safeDetail = "";
                }

                data.writeString(safeDetail);
                // A failed send, including one whose RemoteException just cleared remoteBinder,
                // falls through to queuing.
                if (this.transactRemote(TRANSACTION_LOG_EVENT, data, null, 0)) {
                    return;
                }
            }

            if (queue) {
                this.pendingRequests.add(new PendingRequest(type, checkEnable, message, detail));
                // Queued events are stored at once through the sync path.
                this.saveRequests(true);
            }

        }
    }

    /**
     * Counters are raised here for the initial state because notifyStatusChanged counts only
     * transitions; a restored paused task therefore counts as active from the start.
     */
    private DownloadTask createTask(DownloadItem2 item) {
        DownloadTask task = new DownloadTask(item, this);
        this.tasks.put(item.getUniqueId(), task);
        DownloadState status = task.getDownloadStatus();
        if (this.isActiveStatus(status)) {
            ++this.activeTaskCount;
        }

        if (status == DownloadState.IN_PROGRESS) {
            ++this.downloadingTaskCount;
        }

        return task;
    }

    // Serializes all tasks and writes them on the IO thread after a short delay,
    // replacing any write still pending.
    private void scheduleSave() {
        // The pending write is cancelled first. If the new JSON then equals lastSavedJson, nothing
        // is rescheduled, which matches the file because it already holds that content.
        this.ioHandler.removeCallbacks(this.saveRunnable);

        JSONObject json;
        try {
            json = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            int size = this.tasks.size();

            for (int i = 0; i < size; ++i) {
                // A removed task is skipped but its index is still used, so the array keeps a null
                // in that slot. Tasks a, b, c with b removed give [a, null, c], and restoreTasks
                // skips the null.
                if (!((DownloadTask) this.tasks.valueAt(i)).isRemoved()) {
                    jsonArray.put(i, ((DownloadTask) this.tasks.valueAt(i)).getTaskInfo().toJson());
                }
            }

            json.put("webview_downloads", jsonArray);
            final String jsonString = json.toString(4);
            synchronized (this) {
                // An unchanged state skips the write but still lets a pending stop proceed.
                if (jsonString.equals(this.lastSavedJson)) {
                    this.stopIfIdle();
                    return;
                }
            }

            this.saveRunnable = new Runnable() {
                @Override
                public void run() {
                    DownloadService.this.writeStoredJson(jsonString);
                }
            };
            // The 100 ms delay lets a burst of callbacks collapse into one write of the newest
            // state.
            this.ioHandler.postDelayed(this.saveRunnable, 100L);
        } catch (JSONException e) {
        }

    }

    private synchronized String readStoredJson() {
        String jsonString = null;
        if (this.storageFile.exists()) {
            jsonString = FileUtils.readFileAsString(this.storageFile, Charset.defaultCharset());
        }

        // A missing file, or a null from the read, yields an empty string, which restoreTasks
        // treats as no tasks.
        return jsonString != null ? jsonString : "";
    }

    private synchronized void writeStoredJson(String jsonString) {
        BufferedWriter writer = null;

        try {
            // The content goes to a temporary file in the same directory, and that file is renamed
            // over the target after the old file is deleted.
            File temp = new File(this.storageFile.getParent() + File.separator + "webview_downloads_tmp");
            if (temp.exists()) {
                temp.delete();
            }

            writer = new BufferedWriter(new FileWriter(temp));
            writer.write(jsonString, 0, jsonString.length());
            this.storageFile.delete();
            temp.renameTo(this.storageFile);
            this.lastSavedJson = jsonString;
        } catch (IOException e) {
        } finally {
            IOUtils.closeQuietly(writer);
            // Runs whether or not the write succeeded, so a requested stop follows the last
            // attempt.
            this.stopIfIdle();
        }

    }

    /**
     * Shares the lock with writeStoredJson, so stopSelf cannot run in the middle of a write.
     */
    private synchronized void stopIfIdle() {
        if (this.stopRequested) {
            this.stopSelf();
        }

    }

    private void saveRequests(boolean sync) {
        try {
            // If serialization fails, the stored value is left as it was, but the preferences are
            // still committed or applied.
            String serialized = StringUtils.serializeToString(this.pendingRequests);
            this.prefs.putString("log_events", serialized, false);
        } catch (IOException e) {
        }

        // sync selects commit over apply; events queued while running use commit, and onDestroy
        // uses apply.
        if (sync) {
            this.prefs.commit();
        } else {
            this.prefs.apply();
        }

    }

    private void loadRequests() {
        try {
            String serialized = this.prefs.getString("log_events", "");
            // Events are stored through Java serialization; any read or class failure leaves the
            // list as it was.
            ArrayList<PendingRequest> requests = (ArrayList) StringUtils.deserializeString(serialized);
            if (requests != null) {
                this.pendingRequests.addAll(requests);
            }
        } catch (IOException e) {
        } catch (ClassNotFoundException e) {
        }

    }

    private void clearRequests() {
        // Nothing is written when there is nothing to clear.
        if (!this.pendingRequests.isEmpty()) {
            this.pendingRequests.clear();
            this.saveRequests(true);
        }

    }

    private boolean isRemoteConnected() {
        // isBinderAlive makes a client that died without unbinding count as disconnected.
        return this.remoteBinder != null && this.remoteBinder.isBinderAlive();
    }

    /**
     * Returns true only when the transaction was sent. When a client is connected, data is
     * recycled whatever the outcome. A RemoteException drops the client, so later events queue
     * until a new code 1 transaction.
     */
    private boolean transactRemote(int what, Parcel parcelData, Parcel parcelReply, int flags) {
        if (!this.isRemoteConnected()) {
            return false;
        } else {
            try {
                this.remoteBinder.transact(what, parcelData, parcelReply, flags);
            } catch (RemoteException e) {
                this.remoteBinder = null;
                return false;
            } finally {
                if (parcelData != null) {
                    parcelData.recycle();
                }

            }

            return true;
        }
    }

    private void requestStop() {
        synchronized (this) {
            this.stopRequested = true;
        }

        // The stop goes through scheduleSave so the current task state reaches disk before
        // stopSelf runs.
        this.scheduleSave();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Tasks are restored only on the first start, and are skipped when the intent carries a
        // true "Drarino" extra. A null intent, as delivered on a sticky restart, does restore.
        if (!this.started && (intent == null || !intent.getBooleanExtra("Drarino", false))) {
            this.restoreTasks(this.readStoredJson());
        }

        this.started = true;
        SystemUtil.initService(this);
        // 1 is START_STICKY.
        return 1;
    }

    @Override
    public void onDestroy() {
        // The loop stops at the first IN_PROGRESS task because both flags are then settled;
        // otherwise any active task clears allDone. For example, one paused and one completed task
        // give allDone false and hasDownloading false.
        boolean allDone = true;
        boolean hasDownloading = false;
        int i = 0;

        for (int size = this.tasks.size(); i < size; ++i) {
            DownloadTask task = (DownloadTask) this.tasks.valueAt(i);
            if (task.getDownloadStatus() == DownloadState.IN_PROGRESS) {
                allDone = false;
                hasDownloading = true;
                break;
            }

            if (this.isActiveStatus(task.getDownloadStatus())) {
                allDone = false;
            }
        }

        SettingsManager.getInstance().setBoolean("download_all_done", allDone);
        SettingsManager.getInstance().setBoolean("has_downloading_task", hasDownloading);
        this.unregisterReceiver(this.receiver);
        this.saveRequests(false);
        DownloadNotificationManager.cancelAllNotifications(this.tasks);
        // The process is killed last, after the flags, receiver, queued events and notifications
        // are handled, so nothing after this runs.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.serviceBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means onRebind is not called; until the next code 1 transaction, events
        // are queued.
        this.remoteBinder = null;
        return false;
    }

    private void restoreTasks(String json) {
        if (!TextUtils.isEmpty(json)) {
            ArrayList<JSONObject> taskInfos = new ArrayList<>();

            try {
                JSONObject root = new JSONObject(json);
                // A parsing error stops at the failing entry and keeps the objects read before it.
                if (!root.isNull("webview_downloads")) {
                    JSONArray jsonArray = root.getJSONArray("webview_downloads");

                    for (int i = 0; i < jsonArray.length(); ++i) {
                        if (!jsonArray.isNull(i)) {
                            taskInfos.add(jsonArray.getJSONObject(i));
                        }
                    }
                }
            } catch (JSONException e) {
            }

            // Only items saved as IN_PROGRESS are restarted, from offset 0; the others are
            // registered with their saved state.
            for (JSONObject info : taskInfos) {
                DownloadItem2 item = DownloadItem2.fromJson(info);
                if (item != null) {
                    DownloadTask task = this.createTask(item);
                    if (item.getState() == Status.IN_PROGRESS) {
                        this.resumeTask(task, 0L);
                    }
                }
            }
        }

    }

    private void resumeTask(final DownloadTask task, long offset) {
        task.start3(offset);
        DownloadItem2 item = task.getTaskInfo();
        // After start3, the file name is derived from the URL and MIME type; when
        // shouldPromptForSave holds, the pause is posted to a later main-thread turn.
        String fileName = DownloadUtils.resolveFileName((String) null, item.getUrl(), item.getMimeType());
        if (DownloadUtils.shouldPromptForSave(fileName)) {
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    task.pause(true);
                }
            });
        }

    }

    /**
     * Called when connectivity returns; only tasks in PAUSED are resumed.
     */
    private void resumePausedTasks() {
        int i = 0;

        for (int size = this.tasks.size(); i < size; ++i) {
            DownloadTask task = (DownloadTask) this.tasks.valueAt(i);
            if (task.getDownloadStatus() == DownloadState.PAUSED) {
                task.resume(true);
            }
        }

    }

    static class PendingRequest implements Serializable {
        /**
         * A fixed serialVersionUID keeps stored events deserializable after compatible changes to
         * this class.
         */
        private static final long serialVersionUID = 7526471155622776147L;
        public final Scope type;
        public final boolean flag;
        public final String message;
        public final String detail;

        public PendingRequest(Scope type, boolean flag, String message, String detail) {
            this.type = type;
            this.flag = flag;
            this.message = message;
            this.detail = detail;
        }
    }

    class DownloadReceiver extends BroadcastReceiver {
        private DownloadReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The first branch covers every intent except a connectivity change while connected,
            // which resumes paused tasks; a connectivity change while disconnected matches neither
            // action and does nothing.
            if (!"android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction()) || !DeviceInfoUtils.isConnected(SystemUtil.getContext())) {
                if ("com.opera.android.action.DOWNLOAD_NOTIFICATION_ACTION_BUTTON_CLICKED".equals(intent.getAction())) {
                    // A missing extra defaults to id 0, which is looked up like any other id.
                    int taskId = intent.getIntExtra("taskId", 0);
                    DownloadTask task = (DownloadTask) DownloadService.this.tasks.get(taskId);
                    if (task != null) {
                        // The button toggles the task: IN_PROGRESS pauses, while PAUSED, FAILED
                        // and FILE_BROKEN resume; other states are ignored.
                        switch (task.getDownloadStatus()) {
                        case IN_PROGRESS:
                            task.pause(false);
                            break;
                        case PAUSED:
                        case FAILED:
                        case FILE_BROKEN:
                            task.resume(false);
                        }
                    }
                }

            } else {
                DownloadService.this.resumePausedTasks();
            }
        }
    }
}
