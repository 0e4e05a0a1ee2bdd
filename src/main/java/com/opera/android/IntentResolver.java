/*
 * Turns incoming launch intents into browser actions posted on the EventDispatcher: opening a URL
 * in the current or a new tab, showing the search start page, running a text or voice search,
 * showing downloads, or showing feedback. One int extra tags an intent with a DrarinoIntentType
 * and another holds a bit set of flags. putIntentType and addExtraFlags write these extras, and
 * matchesIntentType reads them back along with the action and data URL. handleIntent checks the
 * tagged types before looking at the action. logLaunchEvent classifies the same intents for
 * statistics without acting on them.
 */
package com.opera.android;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.widget.Toast;

import com.opera.android.barcode.BarcodePageFactory;
import com.opera.android.browser.Browser.UrlOrigin;
import com.opera.android.browser.BrowserGotoOperation;
import com.opera.android.browser.BrowserGotoOperation.GotoType;
import com.opera.android.downloads.Download;
import com.opera.android.downloads.DownloadManager;
import com.opera.android.feedback.ShowFeedbackEvent;
import com.opera.android.search.SearchOperation;
import com.opera.android.settings.SettingsManager;
import com.opera.android.statistic.EventLogger;
import com.opera.android.utilities.DrarinoUtils;
import com.opera.android.utilities.SystemUtil;
import com.opera.android.video.VideoUIManager;
import com.drarino.browser.R;

import java.io.File;
import java.util.ArrayList;

public class IntentResolver {

	/**
	 * Values stored in the KEY_INTENTTYPE extra; an intent without that extra reads as 0, the
	 * value of NONE.
	 */
	public enum DrarinoIntentType {
		NONE(0),SEARCH_PAGE(1), HOMESCREEN_SHORTCUT(2), CNM_MESSAGE(3), UMENG_FEEDBACK(4);

		private final int value;

		private DrarinoIntentType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Extra keys for the type tag and the flag bits; both are read with a default of 0.
	 */
	private static final String KEY_INTENTTYPE = "com.drarino.browser.intent.extra_type";
	private static final String KEY_FLAGS = "com.drarino.browser.intent.extra_flags";

	/**
	 * Posts a ResetUIOperation first and then the given event, so every operation sent through
	 * here is preceded by a reset.
	 */
	private void postResetAndEvent(Object event) {
		EventDispatcher.post(new ResetUIOperation());
		EventDispatcher.post(event);
	}

	/**
	 * ORs the new bits into any flags already stored, so calls with 1 and then 2 leave 3; a null
	 * intent is ignored.
	 */
	public static void addExtraFlags(Intent intent, int flags) {
		if (intent != null) {
			int oldflags = getExtraFlags(intent);
			intent.putExtra(KEY_FLAGS, oldflags | flags);
		}
	}

	/**
	 * Each case needs the matching tag plus an action, and the shortcut and CNM cases also need a
	 * non-empty data URL; the feedback case checks only the tag, and NONE always gives false, as
	 * does a null intent.
	 */
	public static boolean matchesIntentType(DrarinoIntentType type, Intent intent) {
		boolean matches = false;

		if (intent != null) {
			final String intentAction = intent.getAction();

			switch (type) {

			case SEARCH_PAGE:
				matches = Intent.ACTION_MAIN.equals(intentAction)
						&& hasIntentType(intent, type);
				break;

			case HOMESCREEN_SHORTCUT:
				matches = Intent.ACTION_MAIN.equals(intentAction)
						&& (!TextUtils.isEmpty(getUrlFromIntent(intent)))
						&& hasIntentType(intent, type);
				break;

			case CNM_MESSAGE:
				matches = Intent.ACTION_VIEW.equals(intentAction)
						&& (!TextUtils.isEmpty(getUrlFromIntent(intent)))
						&& hasIntentType(intent, type);
				break;
			case UMENG_FEEDBACK:
				matches = hasIntentType(intent, type);
				break;
			case NONE:
				break;

			}
		}

		return matches;
	}

	private boolean isAboutUrl(String url) {
		return url.startsWith("about:");
	}

	private boolean openUrl(String url, boolean inNew) {
		boolean ret = true;
		if (TextUtils.isEmpty(url)) {
			ret = false;
		} else {
			final String intentUrl = isAboutUrl(url) ? "opera://about/" : url;
			final GotoType gotoType = inNew ? GotoType.NEW_TAB_FOREGROUND : GotoType.CURRENT_TAB;
			postResetAndEvent(new BrowserGotoOperation(intentUrl, UrlOrigin.External, gotoType));
		}

		return ret;
	}

	/**
	 * Returns the data string, or null for a null intent, a search-page intent or a SHOW_DOWNLOADS
	 * action, so those never reach the URL-opening paths.
	 */
	public static String getUrlFromIntent(Intent intent) {
		String url = null;

		// Calling matchesIntentType here does not loop back, because its SEARCH_PAGE case never
		// asks for the URL.
		if (intent != null
				&& !matchesIntentType(DrarinoIntentType.SEARCH_PAGE, intent)
				&& !"com.opera.android.action.SHOW_DOWNLOADS"
						.equals(intent.getAction())) {
			url = intent.getDataString();
		}

		return url;
	}

	private static int getExtraFlags(Intent intent) {
		assert intent != null;

		return intent.getIntExtra(KEY_FLAGS, 0);
	}

	private static boolean hasExtraFlag(Intent intent, int flag) {
		return (getExtraFlags(intent) & flag) != 0;
	}

	/**
	 * An untagged intent reads as 0, which equals only NONE's value.
	 */
	private static boolean hasIntentType(Intent intent, DrarinoIntentType type) {
		return type.getValue() == intent.getIntExtra(KEY_INTENTTYPE, 0);
	}

	/**
	 * True only for a VIEW of an http or https URI whose MIME type is the Android package archive
	 * type; file or content schemes do not count.
	 */
	public static boolean isApkDownloadIntent(final Intent intent) {
		return intent != null
				&& Intent.ACTION_VIEW.equals(intent.getAction())
				&& ("http".equals(intent.getScheme()) || "https"
						.equals(intent.getScheme()))
				&& "application/vnd.android.package-archive".equals(intent
						.getType());
	}

	/**
	 * Logs at most one UI event per launch. Relaunches from recent tasks, home-screen shortcuts,
	 * DISMISS_INTRO and intents without an action log nothing. The checks run in order, so a
	 * tagged search page wins over the plain MAIN check, and an APK VIEW is logged as such rather
	 * than as an ordinary third-party launch; any other action logs UNDEFINED.
	 */
	public static void logLaunchEvent(Intent intent) {
		if (intent == null)
			return;
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) // launched
																					// from
																					// recent
																					// task
			return;
		if (matchesIntentType(DrarinoIntentType.HOMESCREEN_SHORTCUT, intent))
			return; // shortcut
		if ("com.opera.android.action.DISMISS_INTRO".equals(intent.getAction())) // dismiss
																				// intro
			return;

		EventLogger.Name name = EventLogger.Name.UNDEFINED;
		String action = intent.getAction();
		if (action == null)
			return;

		if (matchesIntentType(DrarinoIntentType.SEARCH_PAGE, intent)) {
			name = EventLogger.Name.ZHAO;
		} else if (matchesIntentType(DrarinoIntentType.CNM_MESSAGE, intent)) {
			name = EventLogger.Name.LAUNCHED_BY_OUPNEG_CNM;
		} else if (isApkDownloadIntent(intent)) {
			name = EventLogger.Name.LAUNCHED_BY_3RD_HAS_APK_MIMETYPE;
		} else if (action.equals(Intent.ACTION_MAIN)) {
			name = EventLogger.Name.DRARINO;
		} else if (action.equals(Intent.ACTION_VIEW)
				|| action.equals(Intent.ACTION_WEB_SEARCH)
				|| action.equals(RecognizerIntent.ACTION_VOICE_SEARCH_RESULTS)
				|| action.equals(NfcAdapter.ACTION_NDEF_DISCOVERED)) {
			name = EventLogger.Name.LAUNCHED_BY_3RD_NO_APK_MIMETYPE;
		}
		EventLogger.logName(EventLogger.Scope.UI, name);
	}

	private void handleBarcodeIntent(Intent intent) {
		boolean handle = false;
		// fold文件的方式
		String str = intent.getStringExtra("barcode_json");
		String pageId = intent.getStringExtra("page_id");
		boolean isOpenInNewTab = TextUtils.isEmpty(pageId);
		if (!TextUtils.isEmpty(str)) {
			handle = true;
			intent.setData(Uri.parse("file://" + BarcodePageFactory.getInstance().createPageFile(pageId, str)));
			intent.putExtra("openurl_newtab", isOpenInNewTab);
			EventDispatcher.post(new OmniEditDoneEvent());
			EventLogger.logEventFlagged(EventLogger.Scope.UI, true,
					EventLogger.Name.SCAN_RESULT_SUCCESS.getValue());
		}

		str = intent.getStringExtra("qrcode_url");
		if (!TextUtils.isEmpty(str)) {
			handle = true;
			EventDispatcher.post(new OmniEditDoneEvent());
			EventLogger.logEventFlagged(EventLogger.Scope.UI, true,
					EventLogger.Name.SCAN_RESULT_SUCCESS.getValue());
		}

		if (handle && SettingsManager.getInstance().isBarcodeFirstTime()) {
			SettingsManager.getInstance().setBoolean("barcode_first_time", false);
			Context mainContext = SystemUtil.getContext();

			Intent shortcut = new Intent(Intent.ACTION_MAIN,
					Uri.parse("action://barcode"), mainContext,
					OperaStartActivity.class);
			putIntentType(shortcut,
					IntentResolver.DrarinoIntentType.HOMESCREEN_SHORTCUT);
			shortcut.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			DrarinoUtils.createShortcut(mainContext, mainContext
					.getString(R.string.barcode_shortcut_title), Intent.ShortcutIconResource
					.fromContext(mainContext, R.drawable.barcode_shortcut_icon), shortcut);

			OpThemedToast.makeText(mainContext,
					R.string.barcode_shortcut_toast,
					Toast.LENGTH_SHORT).show();

			EventLogger.logEventFlagged(EventLogger.Scope.UI, true, EventLogger.Name.SHORT_CUT_OF_SCAN.getValue());
		}
	}

	/**
	 * Returns false for a null intent or when nothing could be opened or searched, true otherwise.
	 * Tagged types are checked before the action, so a shortcut carrying MAIN is not treated as a
	 * plain MAIN launch.
	 */
	public boolean handleIntent(Intent intent) {
		boolean ret = true;
		if (intent == null)
			return false;
		VideoUIManager.getInstance().hidePigHand();

		if (matchesIntentType(DrarinoIntentType.SEARCH_PAGE, intent)) {
			// 3: search page
			final ShowStartPageEvent event = new ShowStartPageEvent(3);
			EventDispatcher.post(event);
		} else if (matchesIntentType(DrarinoIntentType.HOMESCREEN_SHORTCUT,
				intent)) {
			// Any flag value with bit 1 set reuses the current tab, e.g. flags 3; flags 0 or 2
			// open a new foreground tab.
			final String url = intent.getDataString();
			// extra flag 1: reuse the current tab
			final GotoType gotoType = hasExtraFlag(intent, 1) ? GotoType.CURRENT_TAB
					: GotoType.NEW_TAB_FOREGROUND;

			EventDispatcher.post(new BrowserGotoOperation(url,
					UrlOrigin.HomeScreenShortcut, gotoType));
		} else if (matchesIntentType(DrarinoIntentType.UMENG_FEEDBACK, intent)) {
			EventDispatcher.post(new ShowFeedbackEvent());
		} else {
			handleBarcodeIntent(intent);// 处理完barcode后依然转入正常url流程
			final String action = intent.getAction();
			// Defaults to true, so the URL stays in the current tab only for a barcode page with a
			// page_id or a caller that set the extra to false.
			final boolean openInNewTab = intent.getBooleanExtra(
					"openurl_newtab", true);
			// An intent with data but no action is opened as a URL.
			if (action == null) {
				ret = openUrl(getUrlFromIntent(intent), openInNewTab);
			} else if (action.equals(Intent.ACTION_WEB_SEARCH)) {
				// Web-search queries are normalized first; voice results below are used as given.
				final String query = intent
						.getStringExtra(SearchManager.QUERY);
				final SearchOperation operation = new SearchOperation(
						DrarinoUtils.Text.normalize(query), false);
				postResetAndEvent(operation);
			} else if (action
					.equals(RecognizerIntent.ACTION_VOICE_SEARCH_RESULTS)) {
				ArrayList<String> results = intent
						.getStringArrayListExtra(RecognizerIntent.EXTRA_VOICE_SEARCH_RESULT_STRINGS);
				// Only the first recognized string is used; a null or empty list, or a null first
				// entry, leaves the intent unhandled.
				if (results != null && !results.isEmpty() && results.get(0) != null) {
					final String query = results.get(0);
					final SearchOperation operation = new SearchOperation(
							query);
					postResetAndEvent(operation);
				} else {
					ret = false;
				}
			} else if (action.equals(NfcAdapter.ACTION_NDEF_DISCOVERED)
					|| action.equals(Intent.ACTION_MAIN)) {
				ret = openUrl(getUrlFromIntent(intent), openInNewTab);
			} else if (action
					.equals("com.opera.android.action.SHOW_DOWNLOADS")) {
				// The download is looked up by the file path in the data URI; without data the
				// operation is built with a null download.
				Uri intentdata = intent.getData();
				Download download = null;
				if (intentdata != null) {
					File file = new File(intentdata.getPath());
					download = DownloadManager.getInstance().findByFile(file);
				}

				postResetAndEvent(new ShowDownloadsOperation(download));
			} else if (action.equals(Intent.ACTION_VIEW)) {
				// APK downloads over http or https never open in a new tab, whatever
				// openurl_newtab says.
				ret = openUrl(getUrlFromIntent(intent), openInNewTab
						&& !isApkDownloadIntent(intent));
			} else {
				ret = false;
			}
		}

		return ret;
	}

	/**
	 * Stores the type's int value under the type extra so matchesIntentType can recognize the
	 * intent later; a null intent is ignored.
	 */
	public static void putIntentType(Intent intent, DrarinoIntentType type) {
		if (intent != null)
			intent.putExtra(KEY_INTENTTYPE, type.getValue());
	}

}
