/*
 * Typed read and write helpers over one private SharedPreferences file named "jh_sdk". Each helper
 * picks the typed accessor from the runtime class simple name of the default or the value.
 */
package com.melratix.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SPUtils {
	/**
	 * A literal default such as 0 autoboxes to Integer and uses getInt; a null default throws
	 * NullPointerException, and unsupported types such as Double return null.
	 */
	public static Object getData(Context context, String key, Object _default) {
		String type = _default.getClass().getSimpleName();
		SharedPreferences sp = context.getSharedPreferences("jh_sdk", Context.MODE_PRIVATE);
		if ("Integer".equals(type)) {
			return sp.getInt(key, (Integer) _default);
		} else if ("Boolean".equals(type)) {
			return sp.getBoolean(key, (Boolean) _default);
		} else if ("String".equals(type)) {
			return sp.getString(key, (String) _default);
		} else if ("Float".equals(type)) {
			return sp.getFloat(key, (Float) _default);
		} else if ("Long".equals(type)) {
			return sp.getLong(key, (Long) _default);
		}
		return null;
	}

	public static void setData(Context context, String key, Object data) {
		// A null value throws here; an unsupported type skips every branch, and apply still
		// commits an empty edit.
		String type = data.getClass().getSimpleName();
		SharedPreferences sp = context.getSharedPreferences("jh_sdk", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		if ("Integer".equals(type)) {
			editor.putInt(key, (Integer) data);
		} else if ("Boolean".equals(type)) {
			editor.putBoolean(key, (Boolean) data);
		} else if ("String".equals(type)) {
			editor.putString(key, (String) data);
		} else if ("Float".equals(type)) {
			editor.putFloat(key, (Float) data);
		} else if ("Long".equals(type)) {
			editor.putLong(key, (Long) data);
		}
		// apply updates memory at once and writes to disk asynchronously.
		editor.apply();
	}

}
