package com.opera.android.pay.protocolhandler;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.opera.android.utilities.DownloadSession;
import com.opera.android.utilities.SystemUtil;

import java.io.File;

public class ProtocolApkInstaller {
	InstallContext installContext = null;
	private ProgressDialog progressDialog = null;
	private static boolean installScheduled = false;

	Context context = null;
	PackageInfo installedInfo = null;
	ProtocolApkInstaller$ApkInstallListner listener = null;

	String downloadUrl = null;
	String apkPath = null;

	private DownloadSession downloadSession = null;

	final Handler handler = new ProtocolApkInstaller$1(this, Looper.getMainLooper());

	public ProtocolApkInstaller(InstallContext context, ProtocolApkInstaller$ApkInstallListner listener) {
		installContext = context;
		installedInfo = getInstalledPackageInfo();
		this.listener = listener;
	}

	private void showConfirmDialog(Context context, String path) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(installContext.getInstallConfirmTitle());
		builder.setMessage(installContext.getInstallConfirmContent());
		builder.setPositiveButton(android.R.string.ok, new ProtocolApkInstaller$4(this, path, context));
		builder.setNegativeButton(android.R.string.cancel, new ProtocolApkInstaller$5(this));
		builder.setOnCancelListener(new ProtocolApkInstaller$6(this));

		AlertDialog dialog = builder.show();
		dialog.setCanceledOnTouchOutside(false);
		installScheduled = false;
	}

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
		if (TextUtils.isEmpty(downloadUrl)) {
			onDownloadFinished();
		} else {
			File tempFile = new File(apkPath);
			downloadSession = new DownloadSession(downloadUrl, tempFile, -1L);
			downloadSession.setListener(new ProtocolApkInstaller$DownloadListener(this));
			downloadSession.restart();
		}
	}

	final void onDownloadFinished() {
		if (downloadSession != null) {
			downloadSession.pause();
			downloadSession = null;
		}
		dismissProgress();
		if (installScheduled) {
			showConfirmDialog(context, apkPath);
		}
	}

	final void startFetch() {
		progressDialog = DialogHelper.createProgressDialog(
				context, null, installContext.getDownloadingTip(), false, true);
		progressDialog.show();
		progressDialog.setOnCancelListener(new ProtocolApkInstaller$2(this));
		new Thread(new ProtocolApkInstaller$3(this)).start();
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
		return installedInfo == null || installedInfo.versionCode < installContext.getDeviceType();
	}

	public void scheduleInstall() {
		context = SystemUtil.getContext();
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
}
