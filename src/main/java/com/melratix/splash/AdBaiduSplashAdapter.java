/*
 * Requests a splash ad from an SDK that is reached only through reflection, and turns the SDK's
 * callbacks into the adapter's lifecycle reports. initAdapter must run first: it stores the key
 * suffix and activity, then registers the app key through a static setter on a class loaded by
 * name. handle then gets the container from the SplashManager, builds a dynamic proxy for the
 * SDK's listener interface and constructs the splash object with both. clean calls the SDK
 * object's destroy and clears the shared fields.
 */
package com.melratix.splash;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.melratix.AdRegistry;
import com.melratix.adapter.AdViewAdapter;
import com.melratix.config.Constant;
import com.melratix.manager.AdViewManager;
import com.melratix.manager.SplashManager;
import com.melratix.model.AdInfo;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class AdBaiduSplashAdapter extends AdViewAdapter {
	private Activity activity;
	private Class<?> splashClazz;
	private Object splashAd;
	private Class<?> listenerClazz;
	private Class<?> adViewBD;
	String keySuffix;

	public static void load(AdRegistry registry) {
		// The registry key is tag() followed by "_splash".
		registry.registerClass(tag() + "_splash", AdBaiduSplashAdapter.class);
	}

	private static String tag() {
		return "baidu";
	}

	@Override
	public void clean() {
		super.clean();
		try {
			// splashClazz is only set once handle reaches Class.forName, so clean before that
			// leaves every field, the activity included, untouched; if destroy throws, the catch
			// swallows it and the fields keep their values.
			if (splashClazz != null) {
				Method showMethod = splashClazz.getDeclaredMethod("destroy");
				showMethod.invoke(splashAd);
				splashAd = null;
				splashClazz = null;
				listenerClazz = null;
				activity = null;
				keySuffix = null;
				adViewBD = null;
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void handle() {
		try {
			SplashManager splashManager = (SplashManager) adViewManagerReference.get();
			// A null activity (initAdapter failed or never ran) or a missing manager ends the
			// request with a failure report instead of an exception.
			if (activity == null || splashManager == null) {
				onAdFailed(keySuffix, adInfo, "activity is null");
				return;
			}
			ViewGroup adcontainer = splashManager.getRootView(adInfo.getKey());
			if (adcontainer == null) {
				onAdFailed(keySuffix, adInfo, "adContainer is null");
				return;
			}
			splashClazz = Class.forName(Constant.BD_SPLASH_AD);
			listenerClazz = Class.forName(Constant.BD_SPLASH_LISTENER);
			// The proxy implements the listener interface with no compile-time dependency; calls
			// are dispatched by method name, unmatched names are ignored, and every call returns
			// null.
			Object listener = Proxy.newProxyInstance(listenerClazz.getClassLoader(), new Class[]{listenerClazz}, new InvocationHandler() {
				@Override
				public Object invoke(Object proxy, Method method, Object[] args) {
					if (method.getName().equals("onAdPresent")) {
						// One present callback is reported as both received and displayed.
						onAdRecieved(keySuffix, adInfo);
						onAdDisplyed(keySuffix, adInfo);
					} else if (method.getName().equals("onAdDismissed")) {
						onAdClosed(keySuffix, adInfo);
					} else if (method.getName().equals("onAdFailed")) {
						// The first callback argument is cast to String and used as the failure
						// reason.
						AdBaiduSplashAdapter.super.onAdFailed(keySuffix, adInfo, (String) args[0]);
					} else if (method.getName().equals("onAdClick")) {
						AdBaiduSplashAdapter.super.onAdClick(keySuffix, adInfo);
					}
					return null;
				}
			});
			Constructor[] splashAdConstructor = splashClazz.getConstructors();
			// Takes the public constructor at index 1 of getConstructors() and passes activity,
			// container, listener, ad id and true; the result is kept so clean can destroy it, and
			// any reflective failure lands in the catch.
			splashAd = splashAdConstructor[1].newInstance(activity, adcontainer, listener, adInfo.getAdId(), true);
		} catch (Exception e) {
			super.onAdFailed(keySuffix, adInfo, "request ad failed");
			e.printStackTrace();
		}
	}

	@Override
	public void initAdapter(AdViewManager adViewManager, AdInfo adInfo) {
		try {
			keySuffix = adInfo.getKeySuffix();
			// The context registered for this key suffix is cast to Activity; any other context
			// type throws, and the catch reports it.
			activity = (Activity) adViewManager.getAdRationContext(keySuffix);
			adViewBD = Class.forName(Constant.BD_ADVIEW);
			Method method = adViewBD.getMethod("setAppSid", Context.class, String.class);
			// setAppSid is static, so invoke gets null as the receiver.
			method.invoke(null, activity, adInfo.getAppKey());
		} catch (Exception e) {
			super.onAdFailed(keySuffix, adInfo, "request ad failed");
			e.printStackTrace();
		}
	}

}
