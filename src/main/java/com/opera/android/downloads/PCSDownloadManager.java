/*
 * Singleton that manages a user's cloud storage: OAuth login and token refresh, listing stored
 * files and server-side download tasks, submitting, polling, cancelling and deleting them, quota
 * queries, and building download and stream URLs. Each request goes through sendRequest with a
 * listener class whose callbacks run on the main-thread handler and update the shared lists files,
 * cloudDownloads and failedDownloads. Work that needs a token first calls isAuthorized; when that
 * returns false the work is queued in authWaitTasks as a Runnable and replayed by runAuthWaitTasks
 * after login or refresh. Network loss and some server errors park submissions in networkWaitTasks
 * and retryTasks.
 */
package com.opera.android.downloads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.opera.android.EventDispatcher;
import com.opera.android.EventDispatcher.Group;
import com.opera.android.OpThemedToast;
import com.opera.android.OperaMainActivity;
import com.opera.android.RequestDialogOperation;
import com.opera.android.ShowFragmentOperation;
import com.opera.android.browser.dialog.MessageDialog;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.AndroidHttpRequest;
import com.opera.android.utilities.AndroidHttpRequest.Method;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.SystemUtil;
import com.opera.android.utilities.UrlUtils;
import com.drarino.browser.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.DownloadServiceBridge;

public class PCSDownloadManager {
	private static PCSDownloadManager instance;

	/**
	 * Main-looper handler on which request callbacks, posted results and progress polls run.
	 */
	final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Stores both tokens and the JSON list of failed downloads.
	 */
	final SharedPreferences prefs;

	private static final String WEB_ACCESS_TOKEN = "https://auth.example/auth/accesstoken/baidu/";
	private static final String WEB_REFRESH_TOKEN = "https://auth.example/auth/refresh/baidu/";

	private static final String PARAM_METHOD = "method";
	private static final String PARAM_BY = "by";
	private static final String PARAM_ACCESS_TOKEN = "access_token";
	private static final String PARAM_PATH = "path";
	private static final String PARAM_STATUS = "status";
	private static final String PARAM_NEED_TASK_INFO = "need_task_info";
	private static final String PARAM_PARAM = "param";

	private static final String PARAM_METHOD_DOWNLOAD = "download";
	private static final String PARAM_METHOD_LIST = "list";
	private static final String PARAM_METHOD_QUOTA = "info";
	private static final String PARAM_METHOD_DELETE = "delete";

	private static final String PARAM_TIME = "time";

	private static final String WEB_APPROOT = "/apps/sample_app/";

	private static final String RESP_ERROR_CODE = "error_code";

	private static final String URL_PCS_CLOUD_DL = "https://pcs.baidu.com/rest/2.0/pcs/services/cloud_dl";
	private static final String URL_PCS_FILE = "https://pcs.baidu.com/rest/2.0/pcs/file";
	private static final String URL_PCS_QUOTA = "https://c.pcs.baidu.com/rest/2.0/pcs/quota";
	private static final String URL_PCS_DOWNLOAD = "https://d.pcs.baidu.com/rest/2.0/pcs/file";

	private static final String REST_PARAM_ADD_TASK_URL = "source_url";
	private static final String REST_PARAM_ADD_TASK_PATH = "save_path";
	private static final String METHOD_ADD_TASK = "add_task";
	private static final String METHOD_LIST_TASK = "list_task";
	private static final String METHOD_QUERY_TASK = "query_task";
	private static final String METHOD_CANCEL_TASK = "cancel_task";

	private static final String REST_PARAM_TASK_ID = "task_id";
	private static final String REST_PARAM_TASK_IDS = "task_ids";
	private static final String REST_PARAM_OP_TYPE = "op_type";

	/**
	 * accessToken goes into each request URL; a null refreshToken makes isAuthorized start a
	 * login.
	 */
	String accessToken;
	String refreshToken;

	/**
	 * Set as each half of a full refresh completes; both must be set before the aggregating
	 * listener fires.
	 */
	boolean filesLoaded;
	boolean cloudTasksLoaded;
	/**
	 * -1 marks the quota cache as empty.
	 */
	long quota = -1L;
	long quotaUsed = -1L;
	/**
	 * Stored remote files (COMPLETED), active server tasks (IN_PROGRESS), and failed downloads
	 * that are persisted in prefs.
	 */
	final List files = new ArrayList();
	final List failedDownloads = new ArrayList();
	final List cloudDownloads = new ArrayList();
	/**
	 * needsRefresh makes the next isAuthorized refresh the token; refreshPending marks a token
	 * request in flight, during which isAuthorized returns false.
	 */
	boolean needsRefresh;
	boolean refreshPending;
	/**
	 * Runnables replayed by runRetryTasks, runNetworkWaitTasks and runAuthWaitTasks; each replay
	 * empties its queue before running.
	 */
	final List retryTasks = new ArrayList();
	final List networkWaitTasks = new ArrayList();
	private final List authWaitTasks = new ArrayList();
	private final PCSDownloadManager$EventHandler eventHandler = new PCSDownloadManager$EventHandler(this);
	private PCSMediaPlayProxy mediaProxy;
	/**
	 * Keeps getAllDownloads from reading prefs again each time the in-memory failed list is empty.
	 */
	private boolean failedLoaded;
	/**
	 * Consecutive add_task transport failures across all submissions; a failed submission is
	 * retried while this is below 5.
	 */
	int retryCount;
	/**
	 * Set after login so the next refreshAllDownloads reloads both lists.
	 */
	boolean syncPending;
	/**
	 * True while a poll chain is scheduled, so only one chain runs.
	 */
	boolean progressPolling;

	private PCSDownloadManager() {
		// Tokens are restored only when the setting is enabled. If either is missing, logout is
		// called, which acts only when a refresh token was loaded.
		prefs = SystemUtil.getMainActivity().getSharedPreferences("PCSDownloadManager", Context.MODE_PRIVATE);
		if(SettingsManager.getInstance().isPcsDownloadEnabled()) {
			accessToken = prefs.getString("pcs_access_token", null);
			refreshToken = prefs.getString("pcs_refresh_token", null);
			if(accessToken == null || refreshToken == null) {
				logout();
			}
		}

		EventDispatcher.register(eventHandler, EventDispatcher.Group.Main);
	}

	/**
	 * Created on first use; construction reads preferences through the main activity and registers
	 * the event handler.
	 */
	public static PCSDownloadManager getInstance() {
		if(instance == null) {
			instance = new PCSDownloadManager();
		}

		return instance;
	}

	/**
	 * Static forwarders through which the listener and task classes call the private methods
	 * below.
	 */
	static void access$1300(PCSDownloadManager manager, long delay) {
		manager.scheduleProgressUpdate(delay);
	}

	static void access$1500(PCSDownloadManager manager, PCSDownload download,
			PCSDownloadManager$CloudDownloadListener listener) {
		manager.submitCloudTask(download, listener);
	}

	static void access$1600(PCSDownloadManager manager, PCSDownloadManager$ListAllDownloadsListener listener) {
		manager.queryFilesInfo(listener);
	}

	static void access$1700(PCSDownloadManager manager, Runnable task) {
		manager.queueAndRefreshToken(task);
	}

	static void access$1800(PCSDownloadManager manager, String authCode) {
		manager.exchangeAuthCode(authCode);
	}

	static void access$1900(PCSDownloadManager manager, List files) {
		manager.removeFilesLocally(files);
	}

	static boolean access$2000(PCSDownloadManager manager, JSONObject j) {
		return manager.isTokenExpiredError(j);
	}

	static void access$2500(PCSDownloadManager manager, PCSDownloadManager$ListAllDownloadsListener listener) {
		manager.queryCloudTasks(listener);
	}

	static boolean access$2600(PCSDownloadManager manager, long taskId) {
		return manager.hasCloudDownload(taskId);
	}

	static void access$3000(PCSDownloadManager manager, long taskId) {
		manager.cancelRemoteTask(taskId);
	}

	/**
	 * Lists the app folder sorted by time, or defers the listing as a QueryFilesInfoTask when not
	 * authorized. The listener serves both as error listener for transport failures and as result
	 * listener.
	 */
	private void queryFilesInfo(final PCSDownloadManager$ListAllDownloadsListener listener) {
		if(!isAuthorized()) {
			authWaitTasks.add(new PCSDownloadManager$QueryFilesInfoTask(this, listener));
		} else {
			String url = 
				String.format("%1$s?%2$s=%3$s&%4$s=%5$s&%6$s=%7$s&%8$s=%9$s", 
						URL_PCS_FILE, PARAM_METHOD, PARAM_METHOD_LIST, PARAM_BY, PARAM_TIME,
						PARAM_ACCESS_TOKEN, accessToken, PARAM_PATH, UrlUtils.encode(WEB_APPROOT));
			sendRequest(url, AndroidHttpRequest.Method.GET, new PCSDownloadManager$15(this, listener, listener));
		}

	}

	/**
	 * Error codes 110 and 111 are treated as an expired access token; callers then requeue their
	 * work through queueAndRefreshToken.
	 */
	private boolean isTokenExpiredError(JSONObject j) {
		int ec = j.optInt(RESP_ERROR_CODE, -1);
		return ec == 111 || ec == 110;
	}

	/**
	 * Deferred as a QueryCloudDownloadsTask when not authorized, like queryFilesInfo.
	 */
	private void queryCloudTasks(final PCSDownloadManager$ListAllDownloadsListener listener) {
		if(!isAuthorized()) {
			authWaitTasks.add(new PCSDownloadManager$QueryCloudDownloadsTask(this, listener));
		} else {
			String url = 
				String.format("%1$s?%2$s=%3$s&%4$s=%5$s&%6$s=1&%7$s=1", 
					URL_PCS_CLOUD_DL, PARAM_METHOD, METHOD_LIST_TASK, PARAM_ACCESS_TOKEN, accessToken,
					PARAM_STATUS, PARAM_NEED_TASK_INFO);
			sendRequest(url, AndroidHttpRequest.Method.POST, new PCSDownloadManager$16(this, listener, listener));
		}

	}

	private void scheduleProgressUpdate(long delay) {
		handler.postDelayed(new PCSDownloadManager$CloudDownloadsProgressUpdateTask(this), delay);
	}

	/**
	 * Matches on the local id from getId, not the server task id.
	 */
	private boolean hasCloudDownload(long taskId) {
		boolean b = false;
		Iterator it = cloudDownloads.iterator();

		while(it.hasNext()) {
			PCSDownload d = (PCSDownload)it.next();
			if(d.getId() == taskId) {
				b = true;
			}
		}

		return b;
	}

	/**
	 * A null task only forces the refresh. If a refresh is already in flight, no new request is
	 * sent and the task waits for that one.
	 */
	private void queueAndRefreshToken(Runnable task) {
		if(task != null) {
			authWaitTasks.add(task);
		}

		needsRefresh = true;
		refreshAccessToken();
	}

	/**
	 * Cancels a server task that no longer has a local download; the bare listener has no base
	 * listener, so neither failure nor response is reported.
	 */
	private void cancelRemoteTask(long taskId) {
		String url = String.format("%1$s?%2$s=%3$s&%4$s=%5$s&%6$s=%7$s", URL_PCS_CLOUD_DL, PARAM_METHOD,
				METHOD_CANCEL_TASK, PARAM_ACCESS_TOKEN, accessToken, REST_PARAM_TASK_ID, taskId);
		sendRequest(url, AndroidHttpRequest.Method.POST, new PCSDownloadManager$HttpRequestListener(this, null));
	}

	/**
	 * refreshPending blocks a second token request and makes isAuthorized return false until the
	 * exchange ends.
	 */
	private void exchangeAuthCode(String authCode) {
		if(!refreshPending) {
			refreshPending = true;
			sendRequest(WEB_ACCESS_TOKEN + "?code=" + authCode, AndroidHttpRequest.Method.POST,
					new PCSDownloadManager$3(this, null));
		}

	}

	/**
	 * Sends the stored refresh token; PCSDownloadManager$4 clears refreshPending on success, or
	 * through logout on failure.
	 */
	private void refreshAccessToken() {
		if(!refreshPending) {
			refreshPending = true;
			sendRequest(WEB_REFRESH_TOKEN + "?refresh_token=" + refreshToken, AndroidHttpRequest.Method.POST,
					new PCSDownloadManager$4(this, null));
		}

	}

	/**
	 * Returns true only with a refresh token, no token request in flight and no known expiry.
	 * Otherwise it starts a login or a refresh as needed (unless a request is already in flight),
	 * and callers queue their work.
	 */
	private boolean isAuthorized() {
		boolean b = false;
		if(!refreshPending) {
			if(refreshToken == null) {
				login();
			} else if(needsRefresh) {
				refreshAccessToken();
			} else {
				b = true;
			}
		}

		return b;
	}

	/**
	 * The listener's callbacks are delivered through the main-looper handler.
	 */
	private void sendRequest(String url, AndroidHttpRequest.Method method,
			PCSDownloadManager$HttpRequestListener listener) {
		AndroidHttpRequest r = new AndroidHttpRequest(SystemUtil.getContext(), url);
		r.setMethod(method);
		if(listener != null) {
			r.setListener(listener, handler);
		}

		r.execute();
	}

	/**
	 * Queued operations are discarded without calling their listeners.
	 */
	final void clearPendingTasks() {
		retryTasks.clear();
		networkWaitTasks.clear();
		authWaitTasks.clear();
	}

	private void clearFailedDownloads() {
		failedDownloads.clear();
		saveFailedDownloads();
	}

	final void runAuthWaitTasks() {
		runAndClearTasks(authWaitTasks);
	}

	final void runNetworkWaitTasks() {
		runAndClearTasks(networkWaitTasks);
	}

	final void runRetryTasks() {
		runAndClearTasks(retryTasks);
	}

	// Runs a copy of the queue so that tasks may queue themselves again.
	private void runAndClearTasks(List tasks) {
		if(!tasks.isEmpty()) {
			ArrayList l = new ArrayList(tasks);
			tasks.clear();
			Iterator it = l.iterator();

			while(it.hasNext()) {
				Runnable r = (Runnable)it.next();
				r.run();
			}
		}

	}

	/**
	 * Moves a finished task into files and replays retryTasks.
	 */
	final void completeCloudDownload(PCSDownload d) {
		cloudDownloads.remove(d);
		files.add(d);
		runRetryTasks();
	}

	/**
	 * Moves the task into the persisted failed list and replays retryTasks.
	 */
	final void failCloudDownload(PCSDownload d) {
		cloudDownloads.remove(d);
		addFailedDownload(d);
		runRetryTasks();
	}

	private void addFailedDownload(PCSDownload d) {
		failedDownloads.add(d);
		saveFailedDownloads();
	}

	final void addActiveDownload(PCSDownload d) {
		cloudDownloads.add(d);
		EventDispatcher.post(new PCSDownloadAddedEvent(d));
	}

	final void removeFailedDownload(PCSDownload d) {
		failedDownloads.remove(d);
		saveFailedDownloads();
	}

	/**
	 * Used when the server confirms a cancel or a queued submission is withdrawn; posts success.
	 */
	final void removeActiveDownload(PCSDownload d) {
		cloudDownloads.remove(d);
		EventDispatcher.post(new PCSRemoveTaskFinishedEvent(d, true));
	}

	final void removeFileLocally(PCSDownload d) {
		files.remove(d);
		EventDispatcher.post(new PCSDeleteFileFinishedEvent(d, true));
	}

	final void clearFilesLocally() {
		files.clear();
		EventDispatcher.post(new PCSClearFilesFinishedEvent(true));
	}

	private void removeFilesLocally(List files) {
		this.files.removeAll(files);
		EventDispatcher.post(new PCSDeleteFilesFinishedEvent(true, files));
	}

	/**
	 * Concatenates files, then active, then failed downloads. The failed list is read from prefs
	 * on first use, and only while it is empty in memory.
	 */
	final List getAllDownloads() {
		List list = new ArrayList();
		list.addAll(files);
		list.addAll(cloudDownloads);
		if(failedDownloads.isEmpty() && !failedLoaded) {
			loadFailedDownloads();
		}

		list.addAll(failedDownloads);
		return list;
	}

	/**
	 * The proxy is reused while isAlive reports true.
	 */
	private boolean isMediaProxyRunning() {
		return mediaProxy != null && mediaProxy.isAlive();
	}

	/**
	 * Removes a queued CloudDownloadTask from the queues and returns true if any held it; the
	 * non-short-circuit |= makes all three queues get searched.
	 */
	private boolean removePendingTask(long taskId) {
		boolean b = removeTaskById(retryTasks, taskId);
		b |= removeTaskById(networkWaitTasks, taskId);
		b |= removeTaskById(authWaitTasks, taskId);
		return b;
	}

	/**
	 * Removes only the first matching CloudDownloadTask; other Runnable types are skipped.
	 */
	private boolean removeTaskById(List tasks, long taskId) {
		Object task = null;
		Iterator it = tasks.iterator();

		while(it.hasNext()) {
			Object t = it.next();
			if(t instanceof PCSDownloadManager$CloudDownloadTask && ((PCSDownloadManager$CloudDownloadTask)t).getTaskId() == taskId) {
				task = t;
				break;
			}
		}

		boolean b = false;
		if(task != null) {
			tasks.remove(task);
			b = true;
		}

		return b;
	}

	/**
	 * Sizes are summed, e.g. files of 300 and 700 give 1000, which the confirmation dialog shows
	 * or checkFreeSpace tests. With confirmation off and checkFreeSpace false, nothing is added.
	 */
	public void downloadFiles(List downloads) {
		if(SystemUtil.isDownloadAvailable()) {
			Iterator it = downloads.iterator();
			long totalSize = 0;
			while(it.hasNext()) {
				PCSDownload d = (PCSDownload)it.next();
				totalSize += d.getSize();
			}

			if(SettingsManager.getInstance().isDownloadConfirmationEnabled()) {
				PCSMultifileDownloadConfirmDialog dialog = new PCSMultifileDownloadConfirmDialog(downloads.size(), totalSize, new PCSDownloadManager$6(this, downloads));
				EventDispatcher.post(new ShowFragmentOperation(dialog, ShowFragmentOperation.Type.Add, 4097));
			} else if(DownloadsUtils.checkFreeSpace(totalSize)) {
				it = downloads.iterator();

				while(it.hasNext()) {
					PCSDownload d = (PCSDownload)it.next();
					DownloadServiceBridge.getInstance().addDownload(d.getName(), null, false, null,
							d.getLocalPath(), null, null, null, d.getSize(), null, false);
					EventDispatcher.post(new NewDownloadFromPCSEvent());
				}
			}
		} else {
			EventDispatcher.post(new RequestDialogOperation(new MessageDialog(-1, R.string.download_not_avaliable_dialog_message), null));
		}

	}

	/**
	 * Same flow as downloadFiles for one file; on the confirmation path the name comes back from
	 * the dialog.
	 */
	public void downloadFile(PCSDownload d) {
		if(SystemUtil.isDownloadAvailable()) {
			String path = d.getLocalPath();
			long size = d.getSize();
			if(SettingsManager.getInstance().isDownloadConfirmationEnabled()) {
				PCSDownloadConfirmDialog dialog = new PCSDownloadConfirmDialog(d.getName(), size, new PCSDownloadManager$5(this, path, size));
				EventDispatcher.post(new ShowFragmentOperation(dialog, ShowFragmentOperation.Type.Add, 4097));
			} else if(DownloadsUtils.checkFreeSpace(size)) {
				DownloadServiceBridge.getInstance().addDownload(null, null, false, null, path, null, null, null, size, null, false);
			}
		} else {
			EventDispatcher.post(new RequestDialogOperation(new MessageDialog(-1, R.string.download_not_avaliable_dialog_message), null));
		}

	}

	/**
	 * Replaces the in-memory list with the stored one; entries get status FAILED and -1 in place
	 * of a time.
	 */
	private void loadFailedDownloads() {
		String json = prefs.getString("pcs_failed_downloads", null);
		if(json != null) {
			try {
				JSONObject obj = new JSONObject(json);
				JSONArray arr = obj.getJSONArray("failed");
				int size = arr.length();
				failedDownloads.clear();
				for(int i = 0; i < size; ++i) {
					PCSDownloadManager$DownloadInfo downloadInfo = PCSDownloadManager$DownloadInfo.fromJson(arr.getJSONObject(i));
					failedDownloads.add(new PCSDownload(downloadInfo.getSourceUrl(), downloadInfo.getPath(),
							-1L, downloadInfo.getContentLength(), PCSDownload.Status.FAILED));
				}
			} catch (JSONException e) {
				assert false;
			}
		}

		// Set even when nothing is stored or parsing fails, so the load runs at most once.
		failedLoaded = true;
	}

	/**
	 * getCategory supplies the source URL, as it does in submitCloudTask, so restored entries can
	 * be resubmitted by resumeCloudDownload.
	 */
	private void saveFailedDownloads() {
		SharedPreferences.Editor editor = prefs.edit();
		try {
			JSONObject obj = new JSONObject();
			JSONArray arr = new JSONArray();
			Iterator it = failedDownloads.iterator();

			while(it.hasNext()) {
				PCSDownload d = (PCSDownload)it.next();
				PCSDownloadManager$DownloadInfo downloadInfo = new PCSDownloadManager$DownloadInfo(d.getCategory(), d.getRemotePath(), d.getSize());
				arr.put(downloadInfo.toJson());
			}

			obj.put("failed", arr);
			String json = obj.toString();
			editor.putString("pcs_failed_downloads", json);
			editor.apply();
		} catch (JSONException e) {
			assert false;
		}

	}

	/**
	 * Returns false only when logged out. The lists come from memory when possible; otherwise both
	 * are cleared and queried, and the aggregating listener fires once both answers arrive.
	 */
	public boolean refreshAllDownloads(boolean force, final PCSDownloadManager$ListAllDownloadsListener listener) {
		boolean b = false;
		if(refreshToken != null) {
			// Neither forced nor sync pending: answer from memory if both lists are loaded,
			// otherwise fall through and query again.
			if(!force && !syncPending) {
				if(filesLoaded && cloudTasksLoaded) {
					handler.post(new PCSDownloadManager$13(this, listener));
					return true;
				}
			} else {
				// Forcing resets both flags so the aggregating listener waits for fresh answers.
				filesLoaded = false;
				cloudTasksLoaded = false;
			}

			PCSDownloadManager$ListAllDownloadsListener aggregatedListener = new PCSDownloadManager$14(this, listener);
			// The lists are cleared before the queries because the response handlers append to
			// them.
			files.clear();
			cloudDownloads.clear();
			queryFilesInfo(aggregatedListener);
			queryCloudTasks(aggregatedListener);
			b = true;
		}

		return b;
	}

	/**
	 * Sends add_task with the encoded source URL and save path. The download's local id goes to
	 * PCSDownloadManager$7, so failures can rebuild a CloudDownloadTask for the same entry.
	 */
	private void submitCloudTask(PCSDownload d, PCSDownloadManager$CloudDownloadListener resultListener) {
		long taskId = d.getId();
		String sourceUrl = d.getCategory();
		String filePath = d.getRemotePath();
		String referer = d.getUrl();
		long contentLength = d.getSize();
		String url = String.format("%1$s?%2$s=%3$s&%4$s=%5$s&%6$s=%7$s&%8$s=%9$s",
				URL_PCS_CLOUD_DL, PARAM_METHOD, METHOD_ADD_TASK, PARAM_ACCESS_TOKEN, accessToken,
				REST_PARAM_ADD_TASK_URL, UrlUtils.encode(sourceUrl), REST_PARAM_ADD_TASK_PATH, UrlUtils.encode(filePath));
		sendRequest(url, AndroidHttpRequest.Method.POST, new PCSDownloadManager$7(this, resultListener, taskId,
				sourceUrl, filePath, referer, contentLength, resultListener, d));
	}

	/**
	 * Queries one task by its server task id with op_type=1; PCSDownloadManager$12 applies the
	 * result.
	 */
	final void queryCloudTask(PCSDownload download) {
		if(!isAuthorized()) {
			authWaitTasks.add(new PCSDownloadManager$QueryCloudDownloadTask(this, download));
		} else {
			String url = 
					String.format("%1$s?%2$s=%3$s&%4$s=1&%5$s=%6$s&%7$s=%8$s", 
					URL_PCS_CLOUD_DL, PARAM_METHOD, METHOD_QUERY_TASK, REST_PARAM_OP_TYPE,
					PARAM_ACCESS_TOKEN, accessToken, REST_PARAM_TASK_IDS, download.getTaskId());
			sendRequest(url, AndroidHttpRequest.Method.POST, new PCSDownloadManager$12(this, null, download));
		}

	}

	/**
	 * Sends the request without an authorization check; deleteFile runs that check before calling.
	 */
	final void deleteRemoteFile(final PCSDownload d) {
		String url = 
			String.format("%1$s?%2$s=%3$s&%4$s=%5$s&%6$s=%7$s", 
					URL_PCS_FILE, PARAM_METHOD, PARAM_METHOD_DELETE, PARAM_ACCESS_TOKEN, accessToken,
					PARAM_PATH, UrlUtils.encode(d.getRemotePath()));
		sendRequest(url, AndroidHttpRequest.Method.POST, new PCSDownloadManager$11(this, null, d));
	}

	/**
	 * Packs all remote paths into one JSON parameter, e.g. {"list":[{"path":"/a"}]}, URL-encoded
	 * after param=. Deferred as a DeleteRemoteFilesTask when not authorized.
	 */
	public void deleteRemoteFiles(final List files) {
		if(!isAuthorized()) {
			authWaitTasks.add(new PCSDownloadManager$DeleteRemoteFilesTask(this, files));
		} else {
			StringBuilder builder = (new StringBuilder())
					.append(String.format("%1$s?%2$s=%3$s&%4$s=%5$s&%6$s=", 
							URL_PCS_FILE, PARAM_METHOD, PARAM_METHOD_DELETE, 
							PARAM_ACCESS_TOKEN, accessToken, PARAM_PARAM));

			try {
				JSONObject obj = new JSONObject();
				JSONArray arr = new JSONArray();
				Iterator it = files.iterator();

				while(it.hasNext()) {
					PCSDownload d = (PCSDownload)it.next();
					JSONObject f = new JSONObject();
					f.put("path", d.getRemotePath());
					arr.put(f);
				}

				obj.put("list", arr);
				builder = builder.append(UrlUtils.encode(obj.toString()));
			} catch (JSONException e) {
				EventDispatcher.post(new PCSDeleteFilesFinishedEvent(false, files));
				return;
			}

			String url = builder.toString();
			sendRequest(url, AndroidHttpRequest.Method.POST, new PCSDownloadManager$10(this, null, files));
		}

	}

	/**
	 * With reset false, the cached values answer at once when both are non-negative. Reset clears
	 * the cache so the request goes out; queued retries use reset true.
	 */
	public void queryQuota(boolean reset, final PCSDownloadManager$GetQuotaListener listener) {
		if(reset) {
			quota = -1L;
			quotaUsed = -1L;
		} else if(quota >= 0L && quotaUsed >= 0L) {
			listener.onQuota(quota, quotaUsed);
			return;
		}

		if(!isAuthorized()) {
			authWaitTasks.add(new PCSDownloadManager$GetQuotaTask(this, listener));
		} else {
			String url = 
				String.format("%1$s?%2$s=%3$s&%4$s=%5$s", 
						URL_PCS_QUOTA, PARAM_METHOD, PARAM_METHOD_QUOTA, PARAM_ACCESS_TOKEN, accessToken);
			sendRequest(url, AndroidHttpRequest.Method.GET, new PCSDownloadManager$17(this, listener, listener));
		}

	}

	/**
	 * Starts a local proxy on port 56789 if none is alive and returns a loopback URL on that port
	 * carrying the access token and the encoded remote path.
	 */
	public String getStreamUrl(String remotePath) {
		if(!isMediaProxyRunning()) {
			mediaProxy = new PCSMediaPlayProxy(56789);
			mediaProxy.start();
		}

		String url = "http://127.0.0.1:56789/rest/2.0/pcs/stream?method=" + PARAM_METHOD_DOWNLOAD + "&access_token="
				+ accessToken + "&path=" + UrlUtils.encode(remotePath);
		return url;
	}

	/**
	 * Built with whatever access token is current, without an authorization check.
	 */
	public String getDownloadUrl(String remotePath) {
		String url = URL_PCS_DOWNLOAD + "?method=" + PARAM_METHOD_DOWNLOAD + "&access_token="
				+ accessToken + "&path=" + UrlUtils.encode(remotePath);
		return url;
	}

	/**
	 * Acts only while a refresh token is set. Clears tokens, flags, files, active downloads and
	 * all queues; failed downloads are kept.
	 */
	public void logout() {
		if(refreshToken != null) {
			accessToken = null;
			refreshToken = null;
			filesLoaded = false;
			cloudTasksLoaded = false;
			needsRefresh = false;
			refreshPending = false;
			files.clear();
			cloudDownloads.clear();
			clearPendingTasks();
			SettingsManager.getInstance().setBoolean("download_pcs", false);
			EventDispatcher.post(new PCSLoginLogoutEvent());
		}

	}

	/**
	 * Offline, it shows a toast, posts a failed login through the handler and drops queued work.
	 * Online, it asks the UI to show the OAuth dialog with PCSDownloadManager$2 as the callback.
	 */
	public void login() {
		OperaMainActivity activity = SystemUtil.getMainActivity();
		if(!DeviceInfoUtils.isNetworkConnected(activity)) {
			OpThemedToast.makeText(activity, R.string.network_disconnect, Toast.LENGTH_SHORT).show();
			handler.post(new PCSDownloadManager$1(this));
			clearPendingTasks();
		} else {
			EventDispatcher.post(new ShowPCSOauthLoginEvent(new PCSDownloadManager$2(this)));
		}

	}

	/**
	 * Dispatches on where the download is. A stored file is deleted remotely and a failed one is
	 * removed from the persisted list. An active one without a server task id (below 0) is dropped
	 * if its submission is still queued. Otherwise the server task is cancelled, after
	 * authorization.
	 */
	public void cancelDownload(PCSDownload d) {
		if(!cloudDownloads.contains(d)) {
			if(files.contains(d)) {
				deleteRemoteFile(d);
			} else if(failedDownloads.contains(d)) {
				removeFailedDownload(d);
				EventDispatcher.post(new PCSRemoveTaskFinishedEvent(d, true));
			}
		} else if(d.getTaskId() < 0L && removePendingTask(d.getId())) {
			removeActiveDownload(d);
		} else if(!isAuthorized()) {
			authWaitTasks.add(new PCSDownloadManager$CancelCloudDownloadTask(this, d));
		} else {
			cancelRemoteCloudTask(d);
		}

	}

	private void cancelRemoteCloudTask(final PCSDownload d) {
		String url = 
			String.format("%1$s?%2$s=%3$s&%4$s=%5$s&%6$s=%7$s", 
					URL_PCS_CLOUD_DL, PARAM_METHOD, METHOD_CANCEL_TASK, PARAM_ACCESS_TOKEN, accessToken,
					REST_PARAM_TASK_ID, d.getTaskId());
		sendRequest(url, AndroidHttpRequest.Method.POST, new PCSDownloadManager$8(this, null, d));
	}

	/**
	 * FAILED and NO_SPACE entries are removed locally, COMPLETED ones are deleted remotely in one
	 * batch, and other statuses are left alone. With nothing to delete, success is posted with a
	 * null list.
	 */
	public void cleanUpDownloads(List downloads) {
		List toDelete = new ArrayList();
		Iterator it = downloads.iterator();

		while(it.hasNext()) {
			PCSDownload d = (PCSDownload)it.next();
			PCSDownload.Status s = d.getStatus2();
			if(s != PCSDownload.Status.FAILED && s != PCSDownload.Status.NO_SPACE) {
				if(s == PCSDownload.Status.COMPLETED) {
					toDelete.add(d);
				}
			} else {
				removeFailedDownload(d);
			}
		}

		if(toDelete.size() <= 0) {
			EventDispatcher.post(new PCSDeleteFilesFinishedEvent(true, null));
		} else {
			deleteRemoteFiles(toDelete);
		}

	}

	/**
	 * The failed list is cleared first, even when the remote delete is then deferred or fails.
	 */
	public void clearFiles() {
		clearFailedDownloads();
		if(files.size() <= 0) {
			EventDispatcher.post(new PCSClearFilesFinishedEvent(true));
		} else if(!isAuthorized()) {
			authWaitTasks.add(new PCSDownloadManager$ClearRemoteFilesTask(this));
		} else {
			// PCSClearFilesEvent is posted only when the request is about to be sent.
			EventDispatcher.post(new PCSClearFilesEvent());
			String url = 
					String.format("%1$s?%2$s=%3$s&%4$s=%5$s&%6$s=", 
							URL_PCS_FILE, PARAM_METHOD, PARAM_METHOD_DELETE,
							PARAM_ACCESS_TOKEN, accessToken, PARAM_PARAM);

			try {
				JSONObject obj = new JSONObject();
				JSONArray arr = new JSONArray();
				Iterator it = this.files.iterator();

				while(it.hasNext()) {
					PCSDownload d = (PCSDownload)it.next();
					JSONObject f = new JSONObject();
					f.put("path", d.getRemotePath());
					arr.put(f);
				}

				obj.put("list", arr);
				url = url + UrlUtils.encode(obj.toString());
			} catch (JSONException e) {
				EventDispatcher.post(new PCSClearFilesFinishedEvent(false));
				return;
			}

			sendRequest(url, AndroidHttpRequest.Method.POST, new PCSDownloadManager$9(this, null));
		}

	}

	/**
	 * Does nothing for downloads that are not in files.
	 */
	public void deleteFile(PCSDownload d) {
		if(files.contains(d)) {
			if(!isAuthorized()) {
				authWaitTasks.add(new PCSDownloadManager$DeleteRemoteFileTask(this, d));
			} else {
				deleteRemoteFile(d);
			}
		}

	}

	/**
	 * Moves a failed download back into cloudDownloads as IN_PROGRESS and resubmits it without a
	 * result listener.
	 */
	public void resumeCloudDownload(PCSDownload d) {
		if(!isAuthorized()) {
			authWaitTasks.add(new PCSDownloadManager$ReloadCloudDownloadTask(this, d));
		} else {
			removeFailedDownload(d);
			cloudDownloads.add(d);
			d.setStatus(PCSDownload.Status.IN_PROGRESS);
			submitCloudTask(d, null);
		}

	}

	/**
	 * Saves under the app root, e.g. name a.zip becomes /apps/sample_app/a.zip. When not
	 * authorized, a CloudDownloadTask with id -1 creates the entry later. When offline, the entry
	 * is added now and its submission waits for connectivity under its local id.
	 */
	public void addCloudDownload(String sourceUrl, String filename, String referer,
			long contentLength, PCSDownloadManager$CloudDownloadListener resultListener) {
		if(!isAuthorized()) {
			authWaitTasks.add(new PCSDownloadManager$CloudDownloadTask(this, -1L, sourceUrl, WEB_APPROOT + filename,
					referer, contentLength, resultListener));
		} else {
			PCSDownload d = new PCSDownload(sourceUrl, WEB_APPROOT + filename, -1L, contentLength,
					PCSDownload.Status.IN_PROGRESS);
			addActiveDownload(d);
			if(!DeviceInfoUtils.isNetworkConnected(SystemUtil.getContext())) {
				networkWaitTasks.add(new PCSDownloadManager$CloudDownloadTask(this, d.getId(), sourceUrl,
						WEB_APPROOT + filename, referer, contentLength, resultListener));
			} else {
				submitCloudTask(d, resultListener);
			}
		}

	}
}
