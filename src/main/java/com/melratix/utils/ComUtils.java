/*
 * Turns the server's configuration JSON into AdRation entries keyed by ad id plus style, and
 * records non-success codes in shared preferences. It also provides a wrapping generator for view
 * ids and fire-and-forget GET pings for tracking URLs, which run through ThreadManager and
 * HttpHelper and ignore the response.
 */
package com.melratix.utils;

import android.content.Context;
import android.text.TextUtils;

import com.melratix.callback.OnResultListener;
import com.melratix.config.Constant;
import com.melratix.manager.ThreadManager;
import com.melratix.model.AdInfo;
import com.melratix.model.AdRation;
import com.melratix.net.HttpHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComUtils {
	/**
	 * Returns null for empty text, for any code other than "200", and on any exception; "1002" is
	 * stored as "1002" under CONFIG_RIGHT, while other codes and exceptions store "404". A "200"
	 * response whose data is missing or empty gives an empty map, not null.
	 */
	public static HashMap<String, AdRation> fetchData(Context context, String text) {
		try {
			if (TextUtils.isEmpty(text))
				return null;
			HashMap<String, AdRation> map = new HashMap<>();
			JSONObject jsonObject = new JSONObject(text);
			String code = jsonObject.optString(Constant.CODE);
			if ("200".equals(code)) {
				JSONArray array = jsonObject.optJSONArray(Constant.DATA);
				if (array != null && array.length() > 0) {
					for (int i = 0; i < array.length(); i++) {
						AdRation adRation = new AdRation();
						AdInfo adInfo = new AdInfo();
						JSONObject data = array.optJSONObject(i);
						String adId = data.optString(Constant.AD_ID);
						String name = data.optString(Constant.NAME);
						String style = data.optString("style");
						String dspadkey = data.optString(Constant.DSP_AD_KEY);
						int status = data.optInt(Constant.STATUS);
						int dspType = data.optInt(Constant.DSP_TYPE);
						String dspAappKEy = data.optString(Constant.DSP_APP_KEY);
						String secret = data.optString(Constant.SECRET);
						// count falls back to 1 only when the key is absent; a value that is
						// present but not numeric gives optInt's 0.
						int count = data.has(Constant.COUNT) ? data.optInt(Constant.COUNT) : 1;
						ArrayList<String> req_track = new ArrayList<>();
						ArrayList<String> res_track = new ArrayList<>();
						ArrayList<String> show_track = new ArrayList<>();
						ArrayList<String> click_track = new ArrayList<>();
						JSONArray jsonArrayReq = data.optJSONArray(Constant.REQ_TRACK);
						JSONArray jsonArrayRes = data.optJSONArray(Constant.RES_TRACK);
						JSONArray jsonArrayShow = data.optJSONArray(Constant.SHOW_TRACK);
						JSONArray jsonArrayClick = data.optJSONArray(Constant.CLICK_TRACK);
						String channel = "";
						// A missing dsp type reads as 0 and so selects the first channel constant;
						// values outside 0 to 2 leave the channel empty.
						if (dspType == 0) {
							channel = Constant.HT;
						} else if (dspType == 1) {
							channel = Constant.BAI_DU;
						} else if (dspType == 2) {
							channel = Constant.GDT;
						}
						// Any exception in these loops aborts the whole parse, so the method
						// returns null and stores "404".
						if (jsonArrayReq != null && jsonArrayReq.length() > 0) {
							for (int j = 0; j < jsonArrayReq.length(); j++) {
								req_track.add(jsonArrayReq.getString(j));
							}
						}
						if (jsonArrayRes != null && jsonArrayRes.length() > 0) {
							for (int j = 0; j < jsonArrayRes.length(); j++) {
								res_track.add(jsonArrayRes.getString(j));
							}
						}
						if (jsonArrayShow != null && jsonArrayShow.length() > 0) {
							for (int j = 0; j < jsonArrayShow.length(); j++) {
								show_track.add(jsonArrayShow.getString(j));
							}
						}
						if (jsonArrayClick != null && jsonArrayClick.length() > 0) {
							for (int j = 0; j < jsonArrayClick.length(); j++) {
								click_track.add(jsonArrayClick.getString(j));
							}
						}
						// The SDK ad id comes from the dsp key, while the server's adId becomes
						// the key; for example, adId "12" with style "s" gives key suffix "12s"
						// and map key "12s".
						adInfo.setAdId(dspadkey);
						adInfo.setChannelSuffix(channel + style);
						adInfo.setName(name);
						adInfo.setKey(adId);
						adInfo.setChannel(channel);
						adInfo.setAppKey(dspAappKEy);
						adInfo.setKeySuffix(adId + style);
						adInfo.setReq_track(req_track);
						adInfo.setRes_track(res_track);
						adInfo.setShow_track(show_track);
						adInfo.setClick_track(click_track);
						adInfo.setSecret(secret);
						adInfo.setCount(count);
						adInfo.setStatus(status);
						adRation.setAdConfig(adInfo);
						adRation.setKey(adId);
						adRation.setSuffix(style);
						// Two entries with the same adId and style overwrite each other, and the
						// later one wins.
						map.put(adId + style, adRation);
					}
				}
				return map;
			} else if ("1002".equals(code)) {
				SPUtils.setData(context, Constant.CONFIG_RIGHT, "1002");
			} else {
				SPUtils.setData(context, Constant.CONFIG_RIGHT, "404");
			}
		} catch (Exception e) {
			SPUtils.setData(context, Constant.CONFIG_RIGHT, "404");
		}
		return null;
	}

	private static final int MAX_VALUE_ID = 0xFFFFFF;

	private static AtomicInteger seed_Id = new AtomicInteger(1);

	/**
	 * Returns the current seed and advances it with compare-and-set, retrying if another thread
	 * changed it in between. Above 0xFFFFFF (16777215) it wraps to 1: seed 16777215 returns
	 * 16777215 and stores 1. Since the seed starts at 1, 0 is never returned.
	 */
	public static int generateViewId() {
		int oldValue;
		do {
			oldValue = seed_Id.get();
			int newValue = oldValue + 1;
			if (newValue > MAX_VALUE_ID) {
				newValue = 1;
			}
			if (seed_Id.compareAndSet(oldValue, newValue))
				break;
		} while (true);
		return oldValue;
	}

	/**
	 * 请求ping的地址
	 *
	 * @param url
	 */
	public static void pingUrl(final String url) {
		// Null or empty URLs are skipped; otherwise the GET is handed to ThreadManager with 100,
		// and both success and failure are ignored.
		if (!TextUtils.isEmpty(url)) {
			ThreadManager.getInstance().start(new Runnable() {
				public final void run() {
					HashMap<String, String> args = new HashMap<>();
					args.put("url", url);
					args.put("method", "GET");
					HttpHelper.getInstance().fetch(args, false, new OnResultListener() {
						public void onFail(String errMsg) {
						}

						public void onSuccess(String responseBody) {
						}
					});
				}
			}, 100);
		}
	}

	public static void pingUrls(ArrayList<String> urls) {
		// A null or empty list does nothing, and each entry goes through pingUrl, so empty entries
		// are skipped one by one.
		if (urls != null && urls.size() > 0) {
			for (String event : urls) {
				pingUrl(event);
			}
		}
	}

}
