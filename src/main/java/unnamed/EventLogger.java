/*
 * Static event-logging facade: callers report named events, optionally with a value, and each one
 * is posted to one background handler thread that hands it to every registered EventBackend.
 * Events can be named by a raw string, by an EventName constant, or by a view id that an EventName
 * constant registered in idToName. initialize() must run first; until then workHandler is null and
 * every logging call returns without recording anything. Duration events take their own path
 * through logDuration, and onExit flushes each backend before replaying the records kept by
 * EventStore.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.SparseArray;

import com.opera.android.utilities.SystemUtil;
import com.tencent.mtt.R;

import java.util.ArrayList;

public class EventLogger {
    /**
     * Filled by the EventName constructors. getEventName() initialises the EventName class
     * before looking up an id.
     */
    private static SparseArray<String> idToName = new SparseArray<String>();
    /**
     * Backends that receive each dispatched event, in insertion order; being non-empty also marks
     * that initialize() has already run.
     */
    private static ArrayList<EventBackend> loggers = new ArrayList<EventBackend>();
    /**
     * Handler on the thread started by initialize(); every backend write happens there, so
     * backends see events one at a time in posting order.
     */
    private static Handler workHandler;

    /**
     * Idempotent: the list is empty only before the first call, so a second call neither adds
     * another StatsReporter nor starts another thread.
     */
    public static void initialize() {
        if (loggers.isEmpty()) {
            loggers.add(new StatsReporter());

            HandlerThread workThread = new HandlerThread(
                    "EventLogger work thread");
            workThread.start();
            workHandler = new Handler(workThread.getLooper());
        }
    }

    /**
     * Backends are flushed on the calling thread, unlike logging, which is posted; records that
     * EventStore.flushPending then replays go through logRecord and logDuration, so they reach the
     * backends later on the work thread.
     */
    public static void onExit(Context context) {
        for (EventBackend eventBackend : loggers) {
            eventBackend.flush(context);
        }

        EventStore.flushPending();
    }

    /**
     * The flag is passed straight to each backend; this class keeps no enabled state of its own,
     * so what a disabled backend does with later writes is up to that backend.
     */
    public static void setLoggingEnabled(Context context, boolean enabled) {
        for (EventBackend eventBackend : loggers) {
            eventBackend.setEnabled(context, enabled);
        }
    }

    public static void logId(Scope scope, int id) {
        logIdWithExtra(scope, id, null);
    }

    /**
     * An id that no EventName constructor registered resolves to null and nothing is logged.
     */
    public static void logIdWithExtra(Scope scope, int id, String extra) {
        String name = getEventName(id);
        if (name != null) {
            logRecord(scope, false, name, extra);
        }
    }

    public static void log(Scope scope, String name) {
        logRecord(scope, false, name, null);
    }

    public static void logText(Scope scope, String name, String extra) {
        logRecord(scope, false, name, extra);
    }

    /**
     * UNDEFINED acts as a no-event sentinel and is never logged.
     */
    public static void logEvent(Scope scope, EventName eventName) {
        if (eventName != EventName.UNDEFINED) {
            log(scope, eventName.getString());
        }
    }

    /**
     * Same UNDEFINED filter as logEvent, with value sent as the record's extra text.
     */
    public static void logEventWithValue(Scope scope, EventName eventName, String value) {
        if (eventName != EventName.UNDEFINED) {
            logText(scope, eventName.getString(), value);
        }
    }

    /**
     * The only way to log a DURATION event, since logRecord rejects that scope; the duration
     * travels as its own argument, while logRecord always passes 0.
     */
    public static void logDuration(final String name, final Object value, final long duration) {
        if (workHandler == null) {
            return;
        }

        workHandler.post(new Runnable() {
            @Override
            public void run() {
                dispatch(Scope.DURATION, false, name, value, duration);
            }
        });
    }

    /**
     * When logDrarinoOnly is true, dispatch skips every backend whose isBackendOnly() returns
     * false.
     */
    public static void logScoped(Scope scope, boolean logDrarinoOnly, String name) {
        logRecord(scope, logDrarinoOnly, name, null);
    }

    /**
     * value is an arbitrary object handed unchanged to each backend's write.
     */
    public static void logValue(Scope scope, String name, Object value) {
        logRecord(scope, false, name, value);
    }

    /**
     * name must not be null because its text is read here on the calling thread; unlike logEvent,
     * UNDEFINED is not filtered out.
     */
    public static void logEventObject(Scope scope, boolean logDrarinoOnly,
            EventName name, Object value) {
        logRecord(scope, logDrarinoOnly, name.getString(), value);
    }

    /**
     * Common path for all non-duration logging. Arguments are captured for the posted Runnable, so
     * backends read value later on the work thread and see any change made to a mutable value in
     * the meantime.
     */
    public static void logRecord(final Scope scope, final boolean logDrarinoOnly,
            final String event, final Object value) {
        if (workHandler == null) {
            return;
        }

        // DURATION records are dropped here because this path carries no duration; use logDuration
        // for them.
        if (scope == Scope.DURATION) {
            return;
        }

        workHandler.post(new Runnable() {
            @Override
            public void run() {
                dispatch(scope, logDrarinoOnly, event, value, 0);
            }
        });
    }

    /**
     * Runs on the work thread. Example: with one backend whose isBackendOnly() is false, a call
     * with logDrarinoOnly true writes to nothing, while with false it writes once with the given
     * duration.
     */
    private static void dispatch(Scope scope, boolean logDrarinoOnly,
            String event, Object value, long duration) {
        // Null or empty names never reach a backend.
        if (TextUtils.isEmpty(event)) {
            return;
        }

        for (EventBackend eventBackend : loggers) {
            if (logDrarinoOnly && !eventBackend.isBackendOnly()) {
                continue;
            }

            // The context is fetched from SystemUtil at write time rather than supplied by the
            // caller.
            eventBackend.write(SystemUtil.getContext(), scope, event, value, duration);
        }
    }

    /**
     * Returns null for an id that no EventName constructor registered.
     */
    private static String getEventName(int id) {
        // Forces EventName initialisation so its constructors have registered their ids.
        EventName.values();
        return idToName.get(id);
    }

    /**
     * Each constant carries the text sent to backends; constructors that also take ids register
     * them in idToName so logId can map a view id to the same text.
     */
    public enum EventName {
        UNDEFINED("undefined"),

        BOTTOM_NAVIGATION_BAR_BACK(
                "BNBBack", R.id.bottom_navigation_bar_back_button),
        BOTTOM_NAVIGATION_BAR_FORWARD(
                "BNBForward", R.id.bottom_navigation_bar_forward_button),
        BOTTOM_NAVIGATION_BAR_STOP(
                "BNBStop", R.id.bottom_navigation_bar_stop_button),
        FUNCTION_MENU_FAVORITES(
                "FMFavorites", R.id.function_menu_add_favorite_button),
        FUNCTION_MENU_SHARE(
                "FMShare", R.id.function_menu_share_button),
        FUNCTION_MENU_SETTING(
                "FMSetting", R.id.function_menu_settings_button),
        FUNCTION_MENU_EXIT(
                "FMExit", R.id.function_menu_exit_button),
        FUNCTION_MENU_NIGHT(
                "FMNight", R.id.function_menu_night_button),
        FUNCTION_MENU_DATA_TRAFFIC("FMTraffic"),
        FUNCTION_MENU_HISTORY("FMHistory"),
        FUNCTION_MENU_PRIVATE(
                "FMPrivate", R.id.function_menu_private_button),
        FUNCTION_MENU_NOIMG(
                "FMNoImg", R.id.function_menu_no_picture_button),
        FUNCTION_MENU_RELOAD(
                "FMReload", R.id.function_menu_reload_button),
        FUNCTION_MENU_FEEDBACK(
                "FMUserFeedback", R.id.function_menu_feedback_button),
        FUNCTION_MENU_TURBO(
                "FMTurbo", R.id.function_menu_compression_button),
        FUNCTION_MENU_BOOKMARK_HISTORY("FMBookmarkHistory"),
        FUNCTION_MENU_SAVED_PAGE("FMSavedPage"),
        FUNCTION_MENU_CONTROL_CENTER(
                "FMControlCenter", R.id.function_menu_font_button),
        LAUNCH_BROWSER_BY_OUR_OWN_INTENT("Entrance"),
        SETTINGS_NAVILOC(
                "SETNaviLoc", R.id.settings_navigation_bar_placement),
        SETTINGS_NEWTAB("SETNewTab"),
        SETTINGS_HIDE("SETHide"),
        SETTINGS_WIFI("SETWifi"),
        SETTINGS_TURBO(
                "SETTS", R.id.settings_compression),
        SETTINGS_TURBO_SWITCH(
                "SETTurbo", R.id.compression_switch),

        SETTINGS_TABLE_OPEN_MODE("SETGesture"),
        SETTINGS_DOWNLOAD_PSC_SWITCH("SETBaiduCloud"),

        SETTINGS_DEFAULT_BROWSER("SETDefaultBrowser"),

        TAB_MENU_OPEN("TMOpen"),
        TAB_MENU_CLOSE("TMClose"),
        TAB_MENU_CLOSE_TAB("TMCloseTab"),
        TAB_MENU_MAX_NUM("TMMaxNum"),
        TAB_MENU_HISTORY("TMHistory"),
        TAB_MENU_NEW_TAB(
                "TMNewTab", R.id.tab_menu_toolbar_add),

        EXIT_DIALOG_CLEAR_HISTORY(
                "EDClearHistory", R.id.exit_clear_browser_records_button),
        EXIT_DIALOG_NEVER_NOTIFY("EDNeverNotify"),

        OMNI_BAR_STOP("OMStop"),
        OMNI_BAR_REFRESH("OMRefresh"),

        DRARINO("drarino"),
        SUGGESTION_RECORD("SuggestionRecord"),

        DISCOVER("pvD"),
        DISCOVER_REFRESH("pvDR"),

        HISTORY("pvH"),
        PRELOAD("pvPreloadBtnClick", R.id.bottom_navigation_bar_preload_button),
        PLUS("pvPlus"),
        FAVORITE("pvF"),
        SEARCH("pvS"),
        STARTPAGE_PORTAL("pvP"),

        SCAN_ENTRY_INPUT_BAR("pvScanFromInputBar"),
        SCAN_ENTRY_SPDL("pvScanFromSpeedDial"),
        SCAN_RESULT_SUCCESS("pvScanOnSucceeded"),

        SCAN_ENTRY_SHORT_CUT("pvScanFromShortcut"),

        SCAN_ENTRY_OMNI_BAR("pvScanFromOmniBar"),

        SCAN_TYPE("ScanType"),

        SHORT_CUT_OF_SCAN("pvShortcutOfScan"),
        SDF_ERROR("pvSdfErr"),
        SDF_ADD("pvSdfAdd"),
        SDF_MORE_BUTTON("pvPlusMore"),
        FAV_FROM_SDF("favformSdf"),
        FAV_FROM_FM_BOOKMARK("pvDialogueInPage"),
        SEARCH_IN_OMNIBAR("pvOmniSearch"),
        SHARE_INVOKE("pvShareInvoke"),
        SHARE_EXPORT("pvShareExport"),
        FAV_ACTIVATED_RECORD("favActivated"),
        TAB_SWITCH("pvTabSwitch"),

        DOWNLOAD_COMPLETED("dlComp"),

        DOWNLOAD_STARTED("dlStart"),

        DOWNLOAD_FILE_BROKEN("dlFileBroken"),

        DOWNLOAD_CONFIRM_DIALOG("dlConfirmDialog"),

        DOWNLOAD_FAILED("dlFail"),

        DOWNLOAD_CANCELED("dlCancel"),

        DOWNLOAD_NEW_LOCAL("dlNewLocal"),

        DOWNLOAD_OPEN("dlOpen"),

        GESTURE_GO_BACK("pvGestureBack"),

        GESTURE_GO_FORWARD("pvGestureForward"),

        PAGE_INVITE_COUNT("pageInviteCount"),

        UPGRADE_CHECK_AUTO("upgdCkA"),
        UPGRADE_CHECK_MANUAL("upgdCkM"),
        UPGRADE_DOWNLOAD("upgdDl"),
        UPGRADE_DOWNLOAD_FAIL("upgdDlFail"),
        UPGRADE_REQ_APK_AUTO("upgdRqApkA"),
        UPGRADE_REQ_APK_MANUAL("upgdRqApkM"),

        STARTPAGE_ACTION_BAR("spActionBar"),

        STARTPAGE_OPCS_FAV_STAT("spFavStat"),

        TRY_SYNC_SUCCEED_IN_BOOKMARK("trySyncSucceedInBookmark"),

        SYNC_IN_BOOKMARK("syncingInBookmark"),

        USERCENTER_LOGIN_DRARINO("uc.login"),
        USERCENTER_LOGIN_OTHER("uc.login.other"),
        USERCENTER_FOTO("uc.foto"),
        USERCENTER_FOTO_CHGED("foto.chged"),
        USERCENTER_INVITE("uc.invite"),
        USERCENTER_SIGNIN("uc.signin"),
        USERCENTER_EXCHG_HISTORY("exchg.history"),
        USERCENTER_GET_SCORE("getscore"),

        HOME_OF_MALL("homeofmall"),
        GOODS_DETAIL("goodsdetail"),
        GOODS_REDEEM("goodsredeem"),
        GOODS_CAPTCHA("captcha"),
        PHONE_BIND("phonebind"),

        USERCENTER_REG("uc.reg"),
        USERCENTER_EXIT("uc.exit"),
        USERCENTER_EXCHG("uc.exchg"),

        FAV_TITLE_EDITED("favTitleEdited"),
        FAV_TITLE_EDIT_DIALOG("favTitleEditDialog"),

        MARKETING_DIALOG_RECORD("pvMarketingDlg"),

        LAUNCHED_BY_3RD_NO_APK_MIMETYPE("lnchBy3rdNoApkType"),

        LAUNCHED_BY_3RD_HAS_APK_MIMETYPE("lnchBy3rdHasApkType"),

        LAUNCHED_BY_DRARINO_CNM("lnchByOpCnm"),

        FIRST_OPEN_URL_TIME("firstOpenUrlTime"),

        DOWNLOAD_CONTINUE_DIALOG("DLDialog1"),

        DOWNLOAD_BACKGROUND_DIALOG("DLDialog2"),

        APN("apn"),
        DESKTOP_BOOKMARK("DesktopBookmark"),
        DESKTOP_SCAN_CODE("DesktopScanCode"),
        DESKTOP_OLD_VERSION("DesktopOldVersion"),
        UID("uid"),

        FAV_CONTAINER_COUNT("favContainerCount"),
        FAV_ITEM_COUNT("favItemCount"),
        REMAIN_PUSHED_FAV("remainPushedFav"),
        REMAIN_PUSHED_FAV_CONTAINER("remainPushedFolder"),

        DURATION_BROWSE_MODE("cd"),

        DURATION_NIGHT_DAY("nightDayTime"),

        DURATION_PLUGIN("PlTime"),

        VISITS("visits"),
        PLUGIN_PV("PlPv"),
        PLUGIN_DOWNLOAD_REQUEST("PlDwRequest"),
        PLUGIN_DOWNLOAD_CANCELED("PlDownloadCanceled"),
        PLUGIN_DOWNLOAD_FAILED("PlDownloadFailed"),

        VERSION("v");

        private final String text;

        /**
         * Constants built with text alone can be logged through logEvent but never through logId.
         */
        EventName(String text) {
            this.text = text;
        }

        // Registers the view id so logId() can resolve it to this event name.
        EventName(String text, int id) {
            this.text = text;
            idToName.put(id, text);
        }

        /**
         * Lets two views share one event; both ids map to the same text.
         */
        EventName(String text, int id1, int id2) {
            this.text = text;
            idToName.put(id1, text);
            idToName.put(id2, text);
        }

        public String getString() {
            return text;
        }
    }

    /**
     * Category passed to backends with each event; DURATION is accepted only through logDuration.
     */
    public enum Scope {
        SYSTEM,
        UI,
        DURATION,
        TURBO
    }

    /**
     * Formats a flag as "on" or "off" for use as an event value.
     */
    public static String toOnOff(boolean value) {
        return value ? "on" : "off";
    }

    /**
     * Destination for events: write is called on the work thread, with duration 0 for every
     * non-duration event, while flush and setEnabled run on whichever thread calls onExit or
     * setLoggingEnabled.
     */
    interface EventBackend {
        void write(Context context, Scope scope, String event, Object value, long duration);
        void flush(Context context);
        void setEnabled(Context context, boolean enabled);

        /**
         * When true the backend also receives events logged with logDrarinoOnly set; when false it
         * receives only events with that flag unset.
         */
        boolean isBackendOnly();
    }
}
