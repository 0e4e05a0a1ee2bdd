/*
 * Keeps a process-wide cached view of the active network and tells registered listeners when
 * connectivity changes. The single instance registers itself, through the application context, for
 * connectivity broadcasts when first built. Each broadcast refreshes the cached NetworkInfo and
 * then has the registry post every listener's task through that entry's handler. The isConnected,
 * isWifi and getNetworkInfo queries read only the cache and never ask the system directly.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class NetworkMonitor extends BroadcastReceiver {
	private static NetworkMonitor instance;

	private final ListenerRegistry listeners = new ListenerRegistry();
	private final Context appContext;
	private final ConnectivityManager connectivityManager;
	/**
	 * Volatile because the receiver writes it while other threads read it; readers copy it to a
	 * local so the null check and the later use see the same object.
	 */
	private volatile NetworkInfo networkInfo;

	private NetworkMonitor(Context context) {
		appContext = context.getApplicationContext();
		connectivityManager = (ConnectivityManager) appContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		networkInfo = connectivityManager.getActiveNetworkInfo();
		appContext.registerReceiver(this, new IntentFilter(
				"android.net.conn.CONNECTIVITY_CHANGE"));
		return;
	}

	/**
	 * The first call builds the instance from its context; later calls ignore the argument.
	 */
	static NetworkMonitor getInstance(Context context) {
		NetworkMonitor result = instance;
		if (result == null) {
			result = new NetworkMonitor(context);
			instance = result;
		}
		return result;
	}

	/**
	 * Queries the system directly, bypassing the cache, and returns null if the lookup throws.
	 */
	static NetworkInfo getActiveNetworkInfo3(Context context) {
		NetworkInfo info;
		info = null;
		try {
			info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
					.getActiveNetworkInfo();
			return info;
		} catch (Exception e) {
			return info;
		}
	}

	final void addListener(NetworkChangeListener listener) {
		listeners.add(listener);
	}

	final boolean isConnected() {
		NetworkInfo info = networkInfo;
		return info != null && info.isConnected();
	}

	final void removeListener(NetworkChangeListener listener) {
		listeners.remove(listener);
	}

	/**
	 * True only when a network is connected and its type is Wi-Fi; false when there is no active
	 * network.
	 */
	final boolean isWifi() {
		NetworkInfo info = networkInfo;
		return info != null && info.isConnected()
				&& info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	final NetworkInfo getNetworkInfo() {
		return networkInfo;
	}

	public final void onReceive(Context context, Intent intent) {
		String state;
		networkInfo = connectivityManager.getActiveNetworkInfo();
		StringBuilder stringbuilder = (new StringBuilder())
				.append("onNetworkChanged ");
		if (networkInfo == null) {
			state = "deactivated";
		} else {
			state = networkInfo.toString();
		}
		stringbuilder.append(state).toString();
		listeners.notifyListeners();
	}

	final class ListenerEntry extends DelayedTask {
		final NetworkChangeListener listener;

		public ListenerEntry(NetworkChangeListener listener) {
			this.listener = listener;
		}

		/**
		 * Reads the monitor's info when it runs, not when the broadcast arrived, so it reports the
		 * latest state.
		 */
		@Override
		protected final void execute() {
			this.listener.onNetworkChanged(NetworkMonitor.this.getNetworkInfo());
		}
	}

	final class ListenerRegistry {
		private final List listenerList = new ArrayList();

		public final synchronized void notifyListeners() {
			Iterator iterator = listenerList.iterator();

			while (iterator.hasNext()) {
				// Each entry is cancelled before its task is posted again.
				DelayedTask entry = (ListenerEntry) iterator.next();
				entry.cancel();
				entry.handler.post(entry.task);
			}
		}

		/**
		 * The same listener added twice gets two entries and is notified twice.
		 */
		public final synchronized void add(NetworkChangeListener listener) {
			listenerList.add(new ListenerEntry(listener));
		}

		/**
		 * Matches by identity and removes only the first matching entry, cancelling it; returns
		 * false if none matches.
		 */
		public final synchronized boolean remove(NetworkChangeListener listener) {
			int i = 0;

			while (true) {
				if (i < listenerList.size()) {
					ListenerEntry entry = (ListenerEntry) listenerList.get(i);
					if (entry.listener == listener) {
						entry.cancel();
						listenerList.remove(i);
						return true;
					}
				} else {
					return false;
				}
				i++;
			}
		}
	}

	public interface NetworkChangeListener {
		void onNetworkChanged(NetworkInfo networkinfo);
	}
}
