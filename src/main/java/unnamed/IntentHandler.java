/*
 * Reads launch intents and turns them into posted events or calls on the main activity. An int
 * launch-type extra, checked together with the intent action and data, picks the shortcut, search,
 * feedback and news-flow cases first. The plain action then picks web search, voice search,
 * settings, downloads or URL loading. The static helpers write the same type and flag extras when
 * building intents, so the intents made by createSearchIntent, createNewsFlowIntent and
 * createBookmarkIntent are recognised by matchesStrict later. recordLaunchSource classifies the
 * same intents separately for logging and does not navigate.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.opera.android.EventDispatcher;
import com.opera.android.OperaMainActivity;
import com.opera.android.OperaStartActivity;
import com.opera.android.SearchActivity;
import com.opera.android.feedback.ShowFeedbackEvent;
import com.opera.android.statistics.DrarinoStatsReporter;
import com.opera.android.utilities.DrarinoUtils;
import com.opera.android.utilities.SystemUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * Turns incoming launch intents into navigation and UI events. The launch kind is an int extra,
 * "com.drarino.browser.intent.extra_type", that is read separately from the intent action.
 */
public class IntentHandler {

    /**
     * Each constant's int is the value stored in the type extra. When a constant has an action,
     * that action must also equal the intent action for action-checked matches. NONE and
     * UMENG_FEEDBACK have no action, so they can only match when action checking is off.
     */
    public enum LaunchType {
        NONE(0),
        HOMESCREEN_SHORTCUT(2, Intent.ACTION_MAIN),
        CNM_MESSAGE(3, Intent.ACTION_VIEW),
        UMENG_FEEDBACK(4),
        BOOKMARK_HOMESCREEN_SHORTCUT(5, Intent.ACTION_MAIN),
        BARCODE_HOMESCREEN_SHORTCUT(6, Intent.ACTION_MAIN),
        CLIPBOARD_SEARCH(9, Intent.ACTION_VIEW),
        ENTER_SEARCH_MODE(10, Intent.ACTION_MAIN),
        ENTER_NEWSFLOW_MODE(11, Intent.ACTION_VIEW);

        private final int type;
        private final String action;

        private LaunchType(int type) {
            this(type, null);
        }

        private LaunchType(int type, String action) {
            this.type = type;
            this.action = action;
        }

        public int getType() {
            return type;
        }
    }

    /**
     * True when the main activity has no tab manager or the tab manager is in private mode; in
     * that case openUrl opens the start page before the requested URL.
     */
    private static boolean isTabManagerIdle() {
        TabManager tabManager = SystemUtil.getMainActivity().getTabManager();
        return tabManager == null || tabManager.isPrivateMode();
    }

    /**
     * An intent counts as a plain main launch when its action is MAIN and its type extra is absent
     * or 0, since hasType reads a missing extra as 0.
     */
    private boolean isMainAction(final Intent intent) {
        if (!Intent.ACTION_MAIN.equals(intent.getAction())) {
            return false;
        }
        return hasType(intent, LaunchType.NONE);
    }

    /**
     * Handles the Intent, loading its data if present. Returns {@code true} if the intent was
     * consumed.
     */
    public boolean handleIntent(final Intent intent, boolean openInNewTab) {
        if (intent == null) return false;

        final OperaMainActivity activity = SystemUtil.getMainActivity();

        // Open fragments are popped off the back stack for every intent except a plain main launch
        // or a home-screen shortcut. The shortcut test checks the action but not the data, so a
        // shortcut without a URL also keeps the fragments.
        if (!isMainAction(intent) && !matchesStrict(LaunchType.HOMESCREEN_SHORTCUT, intent, true, false)) {
            while (activity.isMainFragmentOpen()) {
                activity.getSupportFragmentManager().popBackStackImmediate();
            }
        }

        // The launch-type cases are tested first and each one consumes the intent. Without them,
        // the later action checks would treat the same MAIN or VIEW intent as a URL load.
        if (matches(LaunchType.CLIPBOARD_SEARCH, intent)) {
            if (activity.isEditing()) {
                activity.unfocusUrlField();
            }
            // The invokeByDrarino extra selects the UiLink source instead of External.
            boolean isInvokedByDrarino = intent.getBooleanExtra("invokeByDrarino", false);
            String searchText = intent.getDataString();

            BrowserController.OpenSource source = isInvokedByDrarino
                    ? BrowserController.OpenSource.UiLink : BrowserController.OpenSource.External;
            EventDispatcher.post(new NavigationRequest(searchText, source,
                    NavigationRequest.Disposition.NEW_TAB_FOREGROUND));
            return true;
        } else if (matchesStrict(LaunchType.ENTER_SEARCH_MODE, intent, true, false)) {
            activity.onEnterSearchMode();
            return true;
        } else if (matches(LaunchType.HOMESCREEN_SHORTCUT, intent)) {
            // The last argument is true when the caller asks for a new tab or when the value 1 is
            // not set in the flags extra. For example, flags 1 with openInNewTab false gives
            // false.
            EventDispatcher.post(new NavigationRequest(
                    intent.getDataString(),
                    BrowserController.OpenSource.HomeScreenShortcut,
                    openInNewTab || !hasFlag(intent, 1)));
            return true;
        } else if (matchesStrict(LaunchType.UMENG_FEEDBACK, intent, false, false)) {

            // Neither the action nor the data is checked, so any intent whose type extra is 4
            // shows feedback.
            EventDispatcher.post(new ShowFeedbackEvent());
            return true;
        } else if (matchesStrict(LaunchType.ENTER_NEWSFLOW_MODE, intent, false, false)) {
            // Only the type extra is checked here, so the VIEW intent from createNewsFlowIntent
            // reaches this branch. Its optional from=shortcut extra adds a stats event before
            // news-flow mode is entered.
            if ("shortcut".equals(intent.getStringExtra("from"))) {
                DrarinoStatsReporter.logEvent(new GotoFunctionEvent(GotoFunctionEvent.GotoFeature.news_list, GotoFunctionEvent.GotoWhere.news_shortcut));
            }

            activity.onEnterNewsFlowMode();
            return true;
        }

        // Launched from the recent tasks list: nothing to load.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) return true;

        String action = intent.getAction();

        // The openurl_newtab extra defaults to true, so a new tab is requested unless the intent
        // sets it to false and the caller also passes false.
        boolean openUrlInNewTab = openInNewTab || intent.getBooleanExtra("openurl_newtab", true);
        // With no action, the intent data alone decides; openUrl returns false when the data is
        // empty.
        if (action == null) {
            return openUrl(getUrlFromIntent(intent), openUrlInNewTab);
        }

        if (action.equals("android.intent.action.WEB_SEARCH")) {
            // A missing query becomes an empty string, and the request is still dispatched and the
            // intent reported as consumed. This branch and the voice branch use only the caller's
            // openInNewTab, not the openurl_newtab extra.
            final String query = DrarinoUtils.Text.nullToEmpty(intent.getStringExtra("query"));
            dispatch(new OpenUrlRequest(query, openInNewTab));
            return true;
        } else if (action.equals("android.speech.action.VOICE_SEARCH_RESULTS")) {
            ArrayList<String> voiceResults =
                    intent.getStringArrayListExtra("android.speech.extras.VOICE_SEARCH_RESULT_STRINGS");
            // Only the first recognised string is used. A null or empty list, or a null first
            // entry, falls through to return false.
            if (voiceResults != null && !voiceResults.isEmpty() && voiceResults.get(0) != null) {
                final String query = voiceResults.get(0);
                dispatch(new OpenUrlRequest(query, openInNewTab));
                return true;
            }
        } else if (action.equals("android.nfc.action.NDEF_DISCOVERED")
                || action.equals(Intent.ACTION_MAIN)) {
            return openUrl(getUrlFromIntent(intent), openUrlInNewTab);
        } else if (action.equals("com.opera.android.action.SHOW_DOWNLOADS")) {
            // Nothing is posted when the downloads fragment is already showing, but the intent is
            // still reported as consumed. The data URI's path is looked up as a download file;
            // without data, the event carries a null task.
            if (SystemUtil.getMainActivity().getDownloadsFragment() == null) {
                Uri data = intent.getData();
                DownloadItem3 task = null;
                if (data != null) {
                    task =
                            DownloadTaskManager.getInstance().findTask(new File(data.getPath()));
                }

                dispatch(new ShowDownloadsEvent(task));
            }

            return true;
        } else if (action.equals("com.opera.android.action.SHOW_SETTINGS")) {
            // Both extras default to -1, and a -1 section index gives a null section type. This
            // branch and the message-settings branch act, then fall through to return false.
            int view_id = intent.getIntExtra("resource_id", -1);
            final int sectionIndex = intent.getIntExtra("section_type", -1);
            SettingsAdapter.SectionType sectionType =
                    sectionIndex != -1 ? SettingsAdapter.SectionType.getSectionType(sectionIndex) : null;
            SystemUtil.getMainActivity().showSettings(sectionType, view_id, true);
        } else if (action.equals("com.opera.android.action.SHOW_MESSAGE_SETTINGS")) {
            EventDispatcher.post(new ActionEvent(new MessagesSettingsFragment(), ActionEvent.EventType.Add));
        } else if (action.equals(Intent.ACTION_VIEW)) {
            // An http or https VIEW of an APK MIME type opens in the current tab even when a new
            // tab was asked for.
            return openUrl(getUrlFromIntent(intent), openUrlInNewTab && !isApkViewIntent(intent));
        }
        return false;
    }

    private void dispatch(Object event) {
        dispatchAll(event);
    }

    /**
     * A RunnableEvent is posted ahead of each batch, so every dispatch, even of a single event,
     * posts one extra event first.
     */
    private void dispatchAll(Object... events) {
        EventDispatcher.post(new RunnableEvent());
        for (Object event : events) {
            EventDispatcher.post(event);
        }
    }

    private boolean openUrl(final String url, final boolean openInNewTab) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        // Any about: URL, such as about:blank, is replaced by one fixed internal about address.
        String url2 = isAboutUrl(url) ? "opera://about/" : url;
        // With an idle tab manager and a new tab requested, two requests are posted in order:
        // first the start page from buildPageUrl(1) with its boolean flag true, then the target
        // URL with the flag false. Otherwise only the target URL is posted.
        if (isTabManagerIdle() && openInNewTab) {
            dispatchAll(new NavigationRequest(StartPageController.buildPageUrl(1),
                            BrowserController.OpenSource.External, true),
                    new NavigationRequest(url2, BrowserController.OpenSource.External, false));
        } else {
            dispatch(new NavigationRequest(url2, BrowserController.OpenSource.External, false));
        }
        return true;
    }

    private boolean isAboutUrl(String url) {
        return url.startsWith("about:");
    }

    public static String getUrlFromIntent(Intent intent) {
        if (intent == null) return null;

        // Download intents carry a file URI rather than a page URL, so they report no URL; this
        // also makes matches() false for them.
        if ("com.opera.android.action.SHOW_DOWNLOADS".equals(intent.getAction())) return null;
        return intent.getDataString();
    }

    /**
     * True only for a VIEW action with an http or https scheme and the APK package-archive MIME
     * type; any other scheme or type gives false.
     */
    public static boolean isApkViewIntent(Intent intent) {
        return intent != null && Intent.ACTION_VIEW.equals(intent.getAction())
                && ("http".equals(intent.getScheme()) || "https".equals(intent.getScheme()))
                && "application/vnd.android.package-archive".equals(intent.getType());
    }

    /**
     * The flag is ORed into the existing flags extra, so calls accumulate. For example, existing
     * flags 2 followed by addFlag 1 stores 3. A null intent is ignored.
     */
    public static void addFlag(Intent intent, int flag) {
        if (intent != null) {
            int flags = getIntentFlags(intent);
            intent.putExtra("com.drarino.browser.intent.extra_flags", (flags | flag));
        }
    }

    private static int getIntentFlags(Intent intent) {
        return intent.getIntExtra("com.drarino.browser.intent.extra_flags", 0);
    }

    private static boolean hasFlag(Intent intent, int flag) {
        return (getIntentFlags(intent) & flag) != 0;
    }

    private static boolean hasType(Intent intent, LaunchType launchType) {
        // An intent without the type extra reads as 0, which equals NONE.
        return ((launchType.getType()) == intent.getIntExtra("com.drarino.browser.intent.extra_type", 0));
    }

    /**
     * Overwrites any earlier type; a null intent is ignored.
     */
    public static void setType(final Intent intent, final LaunchType launchType) {
        if (intent != null) {
            intent.putExtra("com.drarino.browser.intent.extra_type", launchType.getType());
        }
    }

    /**
     * The full check: data, action and type must all match.
     */
    public static boolean matches(final LaunchType type, final Intent intent) {
        return matchesStrict(type, intent, true, true);
    }

    /**
     * The data is checked first: with checkForData, a missing or empty URL fails at once. With
     * checkForAction, the type's own action must be non-empty and equal to the intent action. The
     * type extra must always match. For example, the MAIN intent with type 10 from
     * createSearchIntent passes matchesStrict(ENTER_SEARCH_MODE, intent, true, false) but fails
     * matches(), because it has no data.
     */
    public static boolean matchesStrict(
            final LaunchType type, final Intent intent, boolean checkForAction, boolean checkForData) {
        if (checkForData && TextUtils.isEmpty(getUrlFromIntent(intent))) {
            return false;
        }

        if (checkForAction) {
            final String action = type.action;
            if (TextUtils.isEmpty(action) || !action.equals(intent.getAction())) {
                return false;
            }
        }

        return hasType(intent, type);
    }

    public static Intent createSearchIntent(final Context context, boolean enterSearchMode) {
        final Intent activityIntent;

        // Both target activities get a MAIN intent with the search-mode type, so handleIntent
        // enters search mode for either one.
        if (enterSearchMode) {
            activityIntent = new Intent(Intent.ACTION_MAIN, null, context, SearchActivity.class);
        } else {
            activityIntent = new Intent(Intent.ACTION_MAIN, null, context, OperaMainActivity.class);
        }
        setType(activityIntent, LaunchType.ENTER_SEARCH_MODE);
        return activityIntent;
    }

    public static Intent createNewsFlowIntent(final Context context, boolean fromShortcut) {
        // The launcher category is added alongside the VIEW action and the news-flow type.
        final Intent activityIntent = new Intent(Intent.ACTION_VIEW, null, context, OperaStartActivity.class);
        activityIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        if (fromShortcut) {
            activityIntent.putExtra("from", "shortcut");
        }

        setType(activityIntent, LaunchType.ENTER_NEWSFLOW_MODE);
        return activityIntent;
    }

    public static Intent createBookmarkIntent(final Context context, String url) {
        // A MAIN intent carrying the URL as data, with the bookmark-shortcut type. handleIntent
        // has no branch for this type, so it reaches the MAIN action case and loads the URL, while
        // recordLaunchSource logs it as a desktop bookmark.
        final Intent activityIntent = new Intent(Intent.ACTION_MAIN, Uri.parse(url),
                context, OperaStartActivity.class);

        setType(activityIntent, LaunchType.BOOKMARK_HOMESCREEN_SHORTCUT);
        return activityIntent;
    }

    public static void closeSystemDialogs(final Context context, Intent intent) {
        // The close-system-dialogs broadcast is sent only below Jelly Bean and only for a non-null
        // intent.
        if (intent != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }
    }

    public static void recordLaunchSource(final Intent intent) {
        // Null intents, launches from recent tasks and the dismiss-intro action are not logged at
        // all; a null action also returns before anything is logged.
        if (intent == null || (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0
                || "com.opera.android.action.DISMISS_INTRO".equals(intent.getAction())) return;

        EventLogger.EventName newLaunchEvent = EventLogger.EventName.UNDEFINED;

        String action = intent.getAction();
        if (action == null) return;
        // Order matters here. The typed shortcut checks come before the plain action checks, and
        // the APK check comes before the VIEW check because an APK intent is also a VIEW. Each
        // typed check uses matches(), so it needs data, the type's action and the type. If nothing
        // matches, UNDEFINED is logged.
        if (matches(LaunchType.CNM_MESSAGE, intent)) {
            newLaunchEvent = EventLogger.EventName.LAUNCHED_BY_DRARINO_CNM;
        } else if (matches(LaunchType.BOOKMARK_HOMESCREEN_SHORTCUT, intent)) {
            newLaunchEvent = EventLogger.EventName.DESKTOP_BOOKMARK;
        } else if (matches(LaunchType.BARCODE_HOMESCREEN_SHORTCUT, intent)) {
            newLaunchEvent = EventLogger.EventName.DESKTOP_SCAN_CODE;
        } else if (matches(LaunchType.HOMESCREEN_SHORTCUT, intent)) {
            newLaunchEvent = EventLogger.EventName.DESKTOP_OLD_VERSION;
        } else if (isApkViewIntent(intent)) {
            newLaunchEvent = EventLogger.EventName.LAUNCHED_BY_3RD_HAS_APK_MIMETYPE;
        } else if (action.equals(Intent.ACTION_MAIN)) {
            newLaunchEvent = EventLogger.EventName.DRARINO;
        } else if (action.equals(Intent.ACTION_VIEW)
                || action.equals(Intent.ACTION_WEB_SEARCH)
                || action.equals("android.speech.action.VOICE_SEARCH_RESULTS")
                || action.equals("android.nfc.action.NDEF_DISCOVERED")) {
            newLaunchEvent = EventLogger.EventName.LAUNCHED_BY_3RD_NO_APK_MIMETYPE;
        }
        EventLogger.logEvent(EventLogger.Scope.UI, newLaunchEvent);

        // Separately from the first event, a non-empty launchBrowserIntent extra is logged as a
        // second event, with the extra as its value.
        String launchIntentAction = intent.getStringExtra("launchBrowserIntent");
        if (!TextUtils.isEmpty(launchIntentAction)) {
            EventLogger.logEventWithValue(EventLogger.Scope.UI,
                    EventLogger.EventName.LAUNCH_BROWSER_BY_OUR_OWN_INTENT, launchIntentAction);
        }
    }
}
