/*
 * Keeps one status-bar notification per download task, keyed by task id, in two static maps: the
 * Notification being shown and the byte count at its last post. updateNotification handles status
 * changes. It builds a notification for an in-progress task that has none, drops it on a silent
 * completion, and rebuilds it for finished or failed tasks so that it opens the file or the
 * downloads screen. updateProgress and updateIfHoneycomb repost only after enough new bytes
 * arrive, which throttles notify calls. Every posting path fills the RemoteViews through bindViews
 * before postNotification hands the notification to the NotificationManager.
 */
package com.opera.android.browser.webview.downloads;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.SparseArray;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.RemoteViews;

import com.opera.android.OperaStartActivity;
import com.opera.android.downloads.Download.Status;
import com.opera.android.utilities.StringUtils;
import com.opera.android.utilities.SystemUtil;
import com.drarino.browser.R;

import java.io.File;

class DownloadNotification {
    /**
     * Keyed by task id; a task has an entry here only between register and removeNotification, and
     * the other methods treat a missing entry as no notification.
     */
    private static final SparseArray<Notification> notifications = new SparseArray<Notification>();
    /**
     * Holds the file length at the last post, per task id; register seeds it with 0, so the first
     * progress check measures from the start of the file.
     */
    private static final SparseArray<Long> lastNotifiedBytes = new SparseArray<Long>();
    private static final NotificationManager notificationManager;

    static {
        // Resolved once when the class loads, so SystemUtil must already hold a context by then.
        notificationManager = (NotificationManager) SystemUtil.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private DownloadNotification() {
    }

    /**
     * Builds a bare notification with the download icon and the custom layout; bindViews and the
     * callers fill in its text, flags and intent later.
     */
    private static Notification createNotification() {
        Notification notification = new Notification();
        notification.icon = R.drawable.stat_sys_download_anim0;
        notification.contentView = new RemoteViews(
                SystemUtil.getContext().getPackageName(), R.layout.download_notification);
        return notification;
    }

    /**
     * Cancels the shown notification of each given task, then empties both maps, which also drops
     * entries for tasks not in the array.
     */
    static void cancelAll(SparseArray<WebviewDownloadTask> tasks) {
        for (int i = 0, len = tasks.size(); i < len; ++i) {
            cancelNotification(tasks.valueAt(i));
        }
        notifications.clear();
        lastNotifiedBytes.clear();
    }

    static void updateProgress(WebviewDownloadTask task) {
        Notification notification = getNotification(task);
        // A task without a registered notification is ignored, which also keeps
        // isProgressSignificant from reading an absent byte count.
        if (null != notification && isProgressSignificant(task)) {
            bindViews(task, notification);
            postNotification(task);
        }
    }

    private static void register(WebviewDownloadTask task, Notification notification) {
        notifications.put(task.getId(), notification);
        lastNotifiedBytes.put(task.getId(), 0L);
    }

    static void updateNotification(WebviewDownloadTask task) {
        Status status = task.getStatus();
        Notification notification = getNotification(task);
        // With no notification yet, an in-progress task only gets one built and registered; it is
        // not posted until a later update reaches postNotification.
        if (null == notification) {
            if (status == Status.IN_PROGRESS) {
                addNotification(task);
            }
            return;
        }

        // A silent download that completes has its notification taken down with no completion
        // notice.
        if (status == Status.COMPLETED && task.isSilent()) {
            cancelNotification(task);
            removeNotification(task);
            return;
        }
        // Finished and failed tasks get a fresh Notification in place of the ongoing one, so its
        // flags and content intent start over, and re-registering resets the byte count to 0.
        if (status == Status.COMPLETED
                || status == Status.FAILED
                || status == Status.FILE_BROKEN) {
            cancelNotification(task);
            removeNotification(task);
            notification = createNotification();
            register(task, notification);
            // Built after the status is final, so a completed file with a known MIME type gets a
            // view intent.
            notification.contentIntent = createPendingIntent(task);
        }

        bindViews(task, notification);
        postNotification(task);
    }

    private static void bindViews(WebviewDownloadTask task, Notification notification) {
        String text = null;
        int textId = 0;
        boolean isProgressBarVisible = true;
        int progress = (int) task.getProgress();

        RemoteViews views = notification.contentView;

        // IN_PROGRESS falls through into PAUSED, and COMPLETED into FAILED and FILE_BROKEN; the
        // inner status checks pick the prompt text while the shared code sets flags and progress
        // text. Any other status leaves the views untouched and returns.
        switch (task.getStatus()) {
            case IN_PROGRESS:
                textId = R.string.drarino_download_notification_inprogress;
            case PAUSED:
                if (task.getStatus() == Status.PAUSED) {
                    textId = R.string.drarino_download_notification_pause;
                }
                // With a known total size the text is the percentage, so a progress of 42 gives
                // "42%"; otherwise it shows the bytes written so far, formatted by
                // StringUtils.formatSize.
                views.setTextViewText(R.id.download_progress_text,
                        task.getInfo().getTotalSize() > 0 ? progress + "%" : StringUtils.formatSize(task.getFileLength()));

                // Running and paused downloads stay ongoing so they can't be swiped away; finished
                // ones become auto-cancel in the branch below.
                notification.flags |= Notification.FLAG_ONGOING_EVENT;
                notification.flags &= ~Notification.FLAG_AUTO_CANCEL;

                isProgressBarVisible = true;
                break;
            case COMPLETED:
                textId = R.string.drarino_download_notification_complete;
            case FAILED:
            case FILE_BROKEN:
                if (task.getStatus() != Status.COMPLETED) {
                    textId = R.string.drarino_download_notification_fail;
                }
                views.setTextViewText(R.id.download_progress_text, "");

                notification.flags &= ~Notification.FLAG_ONGOING_EVENT;
                notification.flags |= Notification.FLAG_AUTO_CANCEL;

                isProgressBarVisible = false;
                break;
            default:
                return;
        }

        if (textId != 0) {
            text = SystemUtil.getContext().getResources().getString(textId);
            views.setTextViewText(R.id.download_prompt, text);
            notification.tickerText = text;
        }

        // Below Gingerbread the bar is never hidden; a completed task shows it full at 100 and a
        // failed one shows it empty at 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            if (!isProgressBarVisible) {
                if (task.getStatus() == Status.COMPLETED) {
                    progress = 100;
                } else {
                    progress = 0;
                }
            }
        } else {
            views.setViewVisibility(R.id.download_progress,
                    isProgressBarVisible ? View.VISIBLE : View.INVISIBLE);
        }

        // The bar's maximum is 100, so progress is read as a percentage.
        views.setProgressBar(R.id.download_progress, 100, progress, false);
        views.setTextViewText(R.id.download_filename, task.getFile().getName());
    }

    static void addNotification(WebviewDownloadTask task) {
        // Skips tasks that already have a notification and tasks that are already complete; the
        // new notification is registered but not posted here.
        if (null == notifications.get(task.getId()) && task.getStatus() != Status.COMPLETED) {
            Notification notification = createNotification();
            bindViews(task, notification);
            notification.contentIntent = createPendingIntent(task);
            register(task, notification);
        }
    }

    /**
     * Same as updateProgress, but only on Honeycomb or later; on older releases it does nothing.
     */
    static void updateIfHoneycomb(WebviewDownloadTask task) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Notification notification = getNotification(task);
            if (null != notification && isProgressSignificant(task)) {
                bindViews(task, notification);
                postNotification(task);
            }
        }
    }

    private static void postNotification(WebviewDownloadTask task) {
        Notification notification = getNotification(task);
        if (null != notification) {
            notificationManager.notify(task.getId(), notification);
            // Recording the posted length restarts the window that isProgressSignificant measures
            // from.
            lastNotifiedBytes.put(task.getId(), task.getFileLength());
        }
    }

    /**
     * Only the shown notification goes; the map entries stay until removeNotification runs.
     */
    private static void cancelNotification(WebviewDownloadTask task) {
        notificationManager.cancel(task.getId());
    }

    private static Notification getNotification(WebviewDownloadTask task) {
        return notifications.get(task.getId());
    }

    private static void removeNotification(WebviewDownloadTask task) {
        notifications.remove(task.getId());
        lastNotifiedBytes.remove(task.getId());
    }

    // Refresh only after more than 100 KB were written since the last notify.
    private static boolean isProgressSignificant(WebviewDownloadTask task) {
        // The limit is 100 * 1024 = 102400 bytes: after a post at 50000, a length of 152400 gives
        // false and 152401 gives true. Callers must first check that the task is registered,
        // because an absent entry would fail when the null Long is unboxed.
        return (task.getFileLength() - lastNotifiedBytes.get(task.getId())) > 100 * 1024;
    }

    /**
     * Takes the MIME type from the file's extension; a completed task with a known type opens the
     * file in a viewer, and every other case opens OperaStartActivity on the downloads action with
     * the file URI as data.
     */
    private static PendingIntent createPendingIntent(WebviewDownloadTask task) {
        String mimetype = null;
        Uri uri = null;
        if (task != null) {
            File file = task.getFile();
            uri = Uri.fromFile(file);
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }

        Intent intent;
        Context context = SystemUtil.getContext();

        if (task != null && task.getStatus() == Status.COMPLETED && mimetype != null) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mimetype);
        } else {
            intent = new Intent(context, OperaStartActivity.class);
            intent.setAction("com.opera.android.action.SHOW_DOWNLOADS");
            if (task != null) {
                intent.setData(Uri.fromFile(task.getFile()));
            }
        }

        // FLAG_UPDATE_CURRENT keeps a matching pending intent that already exists and replaces its
        // extras instead of creating another.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
