/*
 * Keeps one shared registry of download tasks keyed by URL and runs them through
 * AppDownloadService. A caller first calls createTask, which prepares a DownloadTask2
 * asynchronously and registers it once ready. Only after onCreated can startDownload, resumeTask,
 * getTaskPath, cancelTask and getDownloadedBytes find the task, using the URL passed to onCreated.
 * startDownload attaches the caller's DownloadCallback to the task and passes the URL to the
 * service as the task_id extra.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.drarino.ad.sdk.download.AppDownloadService;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public final class DownloadManager3 {

    public enum DownloadStatus {
        UNKNOWEN,
        PENDING,
        DOWNLOADING,
        PAUSED,
        FAILED,
        FINISHED;
    }


    private static DownloadManager3 instance;
    private static String logTag = "BxBDownloadManager";

    private Map<String, DownloadTask2> tasks;

    private DownloadManager3() {
        tasks = new HashMap<>();
    }

    /**
     * Created on the first call and then held in a static field, so every caller shares one
     * registry.
     */
    public static DownloadManager3 getInstance() {
        if (instance == null) {
            instance = new DownloadManager3();
        }
        return instance;
    }

    public void createTask(Context context, String url, boolean allowOverWrite, TaskCallback callback) {
        // An empty URL or a null callback returns silently, with no error reported.
        if (TextUtils.isEmpty(url) || callback == null) {
            return;
        }
        DownloadTask2.start(context, url, allowOverWrite, new DownloadTask2.ReadyCallback() {
            @Override
            public void onReady(DownloadTask2 task) {
                if (task == null) {
                    callback.onError();
                } else {
                    // If a task for the same URL is already registered, the existing one is kept
                    // and the new one is dropped, yet onCreated still fires.
                    if (!tasks.containsKey(task.getUrl())) {
                        tasks.put(task.getUrl(), task);
                    }
                    callback.onCreated(task.getUrl());
                }
            }
        });
    }

    public void startDownload(Context context, String url, DownloadCallback callback) {
        // An unknown URL reports onFailed at once. For a known URL the callback is added as a
        // listener before the service is started.
        DownloadTask2 task = tasks.get(url);
        if (task == null) {
            if (callback != null) {
                callback.onFailed();
            }
            return;
        }
        task.addListener(callback);
        Intent intent = new Intent(context, AppDownloadService.class);
        intent.putExtra("task_id", url);
        try {
            // Android 8.0 (API 26) and later require startForegroundService for a background
            // start. Start failures are printed and reported to the callback as onFailed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onFailed();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onFailed();
            }
        }
    }

    /**
     * Calls download on the task directly rather than through the service; an unknown URL is
     * ignored.
     */
    public void resumeTask(Context context, String url) {
        DownloadTask2 task = tasks.get(url);
        if (task == null) {
            return;
        }
        task.download(context);
    }

    /**
     * Returns an empty string, not null, for an unknown URL.
     */
    public String getTaskPath(String url) {
        DownloadTask2 task = tasks.get(url);
        if (task == null) {
            return "";
        }
        return task.getFileName();
    }

    public void cancelTask(String url) {
        DownloadTask2 task = tasks.get(url);
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * Reads the current size of the task's file on disk, and 0 for an unknown URL; File.length
     * also gives 0 while the file does not exist yet.
     */
    public long getDownloadedBytes(String url) {
        DownloadTask2 task = tasks.get(url);
        return task != null ? task.info.file.length() : 0;
    }

    public interface DownloadCallback {
        void onStart();

        void onProgress(long total, long current);

        void onFinished(Context context, File file);

        void onFailed();
    }

    public interface TaskCallback {
        void onError();

        void onCreated(String taskUrl);
    }

}
