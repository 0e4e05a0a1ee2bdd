/*
 * Resolves a url into a download description, then downloads, resumes and reports it into the
 * app's files directory. start runs createTaskInfo on a background task. That method follows
 * redirects by hand until a response has a file-like content type, and the resulting
 * DownloadTask2, or null, goes to the ReadyCallback on the main thread. download then reports an
 * already complete file, re-reports the progress of a running runner, or launches a
 * DownloadAsyncTask that calls doDownload. doDownload resumes from the current file length with a
 * Range header and appends to the file. Listeners added with addListener receive each state change
 * through the notify methods.
 */
package unnamed;

import com.opera.android.utilities.IOUtils;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

final class DownloadTask2 {
	/**
	 * Being a set, a callback added twice is called once per event.
	 */
	private Set<DownloadManager3.DownloadCallback> listeners = new HashSet<DownloadManager3.DownloadCallback>();
	TaskInfo info;
	boolean silent;
	/**
	 * The running DownloadAsyncTask, or null when idle; download checks it so that no second
	 * runner starts, and cancel and the runner's end handlers reset it.
	 */
	AsyncTask<Void, Void, Void> task;
	static String TAG = "DownloadTask";

	private DownloadTask2(TaskInfo info, boolean silent) {
		this.info = info;
		this.silent = silent;
	}

	static void start(final Context context, final String url, final boolean silent, final ReadyCallback callback) {
		HttpUtils2.AsyncTaskRunner.executeTask(new AsyncTask<Void, Void, TaskInfo>() {
			@Override
			protected TaskInfo doInBackground(Void... params) {
				return createTaskInfo(context, url);
			}

			@Override
			protected void onPostExecute(TaskInfo taskInfo) {
				// Without a callback the resolved info is dropped; a null or invalid TaskInfo (no
				// url or no file name) is passed on as a null task.
				if (callback != null) {
					DownloadTask2 task = new DownloadTask2(taskInfo, silent);
					callback.onReady(task.isValid() ? task : null);
				}
			}
		}, new Void[0]);
	}

	void addListener(DownloadManager3.DownloadCallback listener) {
		if (listener == null) {
			return;
		}
		listeners.add(listener);
	}

	void download(final Context context) {
		Logger.debug(TAG, "start download," + info.toString());
		// A file that was already complete when resolved is not fetched again; when not silent, it
		// is launched if its package is installed and otherwise offered for install.
		if (info.status == DownloadManager3.DownloadStatus.FINISHED) {
			notifyFinished(context, info.file);
			if (!silent) {
				String archive = DeviceInfo.getArchivePackageName(context, info.file.getAbsolutePath());
				if (DeviceInfo.isPackageInstalled(context, archive)) {
					DeviceInfo.launchPackage(context, archive);
				} else {
					DeviceInfo.installApk(context, info.file);
				}
			}
		} else if (task != null) {
			// A runner is already active, so only the current progress is re-reported to
			// listeners.
			notifyDownloading(info.totalLength, info.file.length());
		} else {
			task = new DownloadAsyncTask(this, context);
			HttpUtils2.AsyncTaskRunner.executeTask(task, new Void[0]);
		}
	}

	void cancel() {
		if (task == null) {
			return;
		}
		// The runner's onCancelled then marks the task PAUSED, and the partial file stays on disk
		// for a later Range resume.
		task.cancel(true);
		task = null;
	}

	String getUrl() {
		// The digest of the url serves as the notification tag and the service task id.
		if (isValid()) {
			return DigestUtils.md5(info.url);
		}
		return null;
	}

	String getFileName() {
		return info.fileName;
	}

	long getTotalLength() {
		return info.totalLength;
	}

	private boolean isValid() {
		return info != null && info.isValid();
	}

	void notifyDownloading(long totalLength, long transLength) {
		Logger.debug(TAG, "notifyDownloading, " + info.toString());
		for (DownloadManager3.DownloadCallback c : listeners) {
			c.onProgress(totalLength, transLength);
		}
	}

	final void notifyPaused() {
		Logger.debug(TAG, "notifyPaused, " + info.toString());
		for (DownloadManager3.DownloadCallback c : listeners) {
			c.onStart();
		}
	}

	final void notifyFailed() {
		Logger.debug(TAG, "notifyFailed, " + info.toString());
		for (DownloadManager3.DownloadCallback c : listeners) {
			c.onFailed();
		}
	}

	void notifyFinished(Context context, File file) {
		Logger.debug(TAG, "notifyFinished, " + info.toString());
		for (DownloadManager3.DownloadCallback c : listeners) {
			c.onFinished(context, file);
		}
	}

	private static TaskInfo createTaskInfo(Context context, String url) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}

		StringBuilder sb = new StringBuilder();
		// Each pass opens one connection. A redirect writes the Location value into sb and throws,
		// the catch lets the loop continue, and the next pass requests that url. The loop ends on
		// a non-redirect result, an error or a lost network.
		while (true) {
			HttpURLConnection conn = null;
			try {
				if (!DeviceInfo.isNetworkConnected(context)) {
					return null;
				}
				String loadUrl = sb.length() <= 0 ? url : sb.toString();
				// Emptying sb first means a non-redirect failure leaves it empty, so the catch
				// returns instead of retrying the old url.
				sb.delete(0, sb.length());
				conn = openConnection(context, loadUrl, 0);
				checkResponse(conn, sb);

				// check is download task
				String contentType = conn.getHeaderField("Content-type");
				if (contentType != null && (contentType.startsWith("application/") || contentType.startsWith("video/"))) {
					TaskInfo info = new TaskInfo();
					info.url = loadUrl;
					// getContentLength returns -1 when the length is unknown, which shows as an
					// unknown total and keeps getStatus from ever reporting FINISHED.
					info.totalLength = conn.getContentLength();
					info.fileName = getFileNameFromUrl(info.url);
					// A name that is empty, "." or "..", or that holds a slash, backslash or NUL,
					// is replaced by the url digest, so the file stays inside the download
					// directory.
					if (!isPlainFileName(info.fileName)) {
						info.fileName = DigestUtils.md5(info.url);
					}

					String dirPath = context.getFilesDir() + File.separator + DIR_NAME;
					String dataFile = dirPath + File.separator + info.fileName;
					info.file = new File(dataFile);
					info.status = DownloadManager3.DownloadStatus.PENDING;
					// A complete leftover file marks the task FINISHED; a partial one leaves the
					// status PENDING, and doDownload resumes from its length.
					if (getStatus(info.file, info.totalLength) == DownloadManager3.DownloadStatus.FINISHED) {
						info.status = DownloadManager3.DownloadStatus.FINISHED;
					}
					Logger.debug(TAG, "download task info, source url " + url + info.toString());
					return info;
				} else {
					Logger.debug(TAG, "not a download task , source url " + url);
					return null;
				}
			} catch (DownloadException e) {
				// a redirect leaves the next url in sb, so the loop tries again with it
				if (sb.length() <= 0) {
					e.printStackTrace();
					return null;
				}
			} finally {
				if (conn != null) conn.disconnect();
			}
		}
	}

	/**
	 * Runs on the worker thread and reports its outcome only through info.status, FINISHED or
	 * FAILED, which DownloadAsyncTask reads after return. The first onProgress call publishes
	 * before any bytes arrive.
	 */
	static void doDownload(Context context, TaskInfo info, ProgressCallback callback) {
		Logger.debug(TAG, "start to download, " + info.toString() + ", output file = "
				+ info.file.getName() + ", transfered length = " + info.file.length());
		if (callback != null) {
			callback.onProgress();
		}
		HttpURLConnection conn = null;
		try {
			if (!DeviceInfo.isNetworkConnected(context)) {
				info.status = DownloadManager3.DownloadStatus.FAILED;
				return;
			}
			// The existing file length becomes the Range start, so a partial file resumes where it
			// stopped; a length of 0 sends a full request.
			conn = openConnection(context, info.url, info.file.length());
			// A null builder means a redirect here fails the download instead of being followed,
			// since createTaskInfo already resolved the final url.
			checkResponse(conn, null);
			Logger.debug(TAG, "start transfer data, task info: " + info.toString() + ", output file = "
					+ info.file.getName() + ", transfered length = " + info.file.length());
			transferData(conn, info.file, callback);
			info.status = DownloadManager3.DownloadStatus.FINISHED;
			// The total is replaced by the bytes actually on disk, which also covers servers that
			// sent no length.
			info.totalLength = info.file.length();
		} catch (DownloadException e) {
			info.status = DownloadManager3.DownloadStatus.FAILED;
			e.printStackTrace();
		} finally {
			if (conn != null) conn.disconnect();
		}
	}

	private static HttpURLConnection openConnection(Context ctx, String url, long transferedLength) throws DownloadException {
		try {
			HttpURLConnection conn = HttpUtils2.openConnection(ctx, new URL(url));
			conn.setConnectTimeout(30 * 1000);
			// Automatic redirects are off so createTaskInfo can see each hop and store the final
			// url in its TaskInfo.
			conn.setInstanceFollowRedirects(false);
			conn.setReadTimeout(30 * 1000);
			if (!TextUtils.isEmpty(UserAgentHelper.getUserAgent(ctx))) {
				conn.setRequestProperty("User-Agent", UserAgentHelper.getUserAgent(ctx));
			}

			if (transferedLength > 0) {
				conn.setRequestProperty("Range", "bytes=" + transferedLength + "-");
			}
			conn.setRequestMethod("GET");
			conn.connect();
			return conn;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			throw new DownloadException(e.getMessage());
		} catch (UnsupportedOperationException e) {
			e.printStackTrace();
			throw new DownloadException(e.getMessage());
		} catch (ClassCastException e) {
			e.printStackTrace();
			throw new DownloadException(e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			throw new DownloadException(e.getMessage());
		} catch (URISyntaxException e) {
			e.printStackTrace();
			throw new DownloadException(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			throw new DownloadException(e.getMessage());
		}
	}

	private static void checkResponse(HttpURLConnection conn, StringBuilder sb) throws DownloadException {
		// If reading the code fails, status stays 0, which is neither ok nor a redirect and so
		// raises an error.
		int status = 0;
		try {
			status = conn.getResponseCode();
		} catch (IOException e) {
			e.printStackTrace();
		}
		boolean ok = (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_PARTIAL);
		// Only 301, 302 and 307 are followed; other 3xx codes such as 303 count as errors.
		boolean redirect = (status == 307 || status == HttpURLConnection.HTTP_MOVED_PERM || status == HttpURLConnection.HTTP_MOVED_TEMP);
		if (!ok) {
			if (!redirect) {
				throw new DownloadException("error ResponseCode " + status);
			}
			if (sb != null) {
				String redirectUrl = conn.getHeaderField("Location");
				sb.delete(0, sb.length());
				sb.append(redirectUrl);
			}
			// Redirects are thrown too, and createTaskInfo tells them apart from errors only by
			// whether sb was filled.
			throw new DownloadException("redirect ResponseCode " + status);
		}
	}

	private static void transferData(HttpURLConnection conn, File file, ProgressCallback callback)
			throws DownloadException {
		InputStream input = null;
		try {
			// A 200 reply to a ranged request means the server sent the whole body, so the partial
			// file is deleted rather than having a full copy appended to it.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK && file.exists()) {
				file.delete();
			}
			String encoding = conn.getHeaderField("Content-Encoding");
			Logger.debug(TAG, "Content-Encoding : " + encoding);
			if ("gzip".equalsIgnoreCase(encoding)) {
				input = new GZIPInputStream(conn.getInputStream());
			} else if ("deflate".equalsIgnoreCase(encoding)) {
				input = new InflaterInputStream(conn.getInputStream());
			} else {
				input = conn.getInputStream();
			}
			writeToFile(new BufferedInputStream(input), file, callback);
		} catch (IOException e) {
			e.printStackTrace();
			throw new DownloadException(e.getMessage());
		} finally {
			IOUtils.closeQuietly(input);
		}
	}

	private static void writeToFile(InputStream in, File out, ProgressCallback callback) throws DownloadException {
		int byteCount;
		byte[] buffer = new byte[8192];

		OutputStream os = null;
		FileOutputStream fos = null;
		try {
			FileUtils3.createParentDirs(out.getAbsolutePath());
			// Append mode lets a 206 body continue the partial file.
			fos = new FileOutputStream(out, true);
			os = new BufferedOutputStream(fos);
			while ((byteCount = in.read(buffer)) != -1) {
				os.write(buffer, 0, byteCount);
				if (callback != null) {
					// Called after every read of up to 8192 bytes; ProgressListener throttles
					// these calls into UI updates.
					callback.onProgress();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new DownloadException(e.getMessage());
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			throw new DownloadException(e.getMessage());
		} catch (SocketException e) {
			e.printStackTrace();
			throw new DownloadException(e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			throw new DownloadException(e.getMessage());
		} finally {
			IOUtils.closeQuietly(os);
			IOUtils.closeQuietly(fos);
			IOUtils.closeQuietly((Closeable) null);
		}
	}

	/**
	 * Compares a file with the expected length, deleting unusable ones. With totalLength 1000: no
	 * file gives PENDING, 0 or 1200 bytes deletes it and gives PENDING, 400 bytes gives PAUSED,
	 * and 1000 bytes gives FINISHED. With an unknown total of -1, any existing file is deleted.
	 */
	private static DownloadManager3.DownloadStatus getStatus(File file, long totalLength) {
		if (file == null || !file.exists()) {
			return DownloadManager3.DownloadStatus.PENDING;
		} else {
			if (file.length() <= 0 || totalLength <= 0 || file.length() > totalLength) {
				file.delete();
				return DownloadManager3.DownloadStatus.PENDING;
			}

			if (totalLength > 0 && file.length() < totalLength) {
				return DownloadManager3.DownloadStatus.PAUSED;
			}
			return DownloadManager3.DownloadStatus.FINISHED;
		}
	}

	private static boolean isPlainFileName(String name) {
		return !TextUtils.isEmpty(name) && !".".equals(name) && !"..".equals(name)
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
	}

	/**
	 * Returns the last path segment of the decoded url, with the query cut off. Example: a path
	 * ending in /apps/game%20one.apk?v=2 gives "game one.apk", and a path ending in "/" gives
	 * null.
	 */
	private static String getFileNameFromUrl(String url) {
		String ret = null;
		String down_url = Uri.decode(url);
		if (down_url != null) {
			int index = down_url.indexOf('?');
			if (index > 0) {
				down_url = down_url.substring(0, index);
			}
			if (!down_url.endsWith("/")) {
				index = down_url.lastIndexOf('/') + 1;
				if (index > 0) {
					ret = down_url.substring(index);
				}
			}
		}
		return ret;
	}

	static class DownloadException extends Exception {
		public DownloadException(String msg) {
			super(msg);
		}
	}

	static class TaskInfo {
		@Expose
		@SerializedName("file_url")
		String url;
		@Expose
		@SerializedName("file_name")
		String fileName;
		@Expose
		@SerializedName("file_total_length")
		long totalLength;
		File file;
		DownloadManager3.DownloadStatus status;

		private TaskInfo() {}

		@Override
		public String toString() {
			return String.format(" taskInfo: direct url[%s], file_name[%s], file length[%s], status[%s]", url, file.getName(), totalLength, status.name());
		}

		boolean isValid() {
			return !TextUtils.isEmpty(url) && !TextUtils.isEmpty(fileName);
		}
	}

	interface ProgressCallback {
		void onProgress();
	}

	interface ReadyCallback {
		void onReady(DownloadTask2 task);
	}

	/**
	 * Subdirectory of the app's files directory that holds every downloaded file.
	 */
	private static String DIR_NAME = "bxbd";
}
