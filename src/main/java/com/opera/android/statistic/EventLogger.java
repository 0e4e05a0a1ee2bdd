/*
 * EventLogger sends statistic events to a list of backends on one background thread. init fills a
 * table from view resource ids to event names and, unless the "urlplayer" switch is set, creates
 * two backends and a HandlerThread whose Handler serves as the work queue. The log methods turn a
 * resource id, a Name constant or a raw string into an event name and post a Runnable to that
 * handler, where dispatchEvent calls log on each backend in list order. flushAll and
 * applyToBackends skip the queue and call the backends directly on the caller's thread. Until init
 * has created the handler, postEvent and logDuration drop every event without a sign.
 */
package com.opera.android.statistic;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.SparseArray;

import com.opera.android.utilities.CommandLine;
import com.opera.android.utilities.SystemUtil;
import com.drarino.browser.R;

import java.util.ArrayList;

/**
 * A logger for statistic.
 */
public class EventLogger {
    private static String TAG = "EventLogger";

    /**
     * Stays null until init creates the work thread, and postEvent and logDuration treat null as
     * "logging not ready" and return. It is assigned only in the same branch that fills backends,
     * so a second init never starts a second thread.
     */
    private static Handler workHandler;

    /**
     * Lookup table from Android view resource ids to event name strings, filled by
     * registerViewIds. An id with no entry gives null from nameOf, and dispatchEvent later drops
     * it as an empty name. Several ids share one name, e.g. both share buttons map to "FMShare".
     */
    private static SparseArray<String> nameById = new SparseArray<String>();

    /**
     * Backends in dispatch order. Only init adds to this list, and it does so once. The work
     * thread reads it in dispatchEvent, and callers of flushAll and applyToBackends read it on
     * their own threads.
     */
    private static ArrayList<Backend> backends = new ArrayList<Backend>();

    /**
     * Every member is static, so instances are never created.
     */
    private EventLogger() {}

    /**
     * init calls this every time, including when the "urlplayer" switch makes init return early.
     * SparseArray.put replaces the value for an existing key, so repeated calls leave the table
     * unchanged.
     */
    private static void registerViewIds() {
        // This id and bottom_navigation_bar_tab_button both map to "BNBTabManager", so backends
        // cannot tell the two buttons apart by event name.
        nameById.put(R.id.tab_button, Name.BOTTOM_NAVIGATION_BAR_TAB.getValue());
        nameById.put(R.id.bottom_navigation_bar_back_button,
                Name.BOTTOM_NAVIGATION_BAR_BACK.getValue());
        nameById.put(R.id.bottom_navigation_bar_forward_button,
                Name.BOTTOM_NAVIGATION_BAR_FORWARD.getValue());
        nameById.put(R.id.bottom_navigation_bar_stop_button,
                Name.BOTTOM_NAVIGATION_BAR_STOP.getValue());
        nameById.put(R.id.bottom_navigation_bar_home_button,
                Name.BOTTOM_NAVIGATION_BAR_HOME.getValue());
        nameById.put(R.id.bottom_navigation_bar_tab_button,
                Name.BOTTOM_NAVIGATION_BAR_TAB.getValue());
        // Unlike its neighbours, the preload button maps to the page-view name PRELOAD
        // ("pvPreloadBtnClick") and not to a "BNB" name.
        nameById.put(R.id.bottom_navigation_bar_preload_button, Name.PRELOAD.getValue());

        nameById.put(R.id.function_menu_home_button, Name.FUNCTION_MENU_HOME.getValue());
        nameById.put(R.id.function_menu_share_button_top, Name.FUNCTION_MENU_SHARE.getValue());
        nameById.put(R.id.function_menu_share_button_bottom, Name.FUNCTION_MENU_SHARE.getValue());
        nameById.put(R.id.function_menu_downloads_button,
                Name.FUNCTION_MENU_DOWNLOAD.getValue());
        nameById.put(R.id.function_menu_find_button_top, Name.FUNCTION_MENU_SEARCH.getValue());
        nameById.put(R.id.function_menu_exit_button, Name.FUNCTION_MENU_EXIT.getValue());
        nameById.put(R.id.function_menu_night_button, Name.FUNCTION_MENU_NIGHT.getValue());
        nameById.put(R.id.function_menu_data_traffic_button,
                Name.FUNCTION_MENU_DATA_TRAFFIC.getValue());
        nameById.put(R.id.function_menu_invite_button, Name.FUNCTION_MENU_RECOMMEND.getValue());
        nameById.put(R.id.function_menu_bookmark_button,
                Name.FUNCTION_MENU_BOOKMARK_HISTORY.getValue());
        nameById.put(R.id.function_menu_savedpage_button_bottom,
                Name.FUNCTION_MENU_SAVEDPAGE.getValue());
        nameById.put(R.id.function_menu_compression_button_top,
                Name.FUNCTION_MENU_OFFROAD.getValue());
        nameById.put(R.id.function_menu_private_button, Name.FUNCTION_MENU_PRIVATE.getValue());
        nameById.put(R.id.function_menu_image_button, Name.FUNCTION_MENU_NOIMG.getValue());

        nameById.put(R.id.function_menu_brightness_button,
                Name.FUNCTION_MENU_BRIGHTNESS_ADJUST.getValue());
        nameById.put(R.id.function_menu_reload_button, Name.FUNCTION_MENU_RELOAD.getValue());
        nameById.put(R.id.function_menu_settings_button_bottom,
                Name.FUNCTION_MENU_SETTING.getValue());

        nameById.put(R.id.settings_font_size_adjust, Name.SETTINGS_FONT.getValue());
        nameById.put(R.id.settings_navigation_bar_placement, Name.SETTINGS_NAVILOC.getValue());
        nameById.put(R.id.settings_screen_rotation, Name.SETTINGS_SCREEN.getValue());
        nameById.put(R.id.settings_preload, Name.SETTINGS_PRELOAD.getValue());
        nameById.put(R.id.settings_full_screen_hide_status_bar, Name.SETTINGS_HIDE.getValue());
        nameById.put(R.id.settings_clear_browsing_data, Name.SETTINGS_CLEAR.getValue());
        nameById.put(R.id.settings_image_quality, Name.SETTINGS_IMGQUA.getValue());
        nameById.put(R.id.settings_downloads_settings, Name.SETTINGS_DOWNLOAD_SET.getValue());
        nameById.put(R.id.settings_download_dir, Name.SETTINGS_DOWNLOAD_DIR.getValue());
        nameById.put(R.id.settings_download_wifi_only, Name.SETTINGS_DOWNLOAD_WIFI_ONLY.getValue());
        nameById.put(R.id.settings_user_agent, Name.SETTINGS_UA.getValue());
        nameById.put(R.id.settings_notification, Name.SETTINGS_NOTIFICATION.getValue());
        nameById.put(R.id.settings_wifi_auto_update, Name.SETTINGS_WIFI_DOWNLOAD.getValue());
        nameById.put(R.id.settings_ad_filter, Name.SETTINGS_ADFILTER.getValue());
        nameById.put(R.id.settings_share_settings, Name.SETTINGS_SHARESETTINGS.getValue());
        nameById.put(R.id.settings_drarino_sync, Name.SETTINGS_SYNC.getValue());
        nameById.put(R.id.settings_eula, Name.SETTINGS_EULA.getValue());
        nameById.put(R.id.settings_third_party, Name.SETTINGS_THIRDPARTY.getValue());
        nameById.put(R.id.settings_report_problem, Name.SETTINGS_FEEDBACK.getValue());
        nameById.put(R.id.settings_about_settings, Name.SETTINGS_ABOUT.getValue());

        nameById.put(R.id.tab_menu_private_mode_button, Name.TAB_MENU_PRIVATE.getValue());
        nameById.put(R.id.tab_menu_add_tab, Name.TAB_MENU_NEW_TAB.getValue());
        // The normal add-tab id, the private add-tab id and the toolbar add id all become
        // "TMNewTab", so private and normal tab creation log the same event.
        nameById.put(R.id.tab_menu_add_private_tab, Name.TAB_MENU_NEW_TAB.getValue());
        nameById.put(R.id.tab_menu_close_all_tabs, Name.TAB_MENU_CLOSE_ALL.getValue());
        nameById.put(R.id.tab_menu_toolbar_add, Name.TAB_MENU_NEW_TAB.getValue());

        nameById.put(R.id.exit_clear_browser_records_button,
                Name.EXIT_DIALOG_CLEAR_HISTORY.getValue());
        nameById.put(R.id.exit_never_notify_button, Name.EXIT_DIALOG_NEVER_NOTIFY.getValue());
    }

    /**
     * Initialize event logger.
     */
    public static void init(Context context) {
        // Runs before the switch check, so the id table is filled whether or not logging is
        // switched on.
        registerViewIds();
        // With the "urlplayer" switch, init returns before any backend or thread exists.
        // workHandler stays null, so every log call is dropped, and flushAll and applyToBackends
        // loop over an empty list.
        if (CommandLine.getInstance().hasSwitch("urlplayer")) {
            return;
        }
        // The empty-list check makes repeated init calls harmless: only the first call adds the
        // two backends and starts the thread, and later calls only refresh the id table.
        if (backends.isEmpty()) {
            backends.add(new UmengBackend());
            backends.add(new NativeBackend());
            // A HandlerThread has a single looper that runs posted Runnables one at a time in the
            // order they were posted, so backends receive events in the order callers logged them.
            HandlerThread thread = new HandlerThread("EventLogger work thread");
            thread.start();
            // HandlerThread.getLooper blocks until the started thread has prepared its looper, so
            // the Handler is bound to a working queue before init returns.
            workHandler = new Handler(thread.getLooper());
        }
    }

    /**
     * Returns null for any id that registerViewIds did not register. Null is not filtered here; it
     * travels through the queue and dispatchEvent discards it.
     */
    private static String nameOf(int resId) {
        return nameById.get(resId);
    }

    /**
     * A utility way to change output of a boolean value to string, just "on" or "off".
     */
    public static String onOffString(boolean state) {
        return state ? "on" : "off";
    }

    /**
     * Set if we allow sending statistics data.
     */
    public static void applyToBackends(Context context, boolean canSend) {
        // The flag is inverted on the way through: canSend true calls setOptOut(context, false).
        // This runs at once on the caller's thread, not on the work queue. Before init, or under
        // the "urlplayer" switch, the list is empty and nothing changes.
        for (Backend backend : backends) {
            backend.setOptOut(context, !canSend);
        }
    }

    /**
     * The id is resolved to a name on the caller's thread when this is called. An unregistered id
     * still posts a Runnable, and dispatchEvent drops it because the name is null.
     */
    public static void logId(Scope scope, int resId) {
        postEvent(scope, false, nameOf(resId), null);
    }

    public static void logIdWithValue(Scope scope, int resId, String value) {
        postEvent(scope, false, nameOf(resId), value);
    }

    /**
     * UNDEFINED is filtered here, before anything is posted. Every other constant goes through
     * logEvent with a null value.
     */
    public static void logName(Scope scope, Name eventName) {
        if(eventName != Name.UNDEFINED) {
            logEvent(scope, eventName.getValue());
        }
    }

    /**
     * Same UNDEFINED filter as logName, but the string value is passed on to the backends.
     */
    public static void logNameWithValue(Scope scope, Name eventName, String value) {
        if(eventName != Name.UNDEFINED) {
            logEventWithString(scope, eventName.getValue(), value);
        }
    }

    public static void logEvent(Scope scope, String eventName) {
        postEvent(scope, false, eventName, null);
    }

    /**
     * The value reaches each backend's log as the same Object reference. The Runnable captures
     * that reference and does not copy it, so a caller that changes a mutable value after this
     * call may change what the backends see.
     */
    public static void logEventWithValue(Scope scope, String eventName, Object eventValue) {
        postEvent(scope, false, eventName, eventValue);
    }

    public static void logEventWithString(Scope scope, String eventName, String eventValue) {
        postEvent(scope, false, eventName, eventValue);
    }

    /**
     * Only this entry point passes checkEnable as true, which makes dispatchEvent skip backends
     * whose isEnabled returns false. Every other log method reaches all backends.
     */
    public static void logEventFlagged(Scope scope, boolean checkEnable, String eventName) {
        postEvent(scope, checkEnable, eventName, null);
    }

    public static void postEvent(final Scope scope, final boolean checkEnable,
                                 final String eventName, final Object eventValue) {
        // DURATION events are refused here, so they can only come from logDuration. Through this
        // path the duration argument would always be 0.
        if (workHandler == null || scope == Scope.DURATION) {
            return;
        }
        // dispatchEvent runs later on the work thread, after this method has returned. Any
        // exception a backend throws is raised there and not to the caller.
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                dispatchEvent(scope, checkEnable, eventName, eventValue, 0);
            }
        });
    }

    /**
     * Always dispatches with Scope.DURATION and checkEnable false. The duration is passed to the
     * backends unchanged, in whatever unit the caller uses.
     */
    public static void logDuration(final String eventName, final Object eventValue,
                                   final long duration) {
        if (workHandler == null) {
            return;
        }
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                dispatchEvent(Scope.DURATION, false, eventName, eventValue, duration);
            }
        });
    }

    /**
     * Calls flush directly on the caller's thread. Events still waiting on workHandler have not
     * yet reached any backend's log, so this flush does not include them.
     */
    public static void flushAll(Context context) {
        for (Backend backend : backends) {
            backend.flush(context);
        }
    }

    /**
     * Dispatch calls to all registered backends.
     */
    static void dispatchEvent(Scope scope, boolean checkEnableState, String eventName,
                              Object eventValue, long duration) {
        // TextUtils.isEmpty is true for both null and "". This drops unregistered resource ids,
        // where nameOf gave null, as well as empty strings, so no backend receives a nameless
        // event.
        if (TextUtils.isEmpty(eventName)) {
            return;
        }
        for (Backend backend : backends) {
            // With checkEnableState false, every backend logs. With true, only backends whose
            // isEnabled returns true log. For example, a flagged event with one of the two
            // backends disabled reaches only the other one.
            if (!checkEnableState || backend.isEnabled()) {
                // The context comes from SystemUtil.getContext at dispatch time, not from the
                // context given to init. Every backend receives the same name, value and duration.
                backend.log(SystemUtil.getContext(), scope, eventName, eventValue, duration);
            }
        }
    }

    /**
     * Each constant carries the string that backends receive as the event name. Only logName and
     * logNameWithValue filter UNDEFINED. A raw "undefined" passed to logEvent still reaches the
     * backends.
     */
    public static enum Name {

        UNDEFINED("undefined"),

//**************  main ui  ************************************************
       //Bottom navigation bar
       BOTTOM_NAVIGATION_BAR_BACK("BNBBack"),
       BOTTOM_NAVIGATION_BAR_FORWARD("BNBForward"),
       BOTTOM_NAVIGATION_BAR_HOME("BNBHome"),
       BOTTOM_NAVIGATION_BAR_STOP("BNBStop"),
       BOTTOM_NAVIGATION_BAR_TAB("BNBTabManager"),

        //function menu
       FUNCTION_MENU_HOME("FMHome"),
       FUNCTION_MENU_SHARE("FMShare"),
       FUNCTION_MENU_DOWNLOAD("FMDownload"),
       FUNCTION_MENU_SETTING("FMSetting"),
       FUNCTION_MENU_SEARCH("FMSearch"),
       FUNCTION_MENU_EXIT("FMExit"),
       FUNCTION_MENU_NIGHT("FMNight"),
       FUNCTION_MENU_DATA_TRAFFIC("FMTraffic"),
       FUNCTION_MENU_RECOMMEND("FMRecommend"),//recommend the app to others
       FUNCTION_MENU_BOOKMARK_HISTORY("FMBookmarkHistory"),
       FUNCTION_MENU_HISTORY("FMHistory"),
       FUNCTION_MENU_SAVEDPAGE("FMSavedPage"),
       FUNCTION_MENU_OFFROAD("FMOffroad"),
       FUNCTION_MENU_PRIVATE("FMPrivate"),
       FUNCTION_MENU_NOIMG("FMNoImg"),
       FUNCTION_MENU_PLUGIN("FMPlugin"),
       FUNCTION_MENU_BRIGHTNESS_ADJUST("FMBrightness"),
       FUNCTION_MENU_RELOAD("FMReload"),
       FUNCTION_MENU_PAGE("FMPage"),

      //settings
       SETTINGS_FONT("SETFont"), // text size
       SETTINGS_NAVILOC("SETNaviLoc"),
       SETTINGS_NEWTAB("SETNewTab"),
       SETTINGS_SCREEN("SETScreen"),
       SETTINGS_PRELOAD("SETPreload"),
       SETTINGS_HIDE("SETHide"),
       SETTINGS_CLEAR("SETClear"),
       SETTINGS_IMGQUA("SETImgQuality"),
       SETTINGS_CONCISE_PAGE("SETConcisePage"),
       SETTINGS_WIFI("SETWifi"),
       SETTINGS_DOWNLOAD_SET("SETDlSet"),
       SETTINGS_DOWNLOAD_DIR("SETDlDir"),
       SETTINGS_DOWNLOAD_WIFI_ONLY("SETDlWifi"),
       SETTINGS_UA("SETUA"),
       SETTINGS_NOTIFICATION("SETNotify"),
       SETTINGS_WIFI_DOWNLOAD("SETWifiDownload"),
       SETTINGS_ADFILTER("SETADFilter"),
       SETTINGS_SHARESETTINGS("SETShare"),
       SETTINGS_SYNC("SETSync"),
       SETTINGS_EULA("SETEula"),
       SETTINGS_THIRDPARTY("SETThirdparty"),
       SETTINGS_FEEDBACK("SETFeedback"),
        //Category: about
       SETTINGS_ABOUT("SETAbout"),

      //tab manager
       TAB_MENU_PRIVATE("TMPrivate"),
       TAB_MENU_NEW_TAB("TMNewTab"),
       TAB_MENU_CLOSE_ALL("TMCloseAll"),
       TAB_MENU_OPEN("TMOpen"),
       TAB_MENU_CLOSE("TMClose"),
       TAB_MENU_CLOSE_TAB("TMCloseTab"),

      //exit dialog
       EXIT_DIALOG_CLEAR_HISTORY("EDClearHistory"),
       EXIT_DIALOG_NEVER_NOTIFY("EDNeverNotify"),

        //omnibar
       OMNI_BAR_STOP("OMStop"),
       OMNI_BAR_REFRESH("OMRefresh"),

        //context menu of tab
       CONTEXT_MENU_OPEN_IN_FRONT_TAB("pvCMOpenFront"),//Open link in front tab
       CONTEXT_MENU_OPEN_IN_BACKGROUND_TAB("pvCMOpenBackground"),

//**************  main ui  ************************************************





//**************  pv  ************************************************
       DRARINO("drarino"),

       SEARCH_RECORD("SearchRecord"),
       SUGGESTION_RECORD("SuggestionRecord"),
       SEARCH_TAB_INPUT_BOX("pvSClick"),

       MARKETING_DIALOG_RECORD("pvMarketingDlg"),
       COMPRESSION_TOGGLE("pvCompr"),
       DISCOVER("pvD"),
       DISCOVER_REFRESH("pvDR"),
       HISTORY("pvH"),
       HISTORY_PAGE("pvHisPage"),
       NIGHT_MODE_TURN_ON ("pvNightModeTurnOn"),
       PRELOAD ("pvPreloadBtnClick"),
       PLUS("pvPlus"),
       PRICE_COMPARE_BTN ("pvPriceCompareButton"),
       FAVORITE("pvF"),
       SEARCH("pvS"),
       STARTPAGE_PORTAL("pvP"),
       SCAN_ENTRY_INPUT_BAR("pvScanFromInputBar"),
       SCAN_ENTRY_SPDL("pvScanFromSpeedDial"),
       SCAN_ENTRY_WEBPAGE("pvScanFromWebPage"),
       SCAN_ENTRY_RESULT_PAGE("pvScanFromResultPage"),
       SCAN_RESULT_SUCCESS("pvScanOnSucceeded"),
       SCAN_ENTRY_SHORT_CUT("pvScanFromShortcut"),
       SCAN_ENTRY_OMNI_BAR("pvScanFromOmniBar"),
       SHORT_CUT_OF_SCAN("pvShortcutOfScan"),
       SDF_ERROR("pvSdfErr"),
       SEARCH_IN_OMNIBAR("pvOmniSearch"),
       SEARCH_IN_PAGE("pvPageSearch"),
       SHARE_ENTRY("pvShareEntry"),
       SHARE_INVOKE("pvShareInvoke"),
       SAVEDPAGE_BACK_OPEN("pvSavedPageBackOpen"),
       SAVEDPAGE_SINGLE_DELETE("pvSavedPageSingleDelete"),
       SAVEDPAGE_MULTI_DELETE("pvSavedPageMultiDelete"),
       SAVEDPAGE_ENTRY("pvSavedPageEntry"),
       SAVEDPAGE_EDIT_ENTRANCE("savedPageEditEntrance"),
       SAVEDPAGE_ADD_BUTTON("savedPageAddButton"),
       SAVEDPAGE_OPENED("savedPageOpened"),
       SAVEDPAGE_PLUS_MENU_ADD("savedPagePlusMenuAdd"),
       SAVEDPAGE_SAVE_FAILED("savedPageSaveFailed"),
       SAVEDPAGE_SAVE_FAILED_DETAIL("savedPageSaveFailedDetail"),
       STAR("pvStar"),
       SWITCH_BOOKMARK_HISTORY("pvSwitchBookmarkHistory"),
       BOOKMARK_ENTER_EDIT_MODE("bookmarkEnterEditMode"),
       BOOKMARK_EDIT_ENTRANCE("bookmarkEditEntrance"),
       BOOKMARK_ADD_ENTRANCE("bookmarkAddEntrance"),
       BOOKMARK_ADD_TO_SPDL("bookmarkAddToSpeedDial"),
       BOOKMARK_OPEN_URL("bookmarkOpenUrl"),
       BOOKMARK_OPEN_URL_BACKGROUND("bookmarkOpenUrlBackground"),
       BOOKMARK_OPEN_URL_BACKGROUND_IN_EDIT("bookmarkOpenUrlBackgroundInEdit"),
       BOOKMARK_MOVE_TO_FOLDER("bookmarkMoveToFolder"),
       BOOKMARK_DRAG("bookmarkDrag"),
       BOOKMARK_SEARCH_PV("pvBookmarkSearch"),
       IN_BOOKMARK_PAGE("inBookmarkPage"),
       IN_HISTORY_PAGE("inHistoryPage"),
       TRY_SYNC_IN_BOOKMARK("trySyncInBookmark"),
       TRY_SYNC_SUCCEED_IN_BOOKMARK("trySyncSucceedInBookmark"),
       SYNC_IN_BOOKMARK("syncingInBookmark"),
       HISTORY_REMOVE_SINGLE_ITEM("historyRemoveSingleItem"),
       HISTORY_REMOVE_MULTIPLE_ITEM("historyRemoveMultipleItem"),
       HISTORY_CLEAR("historyClear"),
       HISTORY_REMOVE_BY_TIME("historyRemoveByTime"),
       HISTORY_REMOVE_BY_SITE("historyRemoveBySite"),
       HISTORY_ADD_TO_SPDL("historyAddToSpeedDial"),
       HISTORY_OPEN_URL("historyOpenUrl"),
       HISTORY_OPEN_URL_BACKGROUND("historyOpenUrlBackground"),
       HISTORY_SEARCH_PV("pvHistorySearch"),
       FAV_ACTIVATED_RECORD("favActivated"),
       BOOKMARK_OPERATION("bookmark"),
       TAB_SWITCH("pvTabSwitch"),

       KVIDEO_RECORD("videoRec"),//kvideo recognize
       KVIDEO_PLUGIN_INVOKE("plugininvoke"),
       KVIDEO_MODE_SWITCH("modswitch"),
       KVIDEO_DOWNLOAD_COUNT("dldsuc"),
       KVIDEO_DOWNLOAD_SRC("dldsrc"),
       KVIDEO_MODE_LIGHT("light"),
       KVIDEO_MODE_NORMAL("normal"),
       KVIDEO_MODE_HEAVY("heavy"),

       DOWNLOAD_COMPLETED("dlComp"),
       DOWNLOAD_FAILED("dlFailEx"),
       DOWNLOAD_STARTED("dlStart"),
       DOWNLOAD_FILE_BROKEN("dlFileBroken"),
       DOWNLOAD_CONFIRM_DIALOG("dlConfirmDialog"),
       LOCAL_DOWNLOAD("dlNewLocal"),
       PCS_DOWNLOAD("dlNewPCS"),

       PLUGIN("plugin"),

       GESTURE_GO_BACK("pvGestureBack"),
       GESTURE_GO_FORWARD("pvGestureForward"),

       ZHAO("zhao"),

       ALIPAY_FAIL("alipayFail"),
       ALIPAY_INVOKE("alipayInvoke"),

       PAGE_INVITE_COUNT("pageInviteCount"),
       FONT_SIZE_ADJUST_DIALOG("pvFontSizeAdjustDialog"),

       SPHINX_INVOKE("spx"),
       SPHINX_FAIL("spxFail"),

       UI_INVITE_COUNT("uiInviteCount"),


       UPGRADE_CHECK_AUTO("upgdCkA"),
       UPGRADE_CHECK_MANUAL("upgdCkM"),
       UPGRADE_DOWNLOAD("upgdDl"),
       UPGRADE_DOWNLOAD_FAIL("upgdDlFail"),
       UPGRADE_REQ_APK_AUTO("upgdRqApkA"),
       UPGRADE_REQ_APK_MANUAL("upgdRqApkM"),


       WALLPAPER_FAILURE("wpFailure"),
       WALLPAPER_PICKED("wpPicked"),

       STARTPAGE_USER_CENTER("spUserCenter"),
       STARTPAGE_OPCS_STAT("spCompStat"),
       STARTPAGE_ACTION_BAR("spActionBar"),


       LEFTSCREEN_USAGE_COUNT("lsuCount"),
       LEFTSCREEN_EXPANDED_COUNT("lseCount"),

       LAUNCHED_BY_3RD_NO_APK_MIMETYPE("lnchBy3rdNoApkType"),
       LAUNCHED_BY_3RD_HAS_APK_MIMETYPE("lnchBy3rdHasApkType"),
       LAUNCHED_BY_OUPNEG_CNM("lnchByOpCnm"),

       START_DRARINO("startDrarino"),
       FIRST_OPEN_URL_TIME("firstOpenUrlTime"),

       DOWNLOAD_CONTINUE_DIALOG("DLDialog1"),
       DOWNLOAD_BACKGROUND_DIALOG("DLDialog2"),

       APN("apn"),
       UID("uid"),
       FONT_SIZE_VALUE("fontSizeValue"),
       WEBVIEW_FONT_SIZE_VALUE("wvFontSize"),
       NAVI_BAR_POSITON("naviBarPos"),

       FAV_CONTAINER_COUNT("favContainerCount"),
       FAV_ITEM_COUNT("favItemCount"),
       REMAIN_PUSHED_FAV("remainPushedFav"),
       REMAIN_PUSHED_FAV_CONTAINER("remainPushedFolder"),

//**************  pv  ************************************************


//**************  duration  ************************************************
       DURATION_BROWSE_MODE("cd"),
       /**
        * A constant does not fix its scope. These names are sent with Scope.DURATION only when a
        * caller passes their strings to logDuration.
        */
       DURATION_NIGHT_DAY("nightDayTime"),//duration in day mode or night mode
//**************  duration  ************************************************

//**************  usercenter  ************************************************
       USERCENTER_LOGIN_DRARINO("uc.login"),
       USERCENTER_LOGIN_OTHER("uc.login.other"),
       USERCENTER_REG("uc.reg"),
       USERCENTER_FOTO("uc.foto"),
       USERCENTER_FOTO_CHGED("foto.chged"),
       USERCENTER_INVITE("uc.invite"),
       USERCENTER_SIGNIN("uc.signin"),
       USERCENTER_EXCHG_HISTORY("exchg.hostory"),
       USERCENTER_GET_SCORE("getscore"),
       HOME_OF_MALL("homeofmall"),
       GOODS_DETAIL("goodsdetail"),
       GOODS_REDEEM("goodsredeem"),
       GOODS_CAPTCHA("captch"),
       PHONE_BIND("phonebind"),
       LOGIN_ON_SESSION_EXPIRE("uc.login.onexpire"),
       USERCENTER_EXIT("uc.exit"),
       USERCENTER_EXCHG("uc.exchg"),
//**************  usercenter  ************************************************

       VERSION("v");

        /**
         * The name string the backends receive. It is set once per constant in the constructor and
         * returned by getValue.
         */
        private final String value;

        private Name(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Defines several scopes of events.
     */
    public static enum Scope {
        SYSTEM,
        UI,
        /**
         * postEvent drops events with this scope, so only logDuration dispatches it, and it always
         * supplies the duration that goes with it.
         */
        DURATION,
        TURBO,
    }

    /**
     * Implementations get log calls from the work thread, while flush and setOptOut come from
     * whichever thread calls flushAll or applyToBackends. The context passed to log comes from
     * SystemUtil.getContext().
     */
    public static interface Backend {
        /**
         * Guarantee events will be sent out shortly after#flush is called.
         */
        void flush(Context context);

        /**
         * Record an event.
         */
        void log(Context context, Scope scope, String eventName, Object eventValue, long duration);

        /**
         * Set whether this backend may send statistics.
         */
        void setOptOut(Context context, boolean state);

        /**
         * Test if this backend is enabled.
         */
        boolean isEnabled();
    }
}
