/*
 * Reads values from the default display's metrics, filling a new DisplayMetrics from WindowManager
 * on each call, so results follow the current display state. Each method returns a single field:
 * density, heightPixels or widthPixels.
 */
package com.melratix.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DeviceUtils {
	public static double getScreenDensity(Context context) {
		WindowManager windowManager2 = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics displayMetrics2 = new DisplayMetrics();
		windowManager2.getDefaultDisplay().getMetrics(displayMetrics2);
		// The float density is widened to double, with no rounding.
		return (double) displayMetrics2.density;
	}

	public static int getScreenHeight(Context context) {
		WindowManager windowManager2 = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics displayMetrics2 = new DisplayMetrics();
		windowManager2.getDefaultDisplay().getMetrics(displayMetrics2);
		return displayMetrics2.heightPixels;
	}

	public static int getScreenWidth(Context context) {
		WindowManager windowManager2 = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics displayMetrics2 = new DisplayMetrics();
		windowManager2.getDefaultDisplay().getMetrics(displayMetrics2);
		return displayMetrics2.widthPixels;
	}
}
