/*
 * Points WebView networking at either the turbo proxy or the default proxy, using a different
 * mechanism for each Android API level. Connectivity, setting and proxy-availability events drive
 * refreshProxy and applyProxy*, which post a ProxySetter onto a dedicated HandlerThread. After
 * setting the proxy, ProxySetter posts a ProxyThreadFinisher to the static handler, and that
 * finisher queues a LooperQuitter back on the worker to stop it. Static fields keep the last seen
 * network type and name, so that a change marks a pending turbo update. Every entry point that
 * changes the proxy returns early while LibraryManager reports its library as loaded.
 */
package com.opera.android.browser.webview;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Parcelable;

import com.opera.android.ConnectivityChangedEvent;
import com.opera.android.EventDispatcher;
import com.opera.android.EventDispatcher.Group;
import com.opera.android.library_manager.LibraryManager;
import com.opera.android.settings.SettingChangedEvent;
import com.opera.android.settings.SettingsManager;
import com.opera.android.turbo.TurboProxy;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.ProxyUtils;
import com.opera.android.utilities.ReflectUtils;
import com.opera.android.utilities.SystemUtil;

import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpHost;

public class WebViewProxyManager {
	/**
	 * Created with no looper argument, so it is bound to the looper of the thread that first loads
	 * this class; ProxyThreadFinisher runs there.
	 */
	final static Handler handler = new Handler();
	static final TurboProxy turboProxy = new TurboProxy(SystemUtil.getContext());
	/**
	 * Last network type and APN name seen by updateNetworkState; a difference from these triggers
	 * markPendingUpdate. resetState sets them to -1 and empty when the connection is lost.
	 */
	static private int networkType;
	static private String networkName;
	/**
	 * Worker thread for proxy changes. ProxyThreadFinisher sets it to null, so the next
	 * getProxyHandler starts a fresh thread.
	 */
	static HandlerThread proxyThread;
	private static Handler proxyHandler;

	static {
		// Registered once, in the class initializer, so events only reach this class after
		// something has touched it.
		EventDispatcher.register(new EventHandler(), EventDispatcher.Group.Main);
		resetState();
	}

	public static void refreshProxy() {
		if (LibraryManager.getInstance().isLibraryLoaded())
			return;

		Context context = SystemUtil.getContext();
		// Connects, applies the proxy, and flushes any pending turbo update only when
		// shouldUseProxy currently holds.
		turboProxy.connect();
		applyProxy(context);

		if (shouldUseProxy(context))
			turboProxy.flushPendingUpdate();
	}

	public static void applyProxy(final Context context) {
		HttpHost host = ProxyUtils.getDefaultProxyHost(context);
		applyProxyWithHost(context, host);
	}

	public static void applyProxyWithHost(final Context context, final HttpHost host) {
		if (LibraryManager.getInstance().isLibraryLoaded())
			return;

		// getProxyHandler clears anything still queued, so during a burst of calls only the newest
		// ProxySetter runs.
		Handler proxyConfigHandler = getProxyHandler();

		proxyConfigHandler.post(new ProxySetter(context, host, proxyConfigHandler));
	}

	private static void applyProxyToBrowserFrame(HttpHost host) {
		// A null host becomes an empty hostname and port 0, which clears the proxy.
		String hostname = "";
		int port = 0;
		if (host != null) {
			hostname = host.getHostName();
			port = host.getPort();
		}
		// Works through hidden framework classes by reflection; any failure propagates up to
		// setProxy's catch.
		Object proxyProperties = ReflectUtils.newInstance("android.net.ProxyProperties",
				new Class[] { String.class, int.class, String.class }, hostname, port, null);
		Object browserFrameJavaScriptObject = ReflectUtils.getStaticField("android.webkit.BrowserFrame",
				"sJavaBridge");
		ReflectUtils.invokeMethod(browserFrameJavaScriptObject, "updateProxy", new Class[] { proxyProperties.getClass() }, proxyProperties);
	}

	public static TurboProxy getTurboProxy() {
		return turboProxy;
	}

	/**
	 * Example: with compression on and a connection up, being on Wi-Fi with turbo_wifi disabled
	 * gives false, while mobile data gives true.
	 */
	public static boolean shouldUseProxy(Context context) {
		return SettingsManager.getInstance().getCompression()
				&& (DeviceInfoUtils.isConnected(context)
						&& (SettingsManager.getInstance().isTurboWifiEnabled() || !DeviceInfoUtils.isWifiConnected(context)));
	}

	private static Object getRequestQueue(Object network) {
		return ReflectUtils.getFieldValue(network, "mRequestQueue", null);
	}

	private static Object getNetwork(Context context) {
		return ReflectUtils.invokeStaticMethod("android.webkit.Network", "getInstance", new Class[] { Context.class },
				new Object[] { context });
	}

	public static boolean isTurboActive() {
		Context context = SystemUtil.getContext();
		// Reachability is checked only when a context exists and the proxy is wanted; otherwise
		// the result is false.
		return (context != null && shouldUseProxy(context)) ? getTurboProxy().isReachable() : false;
	}

	static boolean setProxy(Context context, HttpHost host) {
		// Any exception from the reflective calls is caught, and setProxy then reports false.
		try {
			// KitKat and later notify the registered receivers, ICS through Jelly Bean send a
			// WebViewCore message, HONEYCOMB_MR2 updates BrowserFrame, and older releases
			// overwrite the request queue's proxy field.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				setProxyForReceivers(context.getApplicationContext(), host);
			else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				setProxyLegacy(context, host);
			else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
				applyProxyToBrowserFrame(host);
			else
				ReflectUtils.setField(getRequestQueue(getNetwork(context)), "mProxyHost", host);
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	private static void setProxyLegacy(Context context, HttpHost host) {
		Object proxyProperties = null;
		if (host != null) {
			String hostname = host.getHostName();
			int port = host.getPort();
			proxyProperties = ReflectUtils.newInstance("android.net.ProxyProperties",
					new Class[] { String.class, int.class, String.class }, hostname, port, null);
		}
		ReflectUtils.invokeStaticMethod("android.webkit.WebViewCore", "sendStaticMessage", new Class[] { int.class,
				Object.class }, new Object[] { Integer.valueOf(193), proxyProperties });
	}

	private static void setProxyForReceivers(Context context, HttpHost host) {
		String hostname = "";
		int port = 0;
		if (host != null) {
			hostname = host.getHostName();
			port = host.getPort();
		}

		// JVM-wide properties are set as well; with a null host they become an empty host and "0".
		System.setProperty("http.proxyHost", hostname);
		System.setProperty("http.proxyPort", "" + port);

		// Each value of mReceivers is itself a map whose keys are receiver objects. Any receiver
		// whose class name contains "ProxyChangeListener" gets its own synthetic PROXY_CHANGE
		// intent.
		Object loadedApk = ReflectUtils.getFieldValue(context, "mLoadedApk", null);
		Map<?, ?> receivers = (Map<?, ?>) ReflectUtils.getFieldValue(loadedApk, "mReceivers", null);
		Iterator<?> iter = receivers.values().iterator();
		while (iter.hasNext()) {
			Map<?, ?> map = (Map<?, ?>) iter.next();
			Iterator<?> keys = map.keySet().iterator();
			while (keys.hasNext()) {
				Object receiver = keys.next();
				String className = receiver.getClass().getName();
				if (className.contains("ProxyChangeListener")) {
					Intent intent = new Intent("android.intent.action.PROXY_CHANGE");
					Object proxyProperties = ReflectUtils.newInstance("android.net.ProxyProperties", new Class[] {
							String.class, int.class, String.class }, hostname, port, null);
					intent.putExtra("proxy", (Parcelable) proxyProperties);
					// deliver the proxy change straight to the registered listener
					ReflectUtils.invokeMethod(receiver, "onReceive", new Class[] { Context.class, Intent.class },
							context, intent);
				}
			}
		}
	}

	static void resetState() {
		networkType = -1;
		networkName = "";
	}

	static void updateNetworkState() {
		String networkName = DeviceInfoUtils.getApnName(SystemUtil.getContext());
		// A null APN name is treated as Wi-Fi.
		if (networkName == null)
			networkName = "WIFI";

		int networkType = DeviceInfoUtils.getNetworkType(SystemUtil.getContext());
		// Example: after resetState the fields are -1 and empty, so the first reading on reconnect
		// differs and marks a pending update.
		if (networkType != WebViewProxyManager.networkType
				|| !networkName.equals(WebViewProxyManager.networkName)) {
			WebViewProxyManager.networkType = networkType;
			WebViewProxyManager.networkName = networkName;
			turboProxy.markPendingUpdate();
		}
	}

	private static Handler getProxyHandler() {
		Handler ret;
		// A new worker and handler are created when there is none or the old thread has ended;
		// otherwise the cached handler is reused.
		if (proxyThread == null || !proxyThread.isAlive()) {
			proxyThread = new HandlerThread("WebviewProxyConfigThread");
			proxyThread.start();
			ret = new Handler(proxyThread.getLooper());
			proxyHandler = ret;
		} else {
			ret = proxyHandler;
			ret.removeCallbacksAndMessages(null);
		}
		return ret;
	}

	static final class ProxySetter implements Runnable {
		final Context context;
		final HttpHost host;
		final Handler handler;

		ProxySetter(Context context, HttpHost httpHost, Handler handler) {
			this.context = context;
			this.host = httpHost;
			this.handler = handler;
		}

		@Override
		public void run() {
			WebViewProxyManager.setProxy(this.context, this.host);
			// Finishing is handed to the static handler, which decides whether the worker should
			// be stopped.
			WebViewProxyManager.handler.post(new ProxyThreadFinisher(this));
		}

		static class ProxyThreadFinisher implements Runnable {
			final ProxySetter proxyTask;

			ProxyThreadFinisher(ProxySetter proxyTask) {
				this.proxyTask = proxyTask;
			}

			@Override
			public void run() {
				// post defer finish task
				if (WebViewProxyManager.proxyThread != null && WebViewProxyManager.proxyThread.isAlive()) {
					// Quitting is posted to the worker itself, so it runs after anything already
					// queued there.
					this.proxyTask.handler.post(new LooperQuitter(this));
				}
				// Cleared whether or not a quit was posted, so the next applyProxyWithHost starts
				// a new thread.
				WebViewProxyManager.proxyThread = null;
			}

			static class LooperQuitter implements Runnable {
				final ProxyThreadFinisher finishTask;

				LooperQuitter(ProxyThreadFinisher finishTask) {
					this.finishTask = finishTask;
				}

				@Override
				public void run() {
					// Posted through the worker's handler, so myLooper is the worker's looper and
					// quitting it ends that thread.
					Looper.myLooper().quit();
				}
			}
		}
	}

	static class EventHandler {

		public void onConnectivityChanged(ConnectivityChangedEvent event) {
			// Reachability is reset on every change. A disconnect clears the stored network state,
			// and only a successful connect updates it and refreshes the proxy.
			WebViewProxyManager.turboProxy.resetReachability();
			if (!event.connected) {
				WebViewProxyManager.resetState();
			}
			if (event.success && event.connected) {
				WebViewProxyManager.updateNetworkState();
				WebViewProxyManager.turboProxy.scheduleStart();
				WebViewProxyManager.refreshProxy();
			}
		}

		public void onSettingChanged(SettingChangedEvent event) {
			if (event.key.equals("compression")) {
				WebViewProxyManager.refreshProxy();
			} else if ("turbo_wifi_enable".equals(event.key) && DeviceInfoUtils.isWifiConnected(SystemUtil.getContext())) {
				WebViewProxyManager.refreshProxy();
			}
		}

		@SuppressWarnings("unused")
		public void onTurboProxyAvailabilityChanged(TurboProxy.TurboProxyAvailabilityChangedEvent event) {
			Context context = SystemUtil.getContext();
			// Falls back to the default proxy host when turbo is unavailable or not wanted;
			// otherwise it routes through the host and port carried by the event.
			if (!event.isAvailable() || !WebViewProxyManager.shouldUseProxy(context)) {
				WebViewProxyManager.applyProxy(context);
			} else {
				WebViewProxyManager.applyProxyWithHost(context, new HttpHost(event.host, event.port));
			}
		}
	}
}
