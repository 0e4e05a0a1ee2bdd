/*
 * Builds Weixin share requests for web pages and checks whether the installed Weixin app is recent
 * enough. One shared instance holds the activity and api fields, and callers must set both before
 * calling shareWebpage or isWxAppSupportApi. shareWebpage wraps the url, title and text in a media
 * message, adds a PNG thumbnail and passes it through buildRequest before sending it with api. As
 * a broadcast receiver, it registers the app on each broadcast through an api created from the
 * receiving context.
 */
package com.opera.android.marketing;

import com.opera.android.utilities.IOUtils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;

import unnamed.IoUtils;
import unnamed.SendMessageRequest;
import unnamed.WxApiFactory;
import unnamed.WxApiImpl;
import unnamed.WxLog;
import unnamed.WxPrefs;

public class WeixinHandler extends BroadcastReceiver {
	/**
	 * Created when the class loads. Its public fields start out null.
	 */
	private static WeixinHandler sInstance = new WeixinHandler();

	public Activity activity;
	public WxApiImpl api;
	public Resources resources;

	public static WeixinHandler getInstance() {
		return sInstance;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Registration goes through a newly created api for this context, not through the api
		// field. The shared instance therefore stays unconfigured after a broadcast.
		WxApiFactory.create(context).registerApp("YOUR_WX_APP_ID");
	}

	public static SendMessageRequest buildRequest(WXMediaMessage message, boolean timeLine) {
		final SendMessageRequest request = new SendMessageRequest();
		// The current time in milliseconds serves as the transaction id. Two requests built in the
		// same millisecond get equal ids.
		request.transaction = String.valueOf(System.currentTimeMillis());
		request.message = message;
		// buildRequest(m, true) yields scene 1, and buildRequest(m, false) yields scene 0.
		request.scene = timeLine ? 1 : 0;
		return request;
	}

	public final void shareWebpage(String title, String text, String url, boolean timeLine) {
		try {
			WXWebpageObject webpageObject = new WXWebpageObject();
			webpageObject.webpageUrl = url;
			WXMediaMessage message = new WXMediaMessage();
			message.mediaObject = webpageObject;
			message.title = title;
			message.description = text;
			// activity must already be set. Any exception thrown in this block ends the method
			// with nothing sent.
			Resources appResources = activity.getApplicationContext().getResources();
			// thumbnail image encoded as PNG
			Bitmap bitmap = BitmapFactory.decodeResource(appResources, 2130838087);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value of 100 has no effect on the bytes.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			byte[] thumbData = stream.toByteArray();
			IOUtils.closeAll(new Closeable[]{stream});
			message.thumbData = thumbData;
			api.sendReq(buildRequest(message, timeLine));
		} catch (Exception e) {
		}
	}

	public final boolean isWxAppSupportApi() {
		try {
			// Returns false straight away when the app is not available.
			if (api.isAppAvailable()) {
				WxApiImpl wxApi = api;
				int sdkInt;
				if (!wxApi.isAppAvailable()) {
					WxLog.log("MicroMsg.SDK.WXApiImplV10", "open wx app failed, not installed or signature check failed");
					sdkInt = 0;
				} else {
					// Reads the stored SDK build value through WxPrefs, passing 0 as the default.
					sdkInt = new WxPrefs(wxApi.context).getInt("_build_info_sdk_int_", 0);
				}
				// minimum Weixin SDK build required
				return sdkInt >= 553844737;
			}
			return false;
		} catch (Exception e) {
			// Any exception, such as api still being null, yields false.
			return false;
		}
	}
}
