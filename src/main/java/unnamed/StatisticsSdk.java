/*
 * Static entry point of a statistics SDK. init validates the app key, loads stored server settings
 * into SdkConfig2, and starts a dedicated worker thread. It then creates the StatsManager, replays
 * queued callbacks and registers the manager for network changes. Until init has run, workHandler
 * is null, and the tracking, setEnabled and postWorkerTask calls return without doing anything.
 * After init, tracking calls post task objects to the worker thread, where a single looper runs
 * them in posting order.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class StatisticsSdk {
	static StatsManager tracker;
	static Context appContext;
	private static Handler workHandler;
	/**
	 * Pairs of Runnable and Integer handed to the tracker's dispatchCallback during init, then
	 * cleared.
	 */
	private static List pendingEvents = new ArrayList();

	public interface EventData {
		
	}

	public interface EventListener {
		void onEvent(String appKey, String deviceId, String beacon, EventData eventData);
	}

	public static void postWorkerTask() {
		if (workHandler == null) {
			return;
		}
		workHandler.post(new WorkerTask());
	}

	public static void prepare(Context context) {
		Handler handler = workHandler;
	}

	public static void init(Context context, final String appKey,
			final boolean debug, final Map appVersions, final Map appChannels,
			final EventListener eventListener) {
		// A repeated init is ignored entirely, including its arguments and listener.
		if (workHandler != null) {
			return;
		}
		// An app key rejected by DeviceIds.init fails fast before any state is set.
		if (!DeviceIds.init(appKey, appVersions, appChannels)) {
			throw new IllegalArgumentException(
					"Please input valid appKey");
		}
		appContext = context;
		DeviceIds.setContext(appContext);
		DeviceIds.recordFirstLaunch(appContext);
		// 以下是配置数据，通过config接口得到，服务端下发
		SharedPreferences sharedPreferences = appContext.getSharedPreferences(
				"sdkConfig", 0);
		// 上传失败重试次数
		SdkConfig2.retryTimes = sharedPreferences
				.getInt("retryTimes", 5);
		// 启动ping上报频率，单位ms
		SdkConfig2.startupPingInterval = sharedPreferences
				.getLong("startupPingInterval", 86400000L);
		// ds ping上报频率，单位ms
		SdkConfig2.dsPingInterval = sharedPreferences
				.getLong("dsPingInterval", 86400000L);

		// false:可在2g/3g/wifi下上报；true:只可在wifi下上报
		SdkConfig2.dsPingOnlyWifi = sharedPreferences
				.getBoolean("dsPingOnlyWifi", false);
		// 统计数据上报频率，单位ms
		SdkConfig2.statisticPingInterval = sharedPreferences
				.getLong("statisticPingInterval", 86400000L);

		// 消息处理线程
		HandlerThread thread = new HandlerThread(
				"Statistics SDK work thread");
		thread.start();
		workHandler = new Handler(thread.getLooper());
		tracker = new StatsManager(appContext,
				debug, workHandler, eventListener);
		// Replayed after the tracker exists, because dispatchCallback needs it; the list is
		// cleared afterwards so nothing replays twice.
		for (Pair pair : (List<Pair>) pendingEvents) {
			tracker.dispatchCallback((Runnable) pair.first,
					((Integer) pair.second).intValue());
		}

		pendingEvents.clear();
		final NetworkMonitor monitor = NetworkMonitor
				.getInstance(appContext);
		// The tracker is registered before scheduleTimer runs, so it is already listening for
		// network changes when the timer starts.
		monitor.addListener(tracker);
		tracker.scheduleTimer();
	}

	public static void setEnabled(Context context, boolean enabled) {
		if (workHandler == null) {
			return;
		}
		if (tracker != null) {
			// The tracker stores the inverse, so enabled false means opt-out true.
			tracker.setOptOut(!enabled);
		}
		DeviceIds.runPendingCallback();
	}

	public static void trackEvent(String beacon) {
		// Tracks with no data and the flag set to true.
		trackEvent(beacon, (Object) null, true);
	}

	public static void trackEvent(String beacon, int version, boolean debug) {
		trackEvent(beacon, Integer.valueOf(version), debug);
	}

	private static void trackEvent(String beacon, Object object, boolean flag) {
		if (workHandler == null) {
			return;
		} else {
			// Only queued here; the event is handled later on the worker thread.
			workHandler.post(new DeliverEventTask(beacon, object,
					flag));
			return;
		}
	}

	public static void trackEvent(String beacon, String beaconData,
			boolean debug) {
		trackEvent(beacon, (Object) beaconData, debug);
	}

	public static void trackEvent(String beacon, JSONObject beaconData,
			boolean debug) {
		trackEvent(beacon, (Object) beaconData, debug);
	}

	/**
	 * Queued for the worker thread like trackEvent, and dropped if init has not run.
	 */
	public static void trackJson(JSONObject json) {
		if (workHandler == null) {
			return;
		} else {
			workHandler.post(new DeliverJsonTask(json));
			return;
		}
	}

	public static String getDeviceId(Context context) {
		return DeviceIds.getOuid(context);
	}

	public static String getDeviceInfo(Context context, boolean poll) {
		return DeviceIds.resolveUid(context, poll);
	}

	static StatsManager clearTracker() {
		tracker = null;
		return null;
	}
}
