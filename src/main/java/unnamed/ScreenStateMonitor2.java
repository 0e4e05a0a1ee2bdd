/*
 * Singleton that listens for screen, power and battery broadcasts while monitoring is on, and may
 * open the lock screen activity. The charging state is read once from the sticky battery intent at
 * construction, then updated by power connect and disconnect broadcasts. Battery-changed intents
 * feed a ChargingTimeEstimator, whose estimate getElapsedTime returns. startMonitoring and
 * stopMonitoring flip a flag, then register or unregister the single receiver to match.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.opera.android.lockscreen.ScreenLockActivity;
import com.opera.android.utilities.SimCardTracker;
import com.opera.android.utilities.SystemUtil;

public class ScreenStateMonitor2 {
	private static ScreenStateMonitor2 instance;
	private ChargingTimeEstimator batteryTracker =
			new ChargingTimeEstimator();
	private boolean monitoring;
	private BroadcastReceiver receiver;
	private Context context = SystemUtil.getContext();
	private SimCardTracker simCardTracker = SimCardTracker.getInstance();
	private boolean charging;

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized ScreenStateMonitor2 getInstance() {
		if (instance == null) {
			instance = new ScreenStateMonitor2();
		}
		return instance;
	}

	private ScreenStateMonitor2() {
		charging = readInitialChargingState();
	}

	/**
	 * Repeated calls while already monitoring do nothing.
	 */
	public void startMonitoring() {
		if (!monitoring) {
			monitoring = true;
			updateRegistration();
		}
	}

	private void updateRegistration() {
		if (monitoring) {
			registerReceiver();
		} else {
			unregisterReceiver();
		}
	}

	private void registerReceiver() {
		// The null check stops a second call from registering another receiver.
		if (receiver == null) {
			final IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_POWER_CONNECTED);
			filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
			filter.addAction(Intent.ACTION_BATTERY_CHANGED);

			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					final String action = intent.getAction();
					if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
						onBatteryChanged(intent);
					} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
						onScreenOn();
					} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
						onScreenOff();
					} else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
						onPowerConnected();
					} else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
						onPowerDisconnected();
					}
				}
			};
			context.registerReceiver(receiver, filter);
		}
	}

	private void onScreenOn() {
	}

	private void onBatteryChanged(Intent intent) {
		batteryTracker.onBatteryChanged(intent);
	}

	/**
	 * Launches the lock screen activity only when shouldShowLockScreen returns false, meaning the
	 * SIM state is not 2, 3 or 4.
	 */
	private void onScreenOff() {
		if (!shouldShowLockScreen()) {
			ScreenLockActivity.launchIfNeeded(context);
		}
	}

	/**
	 * Updates the charging flag first, then applies the same SIM check as on screen-off.
	 */
	private void onPowerConnected() {
		charging = true;
		if (!shouldShowLockScreen()) {
			ScreenLockActivity.launchIfNeeded(context);
		}
	}

	private void onPowerDisconnected() {
		charging = false;
	}

	public boolean isCharging() {
		return charging;
	}

	/**
	 * Registering a null receiver returns the current sticky battery intent without subscribing to
	 * it. The device counts as charging if it is plugged into any source or the status reports
	 * charging; for example, plugged 0 with status CHARGING still returns true. If there is no
	 * intent, the result is false.
	 */
	private boolean readInitialChargingState() {
		final IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		final Intent batteryStatus = context.registerReceiver(null, ifilter);
		if (batteryStatus == null) {
			return false;
		}
		final int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
		int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

		return chargePlug != 0 || status == BatteryManager.BATTERY_STATUS_CHARGING;
	}

	/**
	 * unregisterReceiver clears the receiver field, so a later startMonitoring registers a fresh
	 * one.
	 */
	public void stopMonitoring() {
		if (monitoring) {
			monitoring = false;
			updateRegistration();
		}
	}

	private void unregisterReceiver() {
		if (receiver != null) {
			context.unregisterReceiver(receiver);
			receiver = null;
		}
	}

	public long getElapsedTime() {
		return batteryTracker.estimateRemainingTime();
	}

	// true while the SIM card is in a locked state (2, 3 or 4)
	private boolean shouldShowLockScreen() {
		final int state = simCardTracker.getSimState();
		return state == 2
				|| state == 3
				|| state == 4;
	}
}
