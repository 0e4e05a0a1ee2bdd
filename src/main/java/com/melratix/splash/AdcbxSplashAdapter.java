/*
 * Requests a splash ad from a third SDK through reflection and reports its callbacks through the
 * adapter's lifecycle methods. initAdapter stores the key suffix and activity; handle checks the
 * activity, manager and container, then builds a listener proxy and constructs the SDK's splash
 * object with the container. Only the constructor call starts the request, and clean just drops
 * references.
 */
package com.melratix.splash;

import android.app.Activity;
import android.view.ViewGroup;

import com.melratix.AdRegistry;
import com.melratix.adapter.AdViewAdapter;
import com.melratix.manager.AdViewManager;
import com.melratix.manager.SplashManager;
import com.melratix.model.AdInfo;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class AdcbxSplashAdapter extends AdViewAdapter {
	private Activity activity;
	private Object splashAd;
	String keySuffix;

	public static void load(AdRegistry registry) {
		registry.registerClass(tag() + "_splash", AdcbxSplashAdapter.class);
	}

	private static String tag() {
		return "ht";
	}

	@Override
	public void clean() {
		super.clean();
		try {
			// Nothing is cleared until handle has created the ad object.
			if (splashAd != null) {
				splashAd = null;
				keySuffix = null;
				activity = null;
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void handle() {
		try {
			SplashManager splashManager = (SplashManager) adViewManagerReference.get();
			if (activity == null || splashManager == null) {
				onAdFailed(keySuffix, adInfo, "activity is null");
				return;
			}
			ViewGroup adcontainer = splashManager.getRootView(adInfo.getKey());
			if (adcontainer == null) {
				onAdFailed(keySuffix, adInfo, "adContainer is null");
				return;
			}

			// Both classes are looked up by name at request time; if the library is absent,
			// ClassNotFoundException falls to the catch and becomes a failure report.
			Class cbxSplashClazz = Class.forName("com.obvenix.adlib.SplashAd");
			Class cbxSplashListenerClazz = Class.forName("com.obvenix.adlib.SplashAdListener");
			Object listener = Proxy.newProxyInstance(cbxSplashListenerClazz.getClassLoader(), new Class[]{cbxSplashListenerClazz}, new InvocationHandler() {
				@Override
				public Object invoke(Object proxy, Method method, Object[] args) {
					if (method.getName().equals("onSplashAdShow")) {
						onAdRecieved(keySuffix, adInfo);
						onAdDisplyed(keySuffix, adInfo);
					} else if (method.getName().equals("onSplashAdFailed")) {
						// The SDK's first argument is turned into text with toString as the
						// failure reason.
						onAdFailed(keySuffix, adInfo, args[0].toString());
					} else if (method.getName().equals("onSplashAdDismiss")) {
						onAdClosed(keySuffix, adInfo);
					} else if (method.getName().equals("onSplashAdClick")) {
						onAdClick(keySuffix, adInfo);
					}
					return null;
				}
			});
			Constructor[] cJCSContructor = cbxSplashClazz.getConstructors();
			// Takes the first public constructor by position; 5 * 1000L is the long 5000, passed
			// as the last argument.
			splashAd = cJCSContructor[0].newInstance(activity, adcontainer, adInfo.getAdId(), listener, 5 * 1000L);
		} catch (Exception e) {
			onAdFailed(keySuffix, adInfo, "request ad failed");
			e.printStackTrace();
		}
	}

	@Override
	public void initAdapter(AdViewManager adViewManager, AdInfo adInfo) {
		// There is no try/catch here, so a context that is not an Activity makes the cast throw
		// out of initAdapter.
		keySuffix = adInfo.getKeySuffix();
		activity = (Activity) adViewManager.getAdRationContext(keySuffix);
	}
}
