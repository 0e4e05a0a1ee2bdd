/*
 * Runs a gift-credit ping cycle through the Bream VM. ping sends event code 0, and the VM answers
 * through GiftClient$MarketingClientImp with handleResponse, onPingError or resetPing. Responses
 * update the ping thresholds, credit and note, may show a marketing dialog, and are persisted in
 * the given preferences. Failed pings retry on the main handler with growing delays, and
 * navigation events re-ping once the server's next_ping time has passed. Login changes and
 * reported URLs reach the VM as further event codes.
 */
package com.opera.android.marketing;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.opera.android.EventDispatcher;
import com.opera.android.EventDispatcher.Group;
import com.opera.android.bream.Bream;
import com.opera.android.usercenter.AuthClient;
import com.opera.android.usercenter.DrarinoServicesLoginUI;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.SystemUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftClient implements AuthClient.Listener {

	private final SharedPreferences preferences;

	/**
	 * ping checks this flag, so low-end devices never ping.
	 */
	private final boolean lowEnd;

	public static String getServerUrl() {
		return "http://gift.example/";
	}

	private int lastNoteId = -1;
	private int curNoteId = -1;
	private String noteContent;
	/**
	 * Id of the last dialog parsed from a response; saveState records it as popped.
	 */
	private String dialogId = "N/A";
	private String poppedDialogId;
	/**
	 * A positive value is the wall-clock time of the next ping, and 0 means no timed ping; for -1
	 * and -2 see checkPingTimeout.
	 */
	private long nextPingTime = -1;

	/**
	 * -1 means unset; loadState discards stored values that are below its minimums.
	 */
	int pagesPerPing = -1;
	int bytesPerPing = -1;
	int credit = 0;
	/**
	 * Status from the last response; handleResponse reports success only when it is 0.
	 */
	private int status = 1;
	private boolean pinging = false;
	private boolean needRetry = false;
	/**
	 * Count of consecutive retries, also passed to the VM with each ping.
	 */
	private int retryCount = 0;

	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable retryRunnable = new Runnable() {

		@Override
		public void run() {
			ping();
		}
	};

	/**
	 * runPendingAction runs this once and clears it, either after a response or once the retries
	 * are exhausted.
	 */
	private Runnable pendingAction = null;

	private final GiftClient$MarketingClientImp marketingClient = new GiftClient$MarketingClientImp(
			this);

	GiftClient(SharedPreferences pref) {
		EventDispatcher.register(new GiftClient$EventHandler(this), EventDispatcher.Group.Main);
		lowEnd = DeviceInfoUtils.isLowEndDevice(SystemUtil.getMainActivity());
		preferences = pref;

		AuthClient.getInstance().addListener(this);
		DataUsageManager.getInstance().setChangeListener(
				new GiftClient$DataUsageChangeListener());
		// State is loaded before the client is registered, so the VM sees the restored thresholds;
		// any unseen note is then posted.
		loadState();
		registerMarketingClient();
		notifyNoteChanged();
	}

	private void registerMarketingClient() {
		Bream.instance.vmInvokes.setMarketingClient(marketingClient);
	}

	@Override
	public void onLoginStateChanged(boolean logined) {
		if (logined) {
			Bream.instance.vmInvokes.onEvent(1,
					0, 0, AuthClient.getInstance().getPassport());
		} else {
			resetRetry();
			Bream.instance.vmInvokes.onEvent(2,
					0, 0, null);
		}
	}

	@Override
	public void onLogout() {
		;
	}

	void reportUrl(String url) {
		// Only http and https URLs are reported, as event 5.
		if (url.startsWith("http://") || url.startsWith("https://")) {
			Bream.instance.vmInvokes.onEvent(5, 0, 0,
					url);
		}
	}

	private void applyServerResponse(JSONObject gift) {
		// status is reset first, so a response without a gift object counts as a failure. The
		// thresholds default to their current values, so the client is registered again only when
		// one of them changed; credit defaults to 0 when absent.
		status = 1;// 恢复status
		if (gift != null) {
			int data = gift.optInt("next_ping_data", bytesPerPing);
			int page = gift.optInt("next_ping_page", pagesPerPing);
			if (data != bytesPerPing || page != pagesPerPing) {
				bytesPerPing = data;
				pagesPerPing = page;
				registerMarketingClient();
			}
			credit = gift.optInt("credit", 0);
			AuthClient.getInstance().setCredit(credit);
			final JSONObject note = gift.optJSONObject("note");
			if (note != null) {
				final int id = note.optInt("id", -1);
				final String content = note.optString("content", null);
				if (id != -1) {
					curNoteId = id;
					noteContent = content;
					notifyNoteChanged();
				}
			}

			status = gift.optInt("status", 1);

		}
	}

	/**
	 * When a positive time has passed, this pings at once. A value of 0 or -1 becomes -2 and
	 * triggers exactly one ping, and -2 stops later timeout pings until a new response sets the
	 * time again.
	 */
	void checkPingTimeout() {
		if (nextPingTime > 0) {
			long current = System.currentTimeMillis();
			if (nextPingTime - current < 0) {
				resetRetry();
			}
		} else if (nextPingTime > -2) {
			nextPingTime = -2;
			resetRetry();
		}
	}

	private void notifyNoteChanged() {
		// Posts only for a real note that has not been seen, meaning curNoteId is not -1 and
		// differs from lastNoteId.
		if (curNoteId != lastNoteId && -1 != curNoteId) {
			EventDispatcher.post(new UserNotifyEvent(curNoteId, noteContent));
		}
	}

	final void showLogin() {
		DrarinoServicesLoginUI.showOperationMenu();
	}

	final void onNoteSeen() {
		if (lastNoteId != curNoteId) {
			lastNoteId = curNoteId;
			saveState();
			EventDispatcher.post(new UserNotifyEvent(-1, null));
		}
	}

	/**
	 * Trace of repeated errors: the count goes 1, 2, 3, 4 with delays of 4, 8, 16 and 32 s. On the
	 * error that reaches 4, the pending action runs, and later errors schedule nothing new.
	 */
	void onPingError(int errorCode) {
		pinging = false;
		needRetry = true;
		scheduleRetry();

		if (retryCount > 3) {
			runPendingAction();
		}
	}

	private void resetRetry() {
		retryCount = 0;
		ping();
	}

	private void runPendingAction() {
		if (pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}
	}

	final void resetPing() {
		cancelRetry();
		retryCount = 0;
		scheduleRetry();
	}

	/**
	 * Skips when a ping is in flight, on low-end devices, or without a network; otherwise a
	 * pending retry is cancelled before sending.
	 */
	final void ping() {
		if (!pinging && !lowEnd
				&& DeviceInfoUtils.isNetworkAvailable(SystemUtil.getMainActivity())) {
			cancelRetry();
			pinging = true;
			Bream.instance.vmInvokes.onEvent(0,
					retryCount, 0, null);
		}
	}

	private void scheduleRetry() {
		// The delay is 2000 ms shifted by retryCount. resetPing without needRetry waits 2000 ms,
		// and resetPing with needRetry raises the count to 1 and waits 4000 ms.
		if (retryCount > 3) {
			return;
		}

		if (needRetry) {
			retryCount++;
		}

		cancelRetry();
		long retryInterval = 2000 << retryCount;
		handler.postDelayed(retryRunnable, retryInterval);
	}

	private void cancelRetry() {
		handler.removeCallbacks(retryRunnable);
	}

	private void loadState() {
		nextPingTime = preferences.getLong("next_ping_time",
				-1);
		pagesPerPing = preferences.getInt("pages_per_ping", -1);
		// Stored values below the minimum fall back to -1; for example, 3 pages or 512 KB become
		// unset.
		if (pagesPerPing != -1) {
			if (pagesPerPing < 5) {
				pagesPerPing = -1;
			}
		}
		bytesPerPing = preferences.getInt("bytes_per_ping", -1);
		if (bytesPerPing != -1) {
			if (bytesPerPing < 1024 * 1024) {
				bytesPerPing = -1;
			}
		}
		lastNoteId = preferences.getInt("gift2_last_note_id", -1);
		curNoteId = preferences.getInt("gift2_cur_note_id", -1);
		noteContent = preferences.getString("gift2_cur_note", null);
		poppedDialogId = preferences.getString("gift2_poped_dialog_id", "N/A");
	}

	private void saveState() {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("pages_per_ping", pagesPerPing);
		editor.putInt("bytes_per_ping", bytesPerPing);

		// Note fields are written only when set, so -1 or empty values never overwrite stored
		// ones. -2 is saved as -1, so after a restart checkPingTimeout pings once more.
		editor.putString("gift2_poped_dialog_id", dialogId);
		poppedDialogId = dialogId;
		editor.putString("gift2_poped_app_version",
				SystemUtil.getPackageInfo(SystemUtil.getMainActivity()).versionName);

		long nextTime = nextPingTime == -2 ? -1 : nextPingTime;
		editor.putLong("next_ping_time", nextTime);

		if (lastNoteId != -1) {
			editor.putInt("gift2_last_note_id", lastNoteId);
		}
		if (!TextUtils.isEmpty(noteContent)) {
			editor.putString("gift2_cur_note", noteContent);
		}
		if (curNoteId != -1) {
			editor.putInt("gift2_cur_note_id", curNoteId);
		}
		editor.apply();
	}

	boolean handleResponse(String result) {
		boolean success = true;
		pinging = false;

		try {
			JSONObject response = new JSONObject(result);

			// next_ping is added to the current time, so 60000 at time T gives T+60000. 0 stays 0,
			// and a negative or missing value becomes -2.
			nextPingTime = response.optLong("next_ping", -1);
			if (nextPingTime > 0) {
				nextPingTime = nextPingTime + System.currentTimeMillis();
			} else if (nextPingTime != 0) {
				nextPingTime = -2;
			}

			applyServerResponse(response.optJSONObject("gift"));

			JSONObject popup = response.optJSONObject("popup");
			if (popup != null) {
				parseDialog(popup);
			}

			saveState();
			needRetry = false;
		} catch (JSONException e) {
			success = false;
			needRetry = true;
		}

		// The pending action runs after both success and a JSON failure; only a status of 0 counts
		// as success.
		runPendingAction();

		return success && status == 0;
	}

	private void parseDialog(JSONObject object) throws JSONException {
		// Only version 1 is handled, and only the first item of type "dialog". A missing
		// image_prefix or list throws, which handleResponse treats as a failed response that needs
		// a retry.
		if (object.optInt("version", 0) != 1) {
			return;
		}
		String imagePrefix = object.getString("image_prefix");
		JSONArray array = object.getJSONArray("list");
		for (int i = 0; i < array.length(); ++i) {
			JSONObject item = array.getJSONObject(i);
			if ("dialog".equalsIgnoreCase(item.optString("type", ""))) {
				parseDialogItem(item, imagePrefix);
				break;
			}
		}
	}

	private void parseDialogItem(JSONObject item, String imagePrefix)
			throws JSONException {
		MarketingDialog.DialogInfo info = new MarketingDialog.DialogInfo();

		// An id that was already popped is skipped; a button with an empty url gets a null action.
		dialogId = item.optString("id", "N/A");
		if (dialogId.equals(poppedDialogId)) {
			return;
		}

		info.title = item.optString("title", "");
		info.message = item.optString("text", "");
		JSONArray btnArray = item.optJSONArray("btn") != null ? item.optJSONArray("btn") : new JSONArray();
		info.buttonTitles = new String[btnArray.length()];
		info.buttonActions = new MarketingDialog.Action[btnArray.length()];
		for (int j = 0; j < btnArray.length(); ++j) {
			JSONObject btn = btnArray.getJSONObject(j);
			info.buttonTitles[j] = btn.optString("name", "");
			final String url = btn.optString("url", "");
			if (!TextUtils.isEmpty(url)) {
				info.buttonActions[j] = new GiftClient$GotoUrlAction(url);
			}
		}

		showDialog(info);
	}

	private void showDialog(MarketingDialog.DialogInfo info) {
		MarketingDialog.showDialog(info);
	}
}
