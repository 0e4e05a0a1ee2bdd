/*
 * Downloads and installs a companion APK in steps on the main thread. scheduleInstall posts a
 * fetch message. The handler then shows a progress dialog and starts a worker thread, which clears
 * the cached temp.apk, asks the InstallContext for a download URL and posts a second message that
 * starts a DownloadSession into that file. When the download ends, the progress dialog is
 * dismissed and a confirm dialog offers the install. The listener gets a result on cancel, or on
 * the next browser resume after the installer runs. The static installScheduled flag is shared by
 * all instances and guards against starting twice.
 */
package com.opera.android.pay.protocolhandler;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.opera.android.BrowserResumeEvent;
import com.opera.android.EventDispatcher;
import com.opera.android.utilities.DownloadSession;
import com.opera.android.utilities.DrarinoUtils;
import com.opera.android.utilities.HttpDownload;
import com.opera.android.utilities.SystemUtil;

import java.io.File;

public class ProtocolApkInstaller {
	InstallContext installContext = null;
	private ProgressDialog progressDialog = null;
	/**
	 * Static, so one pending flow blocks scheduleInstall on every instance; it is set in
	 * scheduleInstall and cleared by showConfirmDialog and cancel.
	 */
	private static boolean installScheduled = false;

	Context context = null;
	PackageInfo installedInfo = null;
	ApkInstallListner listener = null;

	String downloadUrl = null;
	String apkPath = null;

	private DownloadSession downloadSession = null;

	/**
	 * Bound to the main looper so the fetch and download steps, and the dialogs they open, run on
	 * the UI thread even when the message comes from the fetcher thread.
	 */
	final Handler handler = new StepHandler(this, Looper.getMainLooper());

	public ProtocolApkInstaller(InstallContext context, ApkInstallListner listener) {
		installContext = context;
		// Read once here; needsUpdate and the URL request both use this snapshot, so a package
		// installed later is not seen by this instance.
		installedInfo = getInstalledPackageInfo();
		this.listener = listener;
	}

	private void showConfirmDialog(Context context, String path) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(installContext.getInstallConfirmTitle());
		builder.setMessage(installContext.getInstallConfirmContent());
		builder.setPositiveButton(android.R.string.ok, new InstallClickListener(this, path, context));
		builder.setNegativeButton(android.R.string.cancel, new CancelClickListener(this));
		builder.setOnCancelListener(new ConfirmCancelListener(this));

		AlertDialog dialog = builder.show();
		// Only the buttons or the back key close it, and each of these leads to install or cancel.
		dialog.setCanceledOnTouchOutside(false);
		// Clearing the flag here lets a later scheduleInstall start a new flow once the user has
		// been asked.
		installScheduled = false;
	}

	/**
	 * Reports false and clears the listener, so the resume handler cannot report a second result.
	 * A running download is paused, its partial file deleted and its listener detached, so
	 * onDownloadFinished does not fire afterwards.
	 */
	final void cancel() {
		assert listener != null;
		listener.onInstallFinished(false);
		listener = null;
		installScheduled = false;

		if (downloadSession != null) {
			downloadSession.pause();
			downloadSession.file.delete();
			downloadSession.setListener((DownloadSession.Listener) null);
			downloadSession = null;
		}
	}

	final void startDownload() {
		// A null or empty URL skips the download and goes straight to the finish step.
		if (TextUtils.isEmpty(downloadUrl)) {
			onDownloadFinished();
		} else {
			File tempFile = new File(apkPath);
			downloadSession = new DownloadSession(downloadUrl, tempFile, -1L);
			downloadSession.setListener(new DownloadListener(this));
			downloadSession.restart();
		}
	}

	final void onDownloadFinished() {
		if (downloadSession != null) {
			downloadSession.pause();
			downloadSession = null;
		}
		dismissProgress();
		// After cancel the flag is false, so a late finish shows no dialog.
		if (installScheduled) {
			showConfirmDialog(context, apkPath);
		}
	}

	final void startFetch() {
		progressDialog = DialogHelper.createProgressDialog(
				context, null, installContext.getDownloadingTip(), false, true);
		progressDialog.show();
		progressDialog.setOnCancelListener(new ProgressCancelListener(this));
		// The URL request runs off the main thread; the fetcher hands control back by posting
		// message 20002.
		new Thread(new UpdateUrlFetcher(this)).start();
	}

	private void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private PackageInfo getInstalledPackageInfo() {
		PackageManager pm = SystemUtil.getContext().getPackageManager();
		try {
			// Any lookup failure, including the package being absent, falls through to return
			// null.
			PackageInfo pi = pm.getPackageInfo(installContext.getPackageName(),
					PackageManager.GET_ACTIVITIES
							| PackageManager.GET_SERVICES
							| PackageManager.GET_META_DATA);

			return pi;
		} catch (Exception e) {
			// not installed
		}

		return null;
	}

	public boolean needsUpdate() {
		// True when the package is missing or its code is lower, e.g. installed versionCode 5
		// against getDeviceType() 7 gives true, while 7 against 7 gives false.
		return installedInfo == null || installedInfo.versionCode < installContext.getDeviceType();
	}

	public void scheduleInstall() {
		context = SystemUtil.getContext();
		// One fixed cache path, so every flow downloads into and installs the same file.
		apkPath = context.getCacheDir().getAbsolutePath() + "/" + "temp.apk";
		if (!installScheduled) {
			final Message msg = Message.obtain(handler);
			// start fetching the download URL
			msg.what = 20001;
			msg.obj = null;
			msg.sendToTarget();
			installScheduled = true;
		}
	}

	/**
	 * Routes 20001 to startFetch and 20002 to startDownload; other codes do nothing, and any
	 * exception thrown by a step is swallowed.
	 */
	static class StepHandler extends Handler {
		final ProtocolApkInstaller installer;

		StepHandler(ProtocolApkInstaller installer, Looper looper) {
			super(looper);
			this.installer = installer;
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
					// fetch the download URL
					case 20001:
						installer.startFetch();
						break;
					// download the package
					case 20002:
						installer.startDownload();
						break;
					default:
						break;
				}
				super.handleMessage(msg);
			} catch (Exception e) {
				// ignored
			}
		}
	}

	static class ProgressCancelListener implements DialogInterface.OnCancelListener {
		final ProtocolApkInstaller installer;

		ProgressCancelListener(ProtocolApkInstaller installer) {
			this.installer = installer;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			installer.cancel();
		}
	}

	/**
	 * Runs on a worker thread: it deletes any stale temp.apk, stores the URL in
	 * installer.downloadUrl and posts 20002 so that startDownload reads it on the main thread.
	 */
	static class UpdateUrlFetcher implements Runnable {
		final ProtocolApkInstaller installer;

		UpdateUrlFetcher(ProtocolApkInstaller installer) {
			this.installer = installer;
		}

		@Override
		public void run() {
			// remove old temp file and request new one
			DrarinoUtils.setFilePermission(installer.context.getCacheDir().getAbsolutePath(), "0701");
			File tempFile = new File(installer.apkPath);
			if (tempFile.exists()) {
				tempFile.delete();
			}

			installer.downloadUrl = installer.installContext.getUpdateUrl(installer.installedInfo);
			final Message msg = Message.obtain(installer.handler);
			msg.what = 20002;
			msg.sendToTarget();
		}
	}

	static class InstallClickListener implements DialogInterface.OnClickListener {
		InstallClickListener(ProtocolApkInstaller installer, String path, Context context) {
			this.installer = installer;
			apkPath = path;
			this.context = context;
		}

		final ProtocolApkInstaller installer; final String apkPath; final Context context;

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Registered before the system installer opens, so the return to the browser is caught
			// and the outcome is checked.
			EventDispatcher.register(new EventHandler(installer));
			DrarinoUtils.setFilePermission(apkPath, "0644");
			DrarinoUtils.installApk(context, new File(apkPath));
		}
	}

	static class CancelClickListener implements DialogInterface.OnClickListener {
		final ProtocolApkInstaller installer;

		CancelClickListener(ProtocolApkInstaller installer) {
			this.installer = installer;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Only a dialog still on screen triggers cancel.
			if (dialog instanceof Dialog && ((Dialog) dialog).isShowing()) {
				installer.cancel();
			}
		}
	}

	static class ConfirmCancelListener implements DialogInterface.OnCancelListener {
		final ProtocolApkInstaller installer;

		ConfirmCancelListener(ProtocolApkInstaller installer) {
			this.installer = installer;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			installer.cancel();
		}
	}

	public interface ApkInstallListner {
		/**
		 * result is true mean apk installed, false means canceled or faild
		 */
		void onInstallFinished(boolean result);
	}

	static class ApkInstallerID {
	}

	/**
	 * Progress is ignored; a fatal error is turned into FAILED, and FAILED and COMPLETED alike
	 * lead to onDownloadFinished.
	 */
	static class DownloadListener implements DownloadSession.Listener {
		final ProtocolApkInstaller installer;

		DownloadListener(ProtocolApkInstaller installer) {
			this.installer = installer;
		}

		@Override
		public void onFatalError() {
			onStatusChanged(HttpDownload.Status.FAILED, null);
		}

		@Override
		public void onProgress(int arg0, long arg1, long arg2) {
		}

		@Override
		public void onStatusChanged(HttpDownload.Status arg0, Exception arg1) {
			if (arg0 == HttpDownload.Status.FAILED
					|| arg0 == HttpDownload.Status.COMPLETED) {
				installer.onDownloadFinished();
			}
		}
	}

	static class EventHandler {
		final ProtocolApkInstaller installer;

		EventHandler(ProtocolApkInstaller installer) {
			this.installer = installer;
		}

		public void onResume(BrowserResumeEvent e) {
			// Unregisters first, so only the first resume after the installer is handled.
			EventDispatcher.unregister(this);
			// A null listener means cancel already reported, so nothing is sent and the temp file
			// is left in place.
			if (null != installer.listener) {
				if (DrarinoUtils.isPackageInstalled(SystemUtil.getContext(), installer.installContext.getPackageName())) {
					installer.listener.onInstallFinished(true);
				} else {
					installer.listener.onInstallFinished(false);
				}
				installer.listener = null;
				File tempFile = new File(installer.apkPath);
				if (tempFile.exists()) {
					tempFile.delete();
				}
			}
		}
	}
}
