/*
 * Keeps one notification per download, driven by a single reusable NotificationCompat builder, so
 * each show call only changes fields and reposts under the same id. The constructor sets up the
 * channel on Android O and later, along with the defaults. showProgressNotification redraws the
 * bar and text, and a tap sends the task id and downloading flag to AppDownloadService.
 * showInstallNotification turns the same notification into a dismissible install prompt for the
 * finished file.
 */
package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;

import com.drarino.ad.sdk.download.AppDownloadService;

import java.io.File;

final class DownloadNotifier {
	private NotificationCompat.Builder builder;
	private int notificationId;
	private NotificationManager notificationManager;

	DownloadNotifier(Context context, String tag) {
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The channel id depends only on the package name, so each new notifier re-registers
			// the same channel rather than adding another.
			String channelId = "bxbsdk." + context.getPackageName();
			NotificationChannel channel = new NotificationChannel(channelId, "通知", NotificationManager.IMPORTANCE_DEFAULT);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
			builder = new NotificationCompat.Builder(context, channelId);
		} else {
			builder = new NotificationCompat.Builder(context);
		}

		builder.setAutoCancel(true);
		builder.setPriority(NotificationCompat.PRIORITY_HIGH);
		builder.setOngoing(true);
		builder.setSmallIcon(context.getApplicationInfo().icon);
		builder.setProgress(100, 0, false);
		builder.setContentInfo("下载中...");
		builder.setContentTitle("正在下载");
		builder.setOnlyAlertOnce(true);
		// Notifiers built with the same tag share this id and so replace each other's
		// notification; it is also the request code of the service PendingIntent.
		notificationId = tag.hashCode();
	}

	/**
	 * When the server gave no length (zero or negative), the total is shown as a placeholder
	 * instead of a size.
	 */
	private String formatProgress(long totalLen, long transferLen) {
		final String transState = DigestUtils.formatSize(transferLen);
		if (totalLen > 0) {
			return transState + "/" + DigestUtils.formatSize(totalLen);
		} else {
			return transState + "/?M";
		}
	}

	void showProgressNotification(Context context, String tag, boolean downloading, String fileName, long totalLen, long transferLen) {
		// With an unknown total, the bar keeps its last value and no division by zero occurs.
		// Example: 3,000,000 of 12,000,000 bytes gives 3,000,000*100/12,000,000 = 25; the multiply
		// is done in long before the int cast.
		if (totalLen > 0) {
			int progress = (int) (transferLen * 100L / totalLen);
			builder.setProgress(100, progress, false);
		}
		Intent intent = new Intent(context, AppDownloadService.class);
		intent.putExtra("task_id", tag);
		intent.putExtra("downloading", downloading);
		// FLAG_UPDATE_CURRENT with the per-download request code replaces the extras of this
		// download's earlier intent, so the downloading flag in it stays current.
		PendingIntent pendingIntent = PendingIntent.getService(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentTitle(fileName)
				.setContentText(formatProgress(totalLen, transferLen))
				.setContentInfo(downloading ? "下载中..." : "下载暂停")
				.setContentIntent(pendingIntent);
		notificationManager.notify(notificationId, builder.build());
	}

	void showInstallNotification(Context context, File outFile) {
		if (outFile == null) {
			return;
		}
		Intent installIntent = new Intent(Intent.ACTION_VIEW);
		installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Uri uri;
		// Before Android N a file Uri can be handed to the installer directly; from N on, a
		// content Uri from the app's FileProvider (package name plus ".provider") with read
		// permission granted is needed.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			uri = Uri.fromFile(outFile);
		} else {
			installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", outFile);
		}

		installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, installIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setOngoing(false)
				.setContentTitle(outFile.getName())
				.setContentText("点击安装")
				.setContentInfo("下载完成")
				.setContentIntent(pendingIntent);
		// A zero max removes the progress bar, and setOngoing(false) above lets the user swipe the
		// notification away.
		builder.setProgress(0, 0, false);
		notificationManager.notify(notificationId, builder.build());
	}
}
