/*
 * Defers startup work on low-end devices: tasks posted there are kept in a list ordered by
 * TaskType and run one at a time on the UI thread. They start only after a StartupCompleteEvent
 * marks the queue ready. init should run before post, because it registers the ready listener and
 * sets the level; until then the level is 0 and post queues every task. Each drain step removes
 * the head, schedules the next step while tasks remain, then runs the removed task.
 */
package unnamed;

import com.opera.android.utilities.DeviceInfoUtils;

import android.app.Activity;

import com.opera.android.EventDispatcher;
import com.opera.base.ThreadUtils;

import java.util.Iterator;
import java.util.LinkedList;

public class StartupTaskQueue {
    private static StartupTaskQueue instance = new StartupTaskQueue();

    private final LinkedList<Task> queue = new LinkedList<>();
    private int performanceLevel;
    private ReadyListener listener;
    /**
     * Marked volatile so that isReady sees the write from onStartupComplete on any thread.
     */
    private volatile boolean ready;

    private final Runnable drainRunnable = new Runnable() {
        @Override
        public void run() {
            runNext();
        }
    };

    private StartupTaskQueue() {}

    public static StartupTaskQueue getInstance() {
        return instance;
    }

    public void init(Activity activity) {
        listener = new ReadyListener();
        EventDispatcher.register(listener);
        // A low-memory device is level 1 and queues its tasks; others run them at once.
        performanceLevel = DeviceInfoUtils.isLowEndDevice(activity) ? 1 : 2;
    }

    public boolean isReady() {
        return ready;
    }

    public void post(Task task) {
        // Levels 0 (before init) and 1 queue the task; level 2 runs it synchronously on the
        // caller's thread.
        if (performanceLevel <= 1) {
            enqueue(task);
        } else {
            task.run();
        }
    }

    public void enqueue(Task task) {
        synchronized (queue) {
            insertSorted(task);
            // A drain is scheduled only when a ready queue goes from empty to one task; otherwise
            // a step already scheduled by runNext or onStartupComplete picks the task up.
            if (ready && queue.size() == 1) {
                scheduleDrain();
            }
        }
    }

    private void insertSorted(Task task) {
        synchronized (queue) {
            int index = 0;
            Iterator<Task> iter = queue.iterator();
            // Skips every task whose type ordinal is less than or equal to the new one, so a task
            // lands after others of its type; for example, LoadSearchEngines (5) inserted into
            // [ScheduleLoadingTheme 0, WebViewProxyConfig 10] goes to index 1.
            while (iter.hasNext() && task.compareTo(iter.next()) >= 0) {
                index += 1;
            }
            queue.add(index, task);
        }
    }

    private void drainIfQueued() {
        synchronized (queue) {
            if (queue.size() > 0) {
                scheduleDrain();
            }
        }
    }

    private void scheduleDrain() {
        ThreadUtils.postOnUiThread(drainRunnable);
    }

    private void runNext() {
        Task task = null;
        synchronized (queue) {
            if (queue.size() > 0) {
                // The next step is scheduled before this task runs, and the task itself runs
                // outside the lock.
                task = queue.removeFirst();
                drainIfQueued();
            }
        }
        if (task != null) {
            task.run();
        }
    }

    public enum TaskType {
        ScheduleLoadingTheme,
        AddTrafficPredicationEngines,
        CreateNativeFonts,
        ScheduleLoadingTopUrls,
        ScheduleLoadingAdfiler,
        LoadSearchEngines,
        InitStartPageOnlineItem,
        ForceMarketingCenterCheck,
        LoadDrarinoSearchHotWords,
        InitStartPageOfflineItem,
        WebViewProxyConfig,
        WebViewAdjustRenderPriority,
        WebViewLoadUserJs,
        RegisterPendingIndexItem,
        InitSpeedDialFarmPage,
        LoadErrorPageLinks,
        CreateThumbnailDiskCache,
        PluginCheckUpdate,
        InitOperaFunctionMenu,
        UploadClientInfo,
        SavedPage,
        TabMenu,
        LoadPushContentConfig,
        ANIMATE_TO_SPEEDDIALS,
        MigrateFavoritesFromMini
    }

    public static abstract class Task implements Comparable<Task>, Runnable {
        private final TaskType mType;

        public Task(TaskType mType) {
            this.mType = mType;
        }

        @Override
        public int compareTo(Task another) {
            // Orders by declaration position in TaskType, so earlier constants run first.
            return this.mType.ordinal() - another.mType.ordinal();
        }

        @Override
        public String toString() {
            return this.mType.toString();
        }
    }

    class ReadyListener {
        private ReadyListener() {
        }

        @Subscribe
        public void onStartupComplete(StartupCompleteEvent event) {
            // Fires once: the listener unregisters itself and drops its reference, then starts
            // draining tasks queued before readiness.
            ready = true;
            EventDispatcher.unregister(listener);
            listener = null;
            drainIfQueued();
        }
    }
}
