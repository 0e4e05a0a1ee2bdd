/*
 * Shows a one-time marketing dialog that is described by pushed XML content of the
 * EXTERNAL_MARKETING type. The singleton is created lazily and registers itself with
 * DrarinoPushedContentManager. New payloads reach onNewPushedContent, are parsed and validated by
 * parseXml, and are shown on the main thread through showMarketingInfo and showDialog. On first
 * access, loadState rereads the stored config and shows it when the installed app version differs
 * from the one saved with the last shown dialog. Shared preferences hold the last shown dialog id
 * and app version, so each dialog id pops once, and button choices are logged as events.
 */
package com.opera.android.marketing;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.opera.android.EventDispatcher;
import com.opera.android.OperaMainActivity;
import com.opera.android.browser.Browser;
import com.opera.android.browser.BrowserGotoOperation;
import com.opera.android.pushedcontent.DrarinoPushedContentManager;
import com.opera.android.pushedcontent.DrarinoPushedContentManager.Listener;
import com.opera.android.pushedcontent.DrarinoPushedContentManager.PushedContentType;
import com.opera.android.statistic.EventLogger;
import com.opera.android.statistic.EventLogger.Name;
import com.opera.android.statistic.EventLogger.Scope;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.DrarinoUtils;
import com.opera.android.utilities.SystemUtil;
import com.drarino.browser.R;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import unnamed.RunnableEvent;

public class ExternalMarketing implements DrarinoPushedContentManager.Listener {

	/**
	 * Set by getInstance, which also runs loadState on the new object.
	 */
	private static ExternalMarketing instance = null;

	/**
	 * Assigned in loadState and null before it; showMarketingInfo and isSameAppVersion read it, so
	 * loadState must run first, which getInstance ensures.
	 */
	private SharedPreferences preferences;
	/**
	 * Id of the last dialog shown, mirrored in the POPED_DIALOG_ID preference; loadState defaults
	 * it to "N/A" so a never-shown state still differs from real ids.
	 */
	private String popedDialogId;

	/**
	 * Main-looper handler that moves pushed-content callbacks onto the UI thread before any dialog
	 * is built.
	 */
	private Handler handler = null;

	ExternalMarketing() {
		// After this registration, onNewPushedContent receives EXTERNAL_MARKETING payloads.
		DrarinoPushedContentManager.getInstance().registerPushedContent(
				DrarinoPushedContentManager.PushedContentType.EXTERNAL_MARKETING,
				this);

		handler = new Handler(Looper.getMainLooper());
	}

	/**
	 * The instance is built before loadState runs, so registration and the handler already exist
	 * when loadState shows a stored dialog.
	 */
	public static ExternalMarketing getInstance() {
		if (instance == null) {
			instance = new ExternalMarketing();
			instance.loadState();
		}
		return instance;
	}

	private void showDialog(Context ctx, final MarketingInfo info) {
		// The cast requires ctx to be an OperaMainActivity, whose inflater and resources are used
		// below.
		OperaMainActivity activity = (OperaMainActivity) ctx;

		MarketingDialog dialog = new MarketingDialog(ctx);
		DialogInterface.OnClickListener clickEvent = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				// Any button other than the negative one is recorded as 1, but only the positive
				// button opens info.url.
				int result = 1;
				if (which == DialogInterface.BUTTON_POSITIVE) {
					openUrl(info.url);
				} else if (which == DialogInterface.BUTTON_NEGATIVE) {
					result = 0;// 取消
				}

				// 记录用户对弹出框的操作记录
				recordDialogResult(info.id, result);
			}
		};

		// Cancelling by back or by an outside touch runs this empty listener, so no result is
		// logged for that dialog.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});

		dialog.setTitle(info.title);
		View contentView = activity.getLayoutInflater().inflate(
				R.layout.marketing_guide_view, null);
		dialog.setCustomView(contentView);

		// Every info that parseXml returns has a non-empty file name, so the logo is loaded from
		// the pushed-content resource path for each dialog shown here.
		if (info.resourceFileName != null) {
			DrarinoPushedContentManager drarinoPushedContentManager = DrarinoPushedContentManager
					.getInstance();
			String path = drarinoPushedContentManager.getDrawableResourcePath(
					DrarinoPushedContentManager.PushedContentType.EXTERNAL_MARKETING,
					info.resourceFileName);
			Drawable imageDrawable = DrarinoPushedContentManager.getDrawable(null,
					activity.getResources(), path);
			ImageView imageView = (ImageView) contentView
					.findViewById(R.id.marketing_logo);
			imageView.setImageDrawable(imageDrawable);
		}

		dialog.setMarketingMessage(info.desc);

		dialog.setNegativeButton(info.cancelButton, clickEvent);
		dialog.setPositiveButton(info.okButton, clickEvent);
		dialog.show();
	}

	/**
	 * 根据解析到的数据，选择是否显示推广信息
	 */
	private void showMarketingInfo(MarketingInfo info) {
		// The dialog is shown only when its id differs from the last shown one and its status
		// attribute was "true". The id and the current versionName are then saved, so the same id
		// is not shown again and loadState skips the reread until the version changes.
		if (isNewDialogId(info.id) && info.enabled) {
			OperaMainActivity activity = SystemUtil.getMainActivity();

			showDialog(activity, info);

			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("POPED_DIALOG_ID", info.id);
			popedDialogId = info.id;

			PackageInfo packageInfo = SystemUtil.getPackageInfo(activity);
			editor.putString("POPED_APP_VERSION", packageInfo.versionName);
			editor.apply();
		}
	}

	/**
	 * Logs a JSON object keyed by the dialog id, for example {"abc": 0} after the cancel button is
	 * pressed; a JSONException drops the event without logging it.
	 */
	private void recordDialogResult(String dialogId, int result) {
		try {
			JSONObject object = new JSONObject();
			object.put(dialogId, result);
			EventLogger.postEvent(EventLogger.Scope.UI, true,
					EventLogger.Name.MARKETING_DIALOG_RECORD.getValue(), object);
		} catch (JSONException e) {
		}
	}

	private void openUrlWithRef(String url, String ref) {
		OperaMainActivity activity = SystemUtil.getMainActivity();
		if (activity.isMainFragmentOpen()) {
			EventDispatcher.post(new RunnableEvent());
		}

		if (ref != null) {
			url = url + "?" + "ref=" + ref;
		}
		EventDispatcher.post(new BrowserGotoOperation(url, Browser.UrlOrigin.UiLink));
	}

	/**
	 * The empty default means that a state where no dialog was ever shown always counts as a
	 * different version.
	 */
	private boolean isSameAppVersion(Context cx) {
		String popedAppVersion = preferences.getString("POPED_APP_VERSION", "");
		PackageInfo packageInfo = SystemUtil.getPackageInfo(cx);
		return popedAppVersion.equals(packageInfo.versionName);
	}

	private boolean isNewDialogId(String dialogId) {
		// A null or empty id never counts as new.
		return !TextUtils.isEmpty(dialogId) && !popedDialogId.equals(dialogId);
	}

	/**
	 * The root element must be named EXTERNAL_MARKETING.toString() and carry ver="1.0". Child
	 * start tags are then scanned until the root's end tag: unknown tags are ignored, and a
	 * repeated tag overwrites earlier values. Every failed rule is thrown as an
	 * XmlPullParserException, which parseInfo turns into null.
	 */
	private MarketingInfo parseXml(InputStream inputStream)
			throws IOException, XmlPullParserException {

		XmlPullParser parser = XmlPullParserFactory.newInstance()
				.newPullParser();
		parser.setInput(inputStream, "UTF-8");
		parser.require(XmlPullParser.START_DOCUMENT, null, null);
		parser.next();

		String rootName = DrarinoPushedContentManager.PushedContentType.EXTERNAL_MARKETING.toString();
		parser.require(XmlPullParser.START_TAG, null, rootName);

		String xmlSchema = "1.0";
		String version = parser.getAttributeValue(null, "ver");
		if (!xmlSchema.equals(version)) {
			throw new XmlPullParserException("Bad version");
		}

		MarketingInfo info = new MarketingInfo();
		info.limited = false;

		while (true) {
			parser.next();

			if (parser.getEventType() == XmlPullParser.START_TAG) {
				String localName = parser.getName();
				if ("Activity".equals(localName)) {
					info.id = parser.getAttributeValue(null, "id");
					info.enabled = "true".equalsIgnoreCase(parser
							.getAttributeValue(null, "status"));
					info.title = parser.getAttributeValue(null, "title");
					info.desc = parser.getAttributeValue(null, "desc");
					info.url = parser.getAttributeValue(null, "url");
					info.okButton = parser.getAttributeValue(null, "okBt");
					info.cancelButton = parser
							.getAttributeValue(null, "cancelBt");
					info.url = parser.getAttributeValue(null, "url");
				} else if ("Resource".equals(localName)) {
					info.resourceFileName = parser.getAttributeValue(null,
							"fileName");
				} else if ("Limit".equals(localName)) {
					info.limited = true;
					info.cpuArch = parser.getAttributeValue(null, "cpuArch");
					info.wifiOnly = "true".equalsIgnoreCase(parser
							.getAttributeValue(null, "isWifi"));
					// The parse falls back to Integer.MAX_VALUE; when that fallback is used, the
					// api check below rejects any config that has a Limit element.
					info.apiLevel = DrarinoUtils.parseInt(
							parser.getAttributeValue(null, "apiLevel"),
							Integer.MAX_VALUE);
				}

			}

			if (rootName.equals(parser.getName())
					&& parser.getEventType() == XmlPullParser.END_TAG) {
				break;
			}
		}

		// Limits apply only when a Limit element was seen. cpuArch is then required and must match
		// the device's first ABI, ignoring case. For example, apiLevel 21 passes on SDK 21 or
		// higher, and "arm64-v8a" passes when the first ABI is "ARM64-V8A".
		if (info.limited) {
			if (info.wifiOnly
					&& !DeviceInfoUtils.isWifiConnected(SystemUtil.getApplicationContext())) {
				throw new XmlPullParserException("Wifi Limited");
			}

			if (info.apiLevel > Build.VERSION.SDK_INT) {
				throw new XmlPullParserException("Api Limited");
			}

			if (TextUtils.isEmpty(info.cpuArch)
					|| !info.cpuArch.equalsIgnoreCase(DeviceInfoUtils.getCpuAbis()[0])) {
				throw new XmlPullParserException("Cpu Limited");
			}
		}

		// The id, url and resource file name are mandatory even when there is no Limit element.
		if (TextUtils.isEmpty(info.id) || TextUtils.isEmpty(info.url)) {
			throw new XmlPullParserException("Bad ExternalMarketing config");
		}

		if (TextUtils.isEmpty(info.resourceFileName)) {
			throw new XmlPullParserException("Empty resource fileName");
		}
		return info;
	}

	/**
	 * Any parse or validation failure returns null, so callers only need a null check.
	 */
	private MarketingInfo parseInfo(InputStream inputStream) {
		assert (inputStream != null);

		MarketingInfo info = null;
		try {
			info = parseXml(inputStream);
		} catch (Exception e) {
		}
		return info;
	}

	@Override
	public boolean onNewPushedContent(byte[] data) {
		// Parsing runs on the caller's thread and only the dialog is posted to the main looper;
		// the return value tells the manager whether the payload was accepted.
		final MarketingInfo info = parseInfo(new ByteArrayInputStream(data));
		if (info != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					showMarketingInfo(info);
				}
			});
		}
		return (info != null);
	}

	private void openUrl(String url) {
		openUrlWithRef(url, null);
	}

	/**
	 * A missing file or bad content yields null, and the stream is closed in both cases.
	 */
	private MarketingInfo readStoredInfo() {
		FileInputStream inputStream = null;
		try {
			inputStream = DrarinoPushedContentManager.getInstance().getConfigFileStream(
					DrarinoPushedContentManager.PushedContentType.EXTERNAL_MARKETING);
			return parseInfo(inputStream);
		} catch (Exception e) {
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
		return null;
	}

	/**
	 * The main activity must already exist, because the preferences come from it. On a version
	 * change the stored config is reparsed and shown on the calling thread, and showMarketingInfo
	 * still skips an id that was already shown.
	 */
	void loadState() {
		OperaMainActivity activity = SystemUtil.getMainActivity();
		preferences = activity.getSharedPreferences("ExternalMarketing",
				Context.MODE_PRIVATE);

		popedDialogId = preferences.getString("POPED_DIALOG_ID", "N/A");
		if (!isSameAppVersion(activity)) {
			MarketingInfo info = readStoredInfo();
			if (info != null) {
				showMarketingInfo(info);
			}
		}
	}

	/**
	 * Holder that parseXml fills in; a field stays null or false when the XML omits its attribute.
	 */
	static class MarketingInfo {
		String id;
		boolean enabled;

		String title;
		String desc;
		String resourceFileName;

		String okButton;
		String cancelButton;
		String url;

		// 限制下列一系列系统环境
		boolean limited;
		boolean wifiOnly;
		int apiLevel;
		String cpuArch;
	}
}
