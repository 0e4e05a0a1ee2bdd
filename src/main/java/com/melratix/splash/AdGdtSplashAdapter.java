/*
 * Requests a splash ad from a second SDK through reflection, with the same proxy-based callback
 * bridge as the other splash adapters. initAdapter runs the base initialisation and then stores
 * the key suffix and activity for handle. handle builds the ad object with the app key, ad id and
 * listener proxy, then passes the container to fetchAndShowIn. Received and displayed are reported
 * from two separate callbacks, present and exposure. clean drops references only and calls nothing
 * on the SDK object.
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

public class AdGdtSplashAdapter extends AdViewAdapter {
	private Activity activity;
	private Class<?> splashClazz;
	private Object splashAD;
	String keySuffix;

	public static void load(AdRegistry registry) {
		registry.registerClass(tag() + "_splash", AdGdtSplashAdapter.class);
	}

	private static String tag() {
		return "gdt";
	}

	@Override
	public void clean() {
		super.clean();
		try {
			// Fields are cleared only once handle has created the ad object; clean before that
			// does nothing here.
			if (splashAD != null) {
				splashAD = null;
				splashClazz = null;
				activity = null;
				keySuffix = null;
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void handle() {
		try {
			// There is no null check on the manager: a missing one throws NullPointerException,
			// which the catch below reports as "request ad failed".
			ViewGroup container = ((SplashManager) adViewManagerReference.get()).getRootView(adInfo.getKey());
			splashClazz = Class.forName("com.qq.e.ads.splash.SplashAD");
			Class listenerClazz = Class.forName("com.qq.e.ads.splash.SplashADListener");
			Object listener = Proxy.newProxyInstance(listenerClazz.getClassLoader(), new Class[]{listenerClazz}, new InvocationHandler() {
				@Override
				public Object invoke(Object proxy, Method method, Object[] args) {
					if (method.getName().equals("onADDismissed")) {
						onAdClosed(keySuffix, adInfo);
					} else if (method.getName().equals("onNoAD")) {
						onAdFailed(keySuffix, adInfo, args[0].toString());
					} else if (method.getName().equals("onADPresent")) {
						onAdRecieved(keySuffix, adInfo);
					} else if (method.getName().equals("onADClicked")) {
						onAdClick(keySuffix, adInfo);
					} else if (method.getName().equals("onADTick")) {
					} else if (method.getName().equals("onADExposure")) {
						onAdDisplyed(keySuffix, adInfo);
					}
					return null;
				}
			});
			Constructor[] gdtSpConstructor = splashClazz.getConstructors();
			// Takes the public constructor at index 3 of getConstructors(); the final 0 is passed
			// as-is.
			splashAD = gdtSpConstructor[3].newInstance(activity, adInfo.getAppKey(), adInfo.getAdId(), listener, 0);
			// With no container the ad object is built but never fetched or shown, and a failure
			// is reported.
			if (container != null) {
				Method showMethod = splashClazz.getDeclaredMethod("fetchAndShowIn", ViewGroup.class);
				showMethod.invoke(splashAD, container);
			} else {
				super.onAdFailed(keySuffix, adInfo, "request ad failed");
			}
		} catch (Exception e) {
			super.onAdFailed(keySuffix, adInfo, "request ad failed");
			e.printStackTrace();
		}
	}

	@Override
	public void initAdapter(AdViewManager adViewManager, AdInfo adInfo) {
		try {
			// Unlike the other splash adapters, the base initAdapter runs before the fields are
			// set.
			super.initAdapter(adViewManager, adInfo);
			keySuffix = adInfo.getKeySuffix();
			activity = (Activity) adViewManager.getAdRationContext(keySuffix);
		} catch (Exception e) {
			super.onAdFailed(keySuffix, adInfo, "request ad failed");
			e.printStackTrace();
		}
	}


}
