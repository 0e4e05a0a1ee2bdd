/*
 * Keeps one custom-layout system notification per download task, keyed by task id, and redraws it
 * from the task's state. Three static SparseArrays share that key: the built Notification, and the
 * bytes and speed recorded at the last post, which shouldRefresh compares against to throttle
 * progress redraws. A notification is built and stored first, then updateRemoteViews rewrites its
 * views and flags, and postNotification shows it. Terminal states rebuild it so its tap target
 * changes, and removal or cancelAllNotifications drops the stored entries.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.SparseArray;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.RemoteViews;

import com.opera.android.OperaStartActivity;
import com.opera.android.utilities.BitmapUtils;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.FileUtils;
import com.opera.android.utilities.DrarinoUtils;
import com.opera.android.utilities.StringUtils;
import com.opera.android.utilities.SystemUtil;
import com.tencent.mtt.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DownloadNotificationManager {

	/**
	 * Built notifications by task id; the two arrays below hold matching entries, and all three
	 * are put and removed together.
	 */
	private static final SparseArray<Notification> notifications = new SparseArray<Notification>();
	/**
	 * Downloaded bytes at the last post, the baseline for the 50 KB threshold in shouldRefresh.
	 */
	private static final SparseArray<Long> downloadedBytes = new SparseArray<Long>();
	/**
	 * Speed at the last post; any difference from the current speed forces a redraw.
	 */
	private static final SparseArray<Long> lastRate = new SparseArray<Long>();

	private static final NotificationManager notificationManager = (NotificationManager) SystemUtil
			.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
	/**
	 * Read once at class load; the remaining-time label is shown only when the width
	 * DeviceInfoUtils reports exceeds 700.
	 */
	private static final boolean isLargeScreen = DeviceInfoUtils.getScreenWidth(SystemUtil.getContext()) > 700;

	/**
	 * ON shows an enabled progress bar, ON_PAUSED and ON_FAILED show it disabled, and OFF hides
	 * the bar and its label.
	 */
	enum ProgressStyle {
		ON, ON_PAUSED, ON_FAILED, OFF,
	}

	/**
	 * Cancels each listed task's shown notification, then clears every stored entry, including
	 * entries for tasks that are not in the list.
	 */
	public static void cancelAllNotifications(
			SparseArray<DownloadTask> downloadTasks) {

		int size = downloadTasks.size();
		for (int i = 0; i < size; i++) {
			DownloadTask downloadTask = downloadTasks.valueAt(i);
			cancelNotification(downloadTask);
		}
		notifications.clear();
		downloadedBytes.clear();
		lastRate.clear();
	}

	public static void updateNotification(DownloadTask downloadTask) {
		DownloadItem3.DownloadState state = downloadTask.getDownloadStatus();
		Notification notification = getNotification(downloadTask);
		// Without a stored notification, only an in-progress task gets one, and it is built and
		// stored but not posted here; it appears on the next update or refresh.
		if (notification == null) {
			if (state == DownloadItem3.DownloadState.IN_PROGRESS)
				createNotification(downloadTask);
			return;
		}
		// A completed task that was removed loses both its shown notification and its stored
		// entries.
		if (state == DownloadItem3.DownloadState.COMPLETED && downloadTask.isRemoved()) {
			cancelNotification(downloadTask);
			removeNotification(downloadTask);
			return;
		}
		// Terminal states get a freshly built notification, so the content intent is recreated: a
		// completed task then opens its file instead of the downloads screen. Storing the new
		// notification also resets both baselines to zero.
		if (state == DownloadItem3.DownloadState.COMPLETED
				|| state == DownloadItem3.DownloadState.FAILED
				|| state == DownloadItem3.DownloadState.FILE_BROKEN) {
			cancelNotification(downloadTask);
			removeNotification(downloadTask);
			notification = buildNotification(downloadTask);
			storeNotification(downloadTask, notification);
		}
		// Views and flags are rewritten for the current state before posting, so the posted
		// notification reflects the latest status.
		updateRemoteViews(downloadTask, notification);
		postNotification(downloadTask);
	}

	/**
	 * Skips tasks that already have a notification or are completed. It does not post, so nothing
	 * shows until updateNotification or a refresh posts it.
	 */
	public static void createNotification(DownloadTask downloadTask) {
		Notification notification = notifications.get(downloadTask.getId());
		if (notification != null)
			return;
		if (downloadTask.getDownloadStatus() == DownloadItem3.DownloadState.COMPLETED)
			return;
		notification = buildNotification(downloadTask);
		updateRemoteViews(downloadTask, notification);
		storeNotification(downloadTask, notification);
	}

	/**
	 * Redraws only when shouldRefresh passes, which limits progress posts while bytes trickle in
	 * at a steady speed.
	 */
	public static void refreshProgress(DownloadTask downloadTask) {
		Notification notification = getNotification(downloadTask);
		if (notification != null && shouldRefresh(downloadTask)) {
			updateRemoteViews(downloadTask, notification);
			postNotification(downloadTask);
		}
	}

	/**
	 * Runs the same check and steps as refreshProgress.
	 */
	public static void refreshProgressIfChanged(DownloadTask downloadTask) {
		Notification notification = getNotification(downloadTask);
		if (notification != null && shouldRefresh(downloadTask)) {
			updateRemoteViews(downloadTask, notification);
			postNotification(downloadTask);
		}
	}

	private static Notification getNotification(DownloadTask downloadTask) {
		return notifications.get(downloadTask.getId());
	}

	/**
	 * The task id doubles as the system notification id, so each task replaces its own
	 * notification; the bytes and speed posted here become the new baselines.
	 */
	private static void postNotification(DownloadTask downloadTask) {
		Notification notification = getNotification(downloadTask);
		if (notification != null) {
			notificationManager.notify(downloadTask.getId(), notification);
			downloadedBytes.put(downloadTask.getId(),
					downloadTask.getDownloadedBytes());
			lastRate.put(downloadTask.getId(), downloadTask.getSpeed());
		}
	}

	/**
	 * Removes the notification from the status bar but keeps the stored entries; callers pair it
	 * with removeNotification when the entries should go too.
	 */
	private static void cancelNotification(DownloadTask downloadTask) {
		notificationManager.cancel(downloadTask.getId());
	}

	private static void storeNotification(DownloadTask downloadTask,
			Notification notification) {
		notifications.put(downloadTask.getId(), notification);
		// Zero baselines make the first refresh pass once more than 50 KB have arrived or the
		// speed is non-zero.
		downloadedBytes.put(downloadTask.getId(), 0L);
		lastRate.put(downloadTask.getId(), 0L);
	}

	private static void removeNotification(DownloadTask downloadTask) {
		notifications.remove(downloadTask.getId());
		downloadedBytes.remove(downloadTask.getId());
		lastRate.remove(downloadTask.getId());
	}

	private static PendingIntent createContentIntent(DownloadTask downloadTask) {
		Context context = SystemUtil.getContext();
		Intent intent;
		if (downloadTask != null
				&& downloadTask.getDownloadStatus() == DownloadItem3.DownloadState.COMPLETED) {
			intent = new Intent(Intent.ACTION_VIEW);
			Uri data;
			// Before Android N a file Uri is used. From N on, the file is shared through the
			// FileProvider whose authority is the package name plus ".provider", and the viewer is
			// granted read permission.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
				data = Uri.fromFile(downloadTask.getFile());
			} else {
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				data = FileProvider.getUriForFile(context, SystemUtil.getContext()
						.getPackageName() + ".provider", downloadTask.getFile());
			}
			// The type is looked up from the file extension and may be null when the extension is
			// unknown.
			String mimeType = MimeTypeMap.getSingleton()
					.getMimeTypeFromExtension(
							FileUtils.getExtension(downloadTask.getFile()));
			intent.setDataAndType(data, mimeType);
		} else {
			// Unfinished or null tasks open the start activity with an action asking it to show
			// downloads.
			intent = new Intent(context, OperaStartActivity.class);
			intent.setAction("com.opera.android.action.SHOW_DOWNLOADS");
		}
		intent.putExtra("launchBrowserIntent", "DLNotifi");
		// Request code 0 with FLAG_UPDATE_CURRENT means intents that compare equal, such as the
		// downloads-screen intent shared by unfinished tasks, reuse one PendingIntent whose extras
		// are replaced.
		return PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private static Notification buildNotification(DownloadTask downloadTask) {
		Context context = SystemUtil.getContext();
		// Setup notification remote views.
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.download_notification);
		Intent actionIntent = new Intent(
				"com.opera.android.action.DOWNLOAD_NOTIFICATION_ACTION_BUTTON_CLICKED");
		actionIntent.putExtra("taskId", downloadTask.getId());
		// The task id is the request code because these broadcast intents differ only in their
		// extra, which PendingIntent matching ignores; with a shared code, every button would
		// deliver the first task's id.
		PendingIntent pendingActionIntent = PendingIntent.getBroadcast(context,
				downloadTask.getId(), actionIntent, 0);
		views.setOnClickPendingIntent(R.id.action_button, pendingActionIntent);
		// Setup notification color.
		NotificationStyleHelper.NotificationStyleCache cache = NotificationStyleHelper
				.obtainStyle(context);
		if (cache != null) {
			views.setTextColor(R.id.label_filename, cache.titleColor);
			views.setTextColor(R.id.finished_label_filename, cache.titleColor);

			views.setTextColor(R.id.label_progress, cache.contentColor);
			views.setTextColor(R.id.label_create_time, cache.contentColor);
			views.setTextColor(R.id.label_file_size, cache.contentColor);
			views.setTextColor(R.id.remaining_time, cache.contentColor);
			views.setTextColor(R.id.label_status, cache.contentColor);
			views.setTextColor(R.id.download_speed, cache.contentColor);
			views.setTextColor(R.id.finished_status_label, cache.contentColor);
		}
		// Setup notification content.
		NightNotificationBuilder builder = NightNotificationBuilder
				.create(context);
		builder.setSmallIcon(R.drawable.stat_sys_download_anim0);
		builder.setContentIntent(createContentIntent(downloadTask));
		builder.setContent(views);
		// Starts out ongoing; updateNotificationFlags clears this once the task reaches a terminal
		// state.
		builder.setOngoing(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			builder.setPriority(Notification.PRIORITY_MAX);
		// Return notification.
		return builder.getNotification();
	}

	// Refresh when the speed changed or more than 50 KB arrived since the last post.
	private static boolean shouldRefresh(DownloadTask task) {
		// Example: posted at 204800 bytes, now at 266240 with the same speed, the difference of
		// 61440 exceeds 51200, so it refreshes; at 245760 it would not. Both arrays must hold the
		// id, or unboxing a null Long throws; storeNotification fills them whenever a notification
		// is stored.
		return task.getSpeed() != lastRate.get(task.getId())
				|| task.getDownloadedBytes() - downloadedBytes.get(task.getId()) > 50 * 1024;
	}

	private static void updateRemoteViews(DownloadTask task,
			Notification notification) {
		// Mutates the RemoteViews already attached to the notification; the change becomes visible
		// only after postNotification.
		RemoteViews views = notification.contentView;
		Context context = SystemUtil.getContext();
		updateNotificationFlags(task, notification);
		DownloadItem3.DownloadState status = task.getDownloadStatus();
		// Each branch sets visibility for views of both the running and the finished layout, so
		// widgets left from the previous state are hidden when a task changes state.
		switch (status) {
		case FAILED:
			views.setViewVisibility(R.id.label_filename, View.VISIBLE);
			views.setTextViewText(R.id.label_filename, task.getFile().getName());
			views.setViewVisibility(R.id.action_button, View.VISIBLE);
			views.setImageViewResource(R.id.action_button,
					R.drawable.download_notification_retry);
			views.setViewVisibility(R.id.label_file_size, View.GONE);
			views.setViewVisibility(R.id.label_status, View.VISIBLE);
			views.setViewVisibility(R.id.remaining_time, View.GONE);
			views.setViewVisibility(R.id.download_speed, View.GONE);
			views.setTextViewText(
					R.id.label_status,
					context.getResources().getString(
							R.string.drarino_download_notification_fail));
			updateProgressViews(task, views, ProgressStyle.ON_FAILED);
			views.setViewVisibility(R.id.label_create_time, View.GONE);
			views.setViewVisibility(R.id.finished_label_filename, View.GONE);
			views.setViewVisibility(R.id.finished_status_label, View.GONE);
			break;
		case COMPLETED:
		case FILE_BROKEN:
			views.setViewVisibility(R.id.label_filename, View.GONE);
			views.setViewVisibility(R.id.action_button, View.GONE);
			updateProgressViews(task, views, ProgressStyle.OFF);
			views.setViewVisibility(R.id.label_status, View.GONE);
			views.setViewVisibility(R.id.label_progress, View.GONE);
			views.setViewVisibility(R.id.label_create_time, View.VISIBLE);
			views.setTextViewText(R.id.label_create_time,
					formatFinishedDate(task));
			views.setViewVisibility(R.id.label_file_size, View.GONE);
			views.setViewVisibility(R.id.remaining_time, View.GONE);
			views.setViewVisibility(R.id.download_speed, View.GONE);
			views.setViewVisibility(R.id.finished_label_filename, View.VISIBLE);
			views.setTextViewText(R.id.finished_label_filename, task.getFile()
					.getName());
			views.setViewVisibility(R.id.finished_status_label, View.VISIBLE);
			// FILE_BROKEN keeps the broken-APK text. Completed downloads get the APK or the
			// normal-file text, and APKs also get their archive icon when one can be read.
			int statusString = R.string.apk_broken;
			if (status == DownloadItem3.DownloadState.COMPLETED) {
				File file = task.getFile();
				if (DownloadUtils.isApkFile(file)) {
					statusString = R.string.apk_download_finished;
					Drawable drawable = DrarinoUtils.getArchiveIcon(context,
							file.getPath());
					if (drawable != null) {
						Bitmap bitmap = BitmapUtils.drawableToBitmap(drawable);
						views.setImageViewBitmap(com.pw.R.id.image, bitmap);
					}
				} else {
					statusString = R.string.normal_file_download_finished;
				}
			}
			views.setTextViewText(R.id.finished_status_label, context
					.getResources().getString(statusString));
			break;
		case PAUSED:
			views.setViewVisibility(R.id.label_filename, View.VISIBLE);
			views.setTextViewText(R.id.label_filename, task.getFile().getName());
			views.setViewVisibility(R.id.action_button, View.VISIBLE);
			views.setImageViewResource(R.id.action_button,
					R.drawable.download_notification_start);
			views.setViewVisibility(R.id.label_file_size, View.GONE);
			views.setViewVisibility(R.id.remaining_time, View.GONE);
			views.setViewVisibility(R.id.download_speed, View.GONE);
			views.setViewVisibility(R.id.label_status, View.VISIBLE);
			views.setTextViewText(
					R.id.label_status,
					context.getResources().getString(
							R.string.progressbar_upgrade_pause));
			updateProgressViews(task, views, ProgressStyle.ON_PAUSED);
			views.setViewVisibility(R.id.label_create_time, View.GONE);
			views.setViewVisibility(R.id.finished_label_filename, View.GONE);
			views.setViewVisibility(R.id.finished_status_label, View.GONE);
			break;
		// Remaining time and speed are hidden first and reappear only when speed, total size and
		// screen width allow.
		case IN_PROGRESS:
			views.setViewVisibility(R.id.label_filename, View.VISIBLE);
			views.setTextViewText(R.id.label_filename, task.getFile().getName());
			views.setViewVisibility(R.id.action_button, View.VISIBLE);
			views.setImageViewResource(R.id.action_button,
					R.drawable.download_notification_pause);
			views.setViewVisibility(R.id.label_file_size, View.GONE);
			views.setViewVisibility(R.id.label_status, View.GONE);
			updateProgressViews(task, views, ProgressStyle.ON);
			views.setViewVisibility(R.id.label_create_time, View.GONE);
			views.setViewVisibility(R.id.finished_label_filename, View.GONE);
			views.setViewVisibility(R.id.finished_status_label, View.GONE);

			views.setViewVisibility(R.id.remaining_time, View.GONE);
			views.setViewVisibility(R.id.download_speed, View.GONE);
			long speed = task.getSpeed();
			if (speed > 0 && isLargeScreen) {
				long fileSize = task.getTaskInfo().getTotalSize();
				if (fileSize > 0) {
					long remainingSize = fileSize - task.getDownloadedBytes();
					if (remainingSize >= 0) {
						// Speed is per second, as its label shows, so the result is in seconds and
						// truncated: a 10485760-byte total with 4194304 downloaded at 1048576 per
						// second gives 6291456 / 1048576 = 6. A negative remainder, meaning more
						// bytes than the reported size, leaves the label hidden.
						long remainingTime = remainingSize / speed;
						views.setViewVisibility(R.id.remaining_time,
								View.VISIBLE);
						views.setTextViewText(R.id.remaining_time,
								StringUtils.formatDuration(remainingTime));
					}
				}
			}
			if (speed > 0) {
				views.setViewVisibility(R.id.download_speed, View.VISIBLE);
				views.setTextViewText(R.id.download_speed,
						StringUtils.formatBytes(speed) + "/s");
			}

			break;
		default:
			break;
		}
	}

	private static void updateProgressViews(DownloadTask downloadTask,
			RemoteViews views, ProgressStyle progressStyle) {
		if (progressStyle != ProgressStyle.OFF) {
			views.setViewVisibility(R.id.label_create_time, View.GONE);
			views.setViewVisibility(R.id.progressbar, View.VISIBLE);
			// The bar is enabled only for ON, which marks paused and failed progress as inactive.
			views.setBoolean(R.id.progressbar, "setEnabled", progressStyle == ProgressStyle.ON);
			// The maximum is 100 and the percent is cast to int, dropping any fraction.
			views.setProgressBar(R.id.progressbar, 100,
					(int) downloadTask.getProgressPercent(), false);
			views.setViewVisibility(R.id.label_progress, View.VISIBLE);
			views.setTextViewText(R.id.label_progress,
					buildProgressText(downloadTask));
		} else {
			views.setViewVisibility(R.id.progressbar, View.GONE);
			views.setViewVisibility(R.id.label_progress, View.GONE);
		}
	}

	private static void updateNotificationFlags(DownloadTask task,
			Notification notification) {
		switch (task.getDownloadStatus()) {
		case IN_PROGRESS:
			// Stays ongoing and is not dismissed on tap; repeated progress posts alert only once.
			notification.flags = (notification.flags & ~Notification.FLAG_AUTO_CANCEL)
					| Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE;
			break;
		// A paused notification stays ongoing and is not cancelled on tap, but ONLY_ALERT_ONCE is
		// neither added nor cleared here.
		case PAUSED:
			notification.flags = (notification.flags & ~Notification.FLAG_AUTO_CANCEL)
					| Notification.FLAG_ONGOING_EVENT;
			break;
		case FAILED:
		case COMPLETED:
		case FILE_BROKEN:
			// Terminal states drop ONGOING so the user can swipe them away, and AUTO_CANCEL clears
			// them when tapped.
			notification.flags = (notification.flags & ~Notification.FLAG_ONGOING_EVENT)
					| Notification.FLAG_AUTO_CANCEL;
			break;
		default:
			break;
		}
	}

	/**
	 * Joins the downloaded and total sizes with a slash, both formatted by
	 * StringUtils.formatBytes. A negative total prints the unknow_size string instead, while a
	 * total of zero is formatted as a size.
	 */
	private static String buildProgressText(DownloadTask task) {
		long totalSize = task.getTaskInfo().getTotalSize();
		return new StringBuilder()
				.append(StringUtils.formatBytes(task.getDownloadedBytes()))
				.append("/")
				.append(totalSize < 0 ? SystemUtil.getContext().getResources()
						.getString(R.string.unknow_size) : StringUtils
						.formatBytes(totalSize)).toString();
	}

	/**
	 * Shows the task's start time, not its finish time, as a yyyy-MM-dd date in the default time
	 * zone, using a new formatter on each call.
	 */
	private static String formatFinishedDate(DownloadTask task) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date date = new Date(task.getTaskInfo().getStartTime());
		return dateFormat.format(date);
	}
}
