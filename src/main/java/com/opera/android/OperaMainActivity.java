/*
 * Runs the browser's main screen. onCreate sends the launch to OperaStartActivity until the
 * "eula_accepted" setting is true; otherwise it sets up the window, subscribes EventSubscriber and
 * ActivityLaunchHandler, and collects pre-initialization job tokens (splash drawing,
 * pushed-content deployment, library unpacking) whose last release calls initialize. initialize
 * builds the UI around the BrowserFragment, which also serves as the TabManager, restores or
 * offers the last session and opens queued intents, then marks ActivityLifecycleHandler
 * initialized so a deferred resume is replayed. Intents and fragment operations that arrive early
 * or while paused are queued. Most later behaviour is driven by EventDispatcher events handled in
 * EventSubscriber.
 */
package com.opera.android;

import com.opera.android.search.Location;
import com.opera.android.search.SearchHotWordsManager;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.app.DownloadManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebIconDatabase;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import com.baidu.mobstat.StatService;
import com.opera.android.actionbar.ActionBar;
import com.opera.android.browser.BrowserGotoOperation;
import com.opera.android.browser.BrowserFragment;
import com.opera.android.browser.ChromiumBrowserProxy;
import com.opera.android.browser.ExternalProtocolsHandler;
import com.opera.android.crashhandler.AndroidNativeUtils;
import com.opera.android.crashhandler.CrashExtrasProvider;
import com.opera.android.custom_views.CheckBox;
import com.opera.android.custom_views.DraggableImageView;
import com.opera.android.custom_views.LoadingProgressBar;
import com.opera.android.daemon.DrarinoDaemonService;
import com.opera.android.downloads.NewDownloadTip;
import com.opera.android.downloads.PCSOauthLoginDialog;
import com.opera.android.downloads.ShowPCSOauthLoginEvent;
import com.opera.android.feedback.ShowFeedbackEvent;
import com.opera.android.plugin.PluginManager;
import com.opera.android.onekeyshare.OneKeyShareEvent;
import com.opera.android.onekeyshare.ShareProtocolHandler;
import com.opera.android.sphinx.SphinxProtocolHandler;
import com.opera.android.sphinx.SphinxProxy;
import com.opera.android.imagepicker.ImagePicker;
import com.opera.android.ime.IMEToolBarVisibilityChangedEvent;
import com.opera.android.ime.LongTextEditView;
import com.opera.android.library_manager.LibraryManager;
import com.opera.android.marketing.DataUsageManager;
import com.opera.android.marketing.ExternalMarketing;
import com.opera.android.nightmode.NightModeCutScenes;
import com.opera.android.onlineconfig.OnlineConfiguration;
import com.opera.android.pay.alipay.AlipayProtocolHandler;
import com.opera.android.pay.protocolhandler.ExternalProtocolManager;
import com.opera.android.pushedcontent.DrarinoPushedContentManager;
import com.opera.android.savedpages.SavedPageAddEvent;
import com.opera.android.savedpages.SavedPageFolderConfigDialog;
import com.opera.android.savedpages.SavedPageManager;
import com.opera.android.settings.SettingChangedEvent;
import com.opera.android.settings.SettingsManager;
import com.opera.android.splash.SplashUI;
import com.opera.android.startpage.StartPageContainerView;
import com.opera.android.statistics.DrarinoStatsReporter;
import com.opera.android.utilities.AnimatableMenu;
import com.opera.android.utilities.Check;
import com.opera.android.utilities.ClipboardUtils;
import com.opera.android.utilities.ConnectivityMonitor;
import com.opera.android.utilities.DaysLimitedTasks;
import com.opera.android.utilities.DefaultBrowserUtil;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.DisplayUtil;
import com.opera.android.utilities.DrarinoCustomizerUtils;
import com.opera.android.utilities.DrarinoUrlUtils;
import com.opera.android.utilities.DrarinoUtils;
import com.opera.android.utilities.FileUtils;
import com.opera.android.utilities.GenericGraphicsCache;
import com.opera.android.utilities.IMEController;
import com.opera.android.utilities.IPAddressPing;
import com.opera.android.utilities.MathUtils;
import com.opera.android.utilities.PermissionUtils;
import com.opera.android.utilities.PooledBitmap;
import com.opera.android.utilities.ReceiverManager;
import com.opera.android.utilities.ReflectUtils;
import com.opera.android.utilities.StrictModeHelper;
import com.opera.android.utilities.SystemUtil;
import com.opera.android.utilities.TimeSpan;
import com.opera.android.utilities.UrlUtils;
import com.opera.android.utilities.UserFeedbackUtils;
import com.opera.android.utilities.ViewUtils;
import com.opera.android.utilities.WebViewUtils;
import com.opera.base.ThreadUtils;
import com.umeng.message.PushAgent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONException;
import org.json.JSONObject;
import unnamed.ActionBarHorizontalEvent;
import unnamed.ActionEvent;
import unnamed.ActivityLifecycleListener;
import unnamed.ActivityResumedEvent;
import unnamed.AdFilterSettingsFragment;
import unnamed.CompressionSettingsFragment;
import unnamed.AddContainerRequest;
import unnamed.AddFavAdapter;
import unnamed.AddSearchEngineEvent;
import unnamed.AddToHomeScreenEvent;
import unnamed.AddToSpeedDialEvent;
import unnamed.AddressBarView;
import unnamed.AlbumDetailFragment;
import unnamed.AnchoredPopup;
import unnamed.AnimationUpdateEvent.UpdateType;
import unnamed.AnimationUpdateEvent;
import unnamed.AppInstallEvent;
import unnamed.AppStoreSuggestion;
import unnamed.BarcodeEntry;
import unnamed.BarcodeLauncher;
import unnamed.BaseAdapter2;
import unnamed.BaseGridItem;
import unnamed.BookmarkAddDialog;
import unnamed.BookmarkHistoryFragment;
import unnamed.BookmarkManager2;
import unnamed.BooleanFlag;
import unnamed.BottomTipManager;
import unnamed.BrightnessController;
import unnamed.BrowseDurationTracker;
import unnamed.BrowserController;
import unnamed.ButtonPressHost;
import unnamed.BrowserView;
import unnamed.ChannelSettingsFragment;
import unnamed.ChoiceDialogFragment;
import unnamed.ClearBrowsingDataEvent;
import unnamed.ClientInfoUploader;
import com.opera.android.compressionstats.CompressionStatsManager;
import com.opera.android.adfilter.AdFilterManager;
import com.opera.android.video.DrarinoVideoProxy;
import com.opera.android.video.VideoUIManager;
import unnamed.ContentPages;
import unnamed.ConvertToast;
import unnamed.DayChangedEvent;
import unnamed.DeepLinkHandler;
import unnamed.DefaultBrowserFragment;
import unnamed.DefaultShareTarget;
import unnamed.DelayedDrawLayout;
import unnamed.DevicePinger;
import unnamed.DiscardAndExitEvent;
import unnamed.DiskStorage;
import com.opera.android.domains.DomainManager;
import unnamed.DownloadDialogEvent;
import unnamed.DownloadItem3;
import unnamed.DownloadOpenFailedEvent;
import unnamed.DownloadRemovedEvent;
import unnamed.DownloadServiceBridge;
import unnamed.DownloadSettingsFragment;
import unnamed.DownloadStateEvent;
import unnamed.DownloadTaskManager;
import unnamed.DownloadUtils;
import unnamed.DownloadsFragment;
import unnamed.FeedbackFragment;
import unnamed.EditLockEvent;
import unnamed.ErrorPageHandler;
import com.opera.android.errorpage.ErrorPageLinkManager;
import unnamed.EventAwareBase;
import unnamed.EventLogger;
import unnamed.ExitEvent;
import unnamed.ExitRequestEvent;
import unnamed.ExtensionRegistry;
import unnamed.ExternalUrlHandler;
import unnamed.FavoriteEntryTracker;
import unnamed.FavoriteFolderClosedEvent;
import unnamed.FavoriteFolderFragment;
import unnamed.FavoriteFolderOpenedEvent;
import unnamed.FavoriteManager;
import unnamed.FavoriteShareEvent;
import unnamed.FavoriteStore;
import unnamed.FavoritesEvent;
import unnamed.FavoritesManager;
import unnamed.FlagEvent;
import unnamed.FindInPageOperation;
import unnamed.FindInPageResult;
import unnamed.FlagHolder3;
import unnamed.FlagPair2;
import unnamed.FocusEvent;
import unnamed.FolderEvent;
import unnamed.FolderPickerEvent;
import unnamed.FragmentAnimationEvent;
import unnamed.FragmentDialogOperation;
import unnamed.FragmentHolder;
import unnamed.FragmentSuggestionView;
import unnamed.FullscreenEvent;
import unnamed.FullscreenRequestEvent;
import unnamed.GotoFunctionEvent;
import unnamed.HeaderScrollEvent;
import unnamed.HeadlineNewsEvent;
import unnamed.HistoryManager;
import unnamed.HistoryNavigation;
import unnamed.IndexHolder;
import unnamed.IntentHandler;
import unnamed.ItemHolder2;
import unnamed.ItemHolder;
import unnamed.ItemRemovedEvent;
import unnamed.ItemSelectedEvent;
import unnamed.KeyTimestamp;
import unnamed.LayoutChangedEvent;
import unnamed.LifecycleEvent;
import unnamed.LinkSyncManager;
import unnamed.ListPopupParams;
import unnamed.LzmaLoader;
import unnamed.MenuOpenEvent;
import unnamed.MenuPopup;
import unnamed.MessagesSettingsFragment;
import unnamed.MiniMigrationHelper;
import unnamed.NativeShareHandler;
import unnamed.NavStackViews;
import unnamed.BrowserController.OpenSource;
import unnamed.NavigationRequest;
import unnamed.NetworkInfoInjector;
import unnamed.NetworkState;
import unnamed.NewTabEvent;
import unnamed.NewsFlowPager;
import unnamed.NightModeHelper;
import unnamed.NightModeState;
import unnamed.NotificationStyleHelper;
import unnamed.OmniEditDoneEvent;
import com.opera.android.custom_views.OperaDialog;
import unnamed.OrientationLockEvent;
import unnamed.PageEvent;
import unnamed.PlacementChangedEvent;
import unnamed.UrlDispatcher2;
import unnamed.PluginTab;
import unnamed.ProxyBrowserView;
import unnamed.PlusShareEvent;
import unnamed.Popup;
import unnamed.PopupDismissEvent;
import unnamed.PopupFragment;
import unnamed.PopupParams;
import unnamed.PortraitRequestEvent;
import unnamed.PrivacyOpenEvent;
import unnamed.PushedContentCheckEvent;
import unnamed.PushedContentEvent;
import unnamed.RecentTitleList;
import unnamed.RecordFacade;
import unnamed.RelaunchEvent;
import unnamed.ReloadEvent;
import unnamed.ResultAdapter;
import unnamed.RunnableEvent;
import unnamed.SavedPageFolderConfigEvent;
import unnamed.SavedPageUtils;
import unnamed.ScriptLoader;
import unnamed.ScrollRequestEvent;
import unnamed.ScrollStateEvent;
import unnamed.SearchEngineManager;
import unnamed.SearchEngineProvider;
import unnamed.OpenUrlRequest;
import unnamed.SearchHistory;
import unnamed.SearchMenuEvent;
import unnamed.SearchModeChangedEvent;
import unnamed.SearchPageEvent;
import unnamed.SearchServiceLauncher;
import unnamed.SearchSuggestionManager;
import unnamed.SearchUrlEvent;
import unnamed.SelectableIcon;
import unnamed.ServiceConfigParser;
import unnamed.SessionChangedEvent;
import unnamed.SessionRestoreManager;
import unnamed.SettingChangeEvent;
import unnamed.SettingsAdapter;
import unnamed.SettingsFragment2;
import unnamed.ShareExportEvent;
import unnamed.ShareFragment;
import unnamed.ShareManager;
import unnamed.ShareRequestEvent;
import unnamed.ShareTabEvent;
import unnamed.ShareUrlHandler;
import unnamed.ShowAboutSettingsEvent;
import unnamed.ShowAdFilterSettingsEvent;
import unnamed.ShowCompressionSettingsEvent;
import unnamed.ShowDefaultBrowserEvent;
import unnamed.ShowDownloadSettingsEvent;
import unnamed.ShowDownloadsEvent;
import unnamed.ShowMessagesSettingsEvent;
import unnamed.ShowNewsChannelSettingsEvent;
import unnamed.ShowStartPageFragmentEvent;
import unnamed.SlideEvent;
import unnamed.SmartNoImageDialogEvent;
import unnamed.SpeedDialFarmController;
import unnamed.SpeedDialListAdapter;
import unnamed.SplashAdFragment;
import unnamed.SplashContentManager;
import unnamed.SplashFinishEvent;
import unnamed.StartActivityRequest;
import unnamed.StartPageController;
import unnamed.StartPageShownEvent;
import unnamed.StartupCompleteEvent;
import unnamed.StartupTaskQueue;
import unnamed.StateHolder;
import unnamed.StatusEvent;
import unnamed.StopEvent;
import unnamed.StopLoadEvent;
import unnamed.Subscribe;
import com.opera.android.autocomplete.Suggestion;
import unnamed.SuggestionPopup2;
import unnamed.SwipeGestureHandler;
import unnamed.SyncFragment;
import unnamed.SyncRequestEvent;
import unnamed.Tab;
import unnamed.WebPageTab;
import unnamed.TabActiveEvent;
import unnamed.TabCloseRequest;
import unnamed.TabEvent;
import unnamed.TabLoadEvent;
import unnamed.TabManager;
import unnamed.TabMenuView;
import unnamed.TabSwitchEvent;
import unnamed.TabVisibilityEvent;
import unnamed.TabZoomEvent;
import unnamed.TextEvent;
import unnamed.TextHolder;
import unnamed.TextToggleEvent;
import unnamed.ThreadEventBus;
import unnamed.ThumbnailCacheController;
import unnamed.TipPopup;
import unnamed.ToggleAction;
import unnamed.TooManyTabsEvent;
import unnamed.TrafficStatisticEvent;
import com.opera.android.compressionstats.TrafficStatisticFragment;
import unnamed.TypedHistoryManager;
import unnamed.UpgradeManager;
import unnamed.UrlHistory;
import com.opera.android.topurl.TopUrlManager;
import unnamed.UrlInterceptor;
import com.opera.android.autocomplete.TopUrlSuggestion;
import unnamed.UsageTracker;
import unnamed.UserAgentProvider;
import unnamed.UserCenterLoginFragment;
import unnamed.UserCenterManager;
import unnamed.UserInfo;
import unnamed.UserInteractionEvent;
import unnamed.UserManager;
import unnamed.UserScriptManager;
import unnamed.VolumeAdjustEvent;
import unnamed.VolumeKeyEvent;
import unnamed.WebViewJsProvider;
import unnamed.WebviewBrowserView;

/**
 * Besides being the activity, this class is the callback target of the tab menu, the address bar,
 * the suggestion list, the downloads fragment, the function menu and the button-press providers.
 * Those views call straight into the handlers below, such as onTabClicked, onGo,
 * onSuggestionClick, onDownloadsFragmentAttached, onShare and addReceiver, so they all share the
 * activity's fields.
 */
public class OperaMainActivity extends FragmentActivity implements TabMenuView.TabMenuListener,
        AddressBarView.AddressBarListener, Suggestion.SuggestionClickListener, DownloadsFragment.DownloadsHost,
        OperaFunctionMenu.Listener, ButtonPressHost {
    private static final String TAG = "OperaMainActivity";
    private static final int Build_VERSION_CODES_M = 23;
    private static final int MAX_PROGRESS = 10000;
    private static final String SOGOU_SEARCH_KEYWORD = "keyword";
    private static final String NATIVE_LIBRARY_LIGHT = "light";
    private static final int VIEW_SYSTEM_UI_FLAG_LIGHT_STATUS_BAR = 8192;

    /**
     * True only inside the window opened by the first scheduleExit call. A second exit request
     * inside that window runs handleExit, and mDisableExitTask turns the flag back off 2000 ms
     * after it was set.
     */
    private boolean mExitEnabled = false;

    /**
     * Set in initialize to the BrowserFragment and null before that. This is why onLowMemory,
     * onTrimMemory, onRestart, setStartPageAsPortrait, isInterestedToVolumeKeyEvent and onDestroy
     * check it for null first.
     */
    private TabManager mTabManager;

    /**
     * The tab switcher. createTabsMenu builds it together with mTabMenuSlidingMenuManager, either
     * from the startup task queued in initialize or on the first request in onTabsMenu, whichever
     * comes first.
     */
    private TabMenuView mTabMenu;

    /**
     * Inflated from its stub by updateActionBarPlacement the first time the bottom placement
     * setting is on. It is kept afterwards even when the setting goes back to top, and every use
     * checks it for null first.
     */
    private BottomNavigationBar mBottomNavigationBar;
    private SlidingMenuManager mTabMenuSlidingMenuManager; 
    /**
     * Shown or hidden by onImeToolbarVisibility; assigned in initialize.
     */
    private View mBrowserIMEToolBar;

    /**
     * While true, dispatchTouchEvent consumes every touch and dispatchKeyEvent every key except
     * HOME, so no input reaches the views.
     */
    private boolean mIsTabNavigationAnimating;
    /**
     * Counts tab-menu actions since onShowTabMenu reset it to 0. onTabClicked adds one only when
     * the clicked tab differs from the current tab; adding, closing and closing all tabs each add
     * one.
     */
    private int mTabMenuOperationCount;


    /**
     * Set when onCreate forwards the launch to OperaStartActivity and finishes. onDestroy then
     * skips the WebView and upgrade calls, clears the flag and returns right after
     * super.onDestroy, leaving the tab and receiver teardown out.
     */
    private boolean mEarlyFinish = false;

    /**
     * The address bar view, set up in initialize. onGo, querySuggestions, updateVisibleTitle and
     * the tab handlers read and write its URL field.
     */
    private AddressBarView mOmniBar;

    /**
     * Created lazily by onOperaMenu through createOperaMenu. Orientation and placement changes are
     * applied to it only once it exists, which is why screenOrientationChanged and
     * updateActionBarPlacement check it for null.
     */
    private OperaFunctionMenu mOperaMenu;
    private SpeedDialFarmController mSpeedDialFarmPage;

    /**
     * The turbo dashboard popup, built on the first onDashboard and then re-anchored to the button
     * rectangle on each later call.
     */
    private MenuPopup mOmniDashboard;
    private LoadingProgressBar mProgressBar = null;
    /**
     * The last animPos that updateActionBarPadding applied to the horizontal margins, in the 0 to
     * 1 range of that animation. getActionBarWidthProportion exposes it to other views.
     */
    private float mActionBarWidthProportion = 0.0f;

    private FindInPage mFindInPage;

    /**
     * Result of shouldShowSplash. NONE skips the splash and continues onCreate at once; PUSHED and
     * LOADING choose which splash stub configSplashView inflates. shouldShowSplash never returns
     * AD, and configSplashView treats it like NONE.
     */
    enum PageLoadState {
        NONE,
        PUSHED,
        LOADING,
        AD,
    };

    /**
     * Passed as the second argument of DaysLimitedTasks.shouldRun in
     * requestNotificationPermissions.
     */
    private static final int NOTIFICATION_FROM_SERVER_ID = 1;

    /**
     * Guards onExitPrivateMode so repeated private-mode changes do not stack confirmation dialogs.
     * The dialog's click listener and its cancel listener both clear it.
     */
    private boolean mExitPrivateModeDialogShowing;

    private ClassLoader mClassLoader;

    /**
     * One shared instance, so the dimmer layers that showMenu adds with it are exactly the layers
     * hideCurrentMenu removes later.
     */
    private final MenuDimmerListener mMenuDimmerListener = new MenuDimmerListener();

    /**
     * Created together with the activity, so it posts to the main thread. Background work such as
     * pushed-content deployment hands its results back through it, which keeps the
     * pre-initialization list on the main thread.
     */
    private final Handler mHandler = new Handler();

    /**
     * Tracks the previous session's tabs. beginRestore in initialize decides whether one is
     * waiting, then restoreLastState or clearPendingState settle it; tab and session events call
     * scheduleSave, and pausing calls shutdown.
     */
    private final SessionRestoreManager mSessionRestore = new SessionRestoreManager();

	// Intents received before they can be handled; they are kept here until they can be handled.
	private final List<Intent> mPendingIntentList = new LinkedList<Intent>();

    /**
     * Fragment operations that arrived while the activity was paused; immediate ones are put at
     * the front. onPostResume runs them in order once initialization has finished.
     */
    private final List<FragmentOperation> mPendingFragmentOperation = new LinkedList<FragmentOperation>();

    /**
     * Work waiting for the start page's news pager. showHeadlineNews parks a runnable here when
     * the pager is missing, and onClearPendingRunnables posts all of them to the UI thread when a
     * StartPageShownEvent arrives.
     */
    private final List<Runnable> mPendingRunnable = new LinkedList<Runnable>();

    /**
     * Dims the whole main frame including the action bar. It backs the portrait function menu,
     * popup fragments, the favorite folder popup, the loading blocker and the touch blocker of the
     * search animation.
     */
    private Dimmer mMainFrameDimmer;

    /**
     * Dims the main frame but leaves the action bar uncovered. It backs the landscape function
     * menu, the temporary fullscreen exit and the search overlay shown over web pages.
     */
    private Dimmer mMainFrameDimmerWithoutActionBar;

    /**
     * The menu currently shown, or null. Only one menu is shown at a time: showMenu hides the
     * previous one first, and hideCurrentMenu clears this field before its hide animation ends.
     */
    private AnimatableMenu mCurrentMenu;

    /**
     * Created on the first scheduleExit call and reused, so each reposting refers to the same
     * runnable object.
     */
    private Runnable mDisableExitTask;

    private static final int DISABLE_EXIT_TASK_DELAY_MS = 2000;
    /**
     * The red-pack promotion dialog while it is open; either of its buttons, or
     * shouldShowRedPacK(false), dismisses it and sets this back to null.
     */
    private Dialog mRedPackDialog;

    /**
     * Built on the first TooManyTabsEvent and shown again for later ones, so repeated events reuse
     * one toast instead of queuing new ones.
     */
    private Toast mTabExceedTost;

    /**
     * Task key under which DaysLimitedTasks tracks the notification permission prompt.
     */
    public static final String NOTIFICATION_KEY = "openNotification_key";

    /**
     * Set and cleared by the DownloadsHost attach and detach callbacks. While it is non-null,
     * showDownloads does nothing, so at most one downloads screen is requested.
     */
    private DownloadsFragment mDownloadsFragment;

    /**
     * A callback whose tap does nothing. Shown on a dimmer it blocks touches without any reaction,
     * which the suggestion animation relies on; being a single instance, the same layer can be
     * hidden again later.
     */
    private static final NullActionDimmerListener sNullActionDimmerListener = new NullActionDimmerListener();
    /**
     * Found and set up in initialize; null before that, which showDownloads uses as its
     * not-yet-ready check.
     */
    private ActionBar mActionBar = null;
    /**
     * The view whose bottom edge the action bar wrapper is laid out against: the start page's own
     * placeholder or the layout's fixed action_bar_placeholder. updateActionBarAlignView chooses
     * it.
     */
    private View mActionBarAlignView = null;
    /**
     * Pixel height from R.dimen.action_bar_height, read in initialize. showDownloadAddedTip raises
     * its tip by this amount when the bar sits at the bottom.
     */
    private int mActionBarHeight;
    /**
     * Looked up lazily by updateActionBarVerticalPosition. The start page scroll listener
     * translates it vertically, and the vertical layout places it by hand.
     */
    private View mActionBarWrapper = null;

	// Member variables related to adding the current web page to speed dial.
	private Toast mAddToSpeedDialToast;

    /**
     * Set once by setApplicationReady at the end of initialize. onPause saves the start page state
     * only after that, when mStartPage and mTabManager exist.
     */
    private boolean mApplicationReady;
    /**
     * The bottom bar's dimmer, looked up once the bottom bar exists and null until then, so most
     * callers check it before use.
     */
    private Dimmer mBottomNavigationBarDimmer = null;

    /**
     * Dimmer callback of the open favorite folder popup; its tap posts FlagEvent(true) to close
     * the popup. onFavoriteFolderOpened sets it and onFavoriteFolderClosed uses it to hide the
     * layers, then clears it.
     */
    private Dimmer.Callback mFavoriteFolderPopupDimmerListener;
    /**
     * The last favorite share panel created by onShareFavoriteRequest.
     */
    private ShareFragment mFavoriteShareFragment;
    /**
     * A single FeedbackFragment, created on the first request and added again on later ones; a
     * request while it is visible is ignored.
     */
    private Fragment mFeedbackFragment;
    /**
     * The running fade of the fullscreen buttons. updateFullscreenButton cancels it before a new
     * update, and its own end listener clears it.
     */
    private AnimatorSet mFullscreenButtonAnimation;
    /**
     * Callback stored by temporaryExitFullscreenUI. updateFullscreenUI runs it once, after the
     * action bar has finished animating back in, then clears it.
     */
    private Runnable mFullscreenChangeDelayedRunnable;

    /**
     * Whether the fullscreen UI is applied right now. It can differ from the fullscreen setting:
     * temporaryExitFullscreenUI turns it off while the setting stays on.
     */
    private boolean mFullscreenMode;
    /**
     * Favorite manage mode, switched through FlagHolder3 events. It dims the action bar in
     * portrait, locks the tab menu gesture, makes new folder popups editable and blocks the
     * suggestion animation.
     */
    private boolean mIsFavoriteManageMode = false;
    /**
     * First-run flag read at the very start of onCreate. It also decides whether shortcuts are
     * installed, whether the upgrade screen appears while unpacking and whether migration is
     * tried.
     */
    private boolean mIsFirstStart;
    /**
     * Set by onInitializeFinish. From then on executeAfterInitializeFinish runs its runnable at
     * once instead of queuing it.
     */
    private boolean mIsInitializeFinish;


    /**
     * Time of the last reportOrientationPV call, in milliseconds since the epoch.
     */
    private long mLastOrientationChangedTime;

    /**
     * Inflated from its stub on the first LongTextEditView.ShowEvent. A short back press dismisses
     * it while it is visible.
     */
    private LongTextEditView mLongTextEditView;
    /**
     * Text view that cycles the saved-page loading messages; its tag holds the index of the next
     * message.
     */
    private TextView mOfflineStorageLoading;
    /**
     * The tip shown by showDrarinoTip, or null. Showing a new tip cancels the previous one first.
     */
    private Popup mDrarinoTip;
    /**
     * Pushed-content handler created in continueOnCreate through createPushedContentHandler.
     */
    private EventAwareBase mPushedContentHandler;
    /**
     * onCreate's bundle, kept because continueOnCreate, which passes it on to onCreatePhase2, may
     * run later from onDelayEvent once the splash has drawn.
     */
    private Bundle mSavedInstanceState;

    /**
     * Non-null exactly while the suggestion view animation runs; its listener clears it on end or
     * cancel. updateActionBarButtonSet and showSuggestionViewAnimation do nothing while it is set.
     */
    private Animator mSearchViewAnimation;
    /**
     * The session-restore tip while it is up. Its onHide clears this, so the tip's buttons and
     * hideBottomTip can tell whether it is still shown.
     */
    private BottomTipManager.BottomTip mSessionRestoreTip;
    /**
     * From the "show_user_guide" setting. When true, pushed content is deployed before
     * initialization and the splash may be hidden as soon as the library is ready.
     */
    private boolean mShouldShowUserGuide;
    /**
     * Number of full-screen fragments currently shown; the main frame container stays hidden while
     * it is above zero.
     */
    private int mShownFullScreenFragmentCount;
    /**
     * Set when the splash reports it has drawn; initializeChromiumLibrary only hides the splash
     * after this.
     */
    private boolean mSplashHasDrawn;
    /**
     * Token held in mPreInitializationJobs while the splash waits to draw. onDelayEvent releases
     * it after continueOnCreate and then clears the field.
     */
    private Object mSplashInitJob;

    /**
     * Controller of the start page URLs, created by registerOperaPageFactories during initialize.
     * getCurrentStartPageId falls back to page 1 while it is null.
     */
    private StartPageController mStartPage;

    /**
     * Suggestion list adapter, created on first use by getSuggestionListAdapter and shared by
     * every suggestion popup.
     */
    private SpeedDialListAdapter mSuggestionController;

    /**
     * The suggestion dropdown while it exists. Its dismiss listener sets this back to null, so the
     * next focus of the address bar builds a new popup.
     */
    private SuggestionPopup2 mSuggestionPopup;
    /**
     * Set when a suggestion animation is cancelled. It forces the next showSuggestionViewAnimation
     * to run even if the action bar is already in the requested mode, and makes the cancelled
     * animation's end callback skip its work.
     */
    private boolean mSuggestionViewAnimationCancelled;
    /**
     * Dimmer callback that blocks the main frame while a tab loads. removeStartPageDimmer hides
     * and clears it, and onPause closes the folder popup while it is set.
     */
    private Dimmer.Callback mTabLoadingBlocker;
    /**
     * Set once the native library is known to be unpacked, or once its unpacking has finished
     * whether it succeeded or not.
     */
    private boolean mUnpackingOperaLibDone;
    private final FavoriteManageDimmerListener mFavoriteManageDimmerListener = new FavoriteManageDimmerListener();
    /**
     * Callback of the dimmer that temporaryExitFullscreenUI shows; tapping it returns to
     * fullscreen.
     */
    private final FullscreenDimmerListener mFullscreenDimmerListener = new FullscreenDimmerListener();

    /**
     * Runs launch intents: handlePendingIntents feeds it the queued ones and onNewIntent the ones
     * arriving while active.
     */
    private final IntentHandler mIntentResolver = new IntentHandler();
    /**
     * Tokens of work that has to finish before initialize may run. Any object can be a token;
     * preInitializationJobFinished removes one and calls initialize when the list becomes empty.
     */
    private final ArrayList<Object> mPreInitializationJobs = new ArrayList<Object>();

    /**
     * Receivers of menu and back presses registered through ButtonPressHost; onKeyUp gives them
     * the first chance at both keys.
     */
    private final ButtonPressReceivers mButtonReceivers = new ButtonPressReceivers();

    /**
     * Tracks the paused, stopped and initialized states, and defers resume and tab-menu requests
     * that arrive before initialize has run.
     */
    private final ActivityLifecycleHandler mActivityLifecycleHandler = new ActivityLifecycleHandler();

    /**
     * Every receiver registered by registerBroadcastReceivers, so onDestroy can unregister all of
     * them.
     */
    private final Set<BroadcastReceiver> mBroadcastReceiverSet = new HashSet<BroadcastReceiver>();

	/**
	 * True until the first onResume and again after each onPause. addStatusListener uses it to
	 * tell a new listener right away that the activity is resumed.
	 */
	private boolean mInBackground = true;
    /**
     * Set by a RelaunchEvent; onDestroy then schedules an app restart.
     */
    private boolean mNeedRelaunch = false;

    /**
     * Runnables queued by executeAfterInitializeFinish before initialization ends;
     * onInitializeFinish runs them in insertion order.
     */
    final List<Runnable> mOnInitializeFinishRunnables = new ArrayList<Runnable>();

    /**
     * Current orientation, refreshed by screenOrientationChanged. It chooses the function menu's
     * position and dimmer and decides whether the bottom bar and the manage-mode dimmer show.
     */
    private boolean mPortrait = true;
    /**
     * The anchored popup attached to drag_area, or null. It is cleared only by a PopupDismissEvent
     * for this same popup.
     */
    private AnchoredPopup mVisiblePopup = null;

	/** A Runnable that updates the fullscreen UI when posted (with an optional delay). */
	private final Runnable mEnterFullscreenModeRunnable = new Runnable() {
		@Override
		public void run() {
			updateFullscreenUI();
		}
	};

    /**
     * Listeners told about resume and pause by notifyResume and notifyPause, in insertion order.
     */
    private final List<ActivityLifecycleListener> mStatusListeners = new LinkedList<ActivityLifecycleListener>();
    /**
     * Whether the action bar follows the start page's placeholder rather than the fixed one. It
     * starts true and changes only when updateActionBarAlignView picks a different anchor view.
     */
    private boolean mActionBarAlignToStartPagePlaceholder = true;
    /**
     * Number of visits to pages that are neither internal nor excluded from visits, counted in
     * onTabNavigated and read by getPageNavigated.
     */
    private int mPageNavigatedCount = 0;

    /**
     * Selects the given news channel now when the start page's news pager exists; otherwise parks
     * the request in mPendingRunnable until a StartPageShownEvent. The parked runnable looks the
     * pager up again when it runs and does nothing if it is still missing.
     */
    private void showHeadlineNews(final String headline) {
        if (getCurrentStartPageNewsMainView() != null) {
            tryShowHeadlineNews(headline);
        } else {
            mPendingRunnable.add(new Runnable() {
                @Override
                public void run() {
                    tryShowHeadlineNews(headline);
                }

            });
        }
    }

    private void tryShowHeadlineNews(String headline) {
        NewsFlowPager newsFlowPager = getCurrentStartPageNewsMainView();
        if (newsFlowPager != null) {
            newsFlowPager.selectChannel(headline);
        }
    }

    /**
     * Locks the orientation to portrait while the current tab shows the start page; other pages
     * leave the requested orientation as it is. Returns early before initialize, when there is no
     * tab manager yet.
     */
    private void setStartPageAsPortrait() {
        if (mTabManager == null) {
            return;
        }
        final String url = mTabManager.getCurrentTab()
                .getUrl();

        if (UrlUtils.isStartpageUrl(url)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * True when the launch intent or a queued intent opened something; setApplicationReady reports
     * it in its FocusEvent.
     */
    private boolean mStartedWithIntent;

    /**
     * The launch time and the daily interaction report are recorded before super.onCreate, and
     * SystemUtil and DisplayUtil are initialized before it too, so everything set up afterwards
     * reads current display metrics.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        updateLaunchTime();
        userInteraction();

        StrictModeHelper.checkSdk22();

        mSavedInstanceState = savedInstanceState;
        // A first run also resets the user center state before anything reads it.
        mIsFirstStart = SettingsManager.getInstance().isFirstRun();
        if (mIsFirstStart) {
            UserCenterManager.getInstance().reset();
        }
        mShouldShowUserGuide = SettingsManager.getInstance().getBoolean("show_user_guide");

        SystemUtil.init(this);

        // It's important to hold an up-to-date value of display metrics
        DisplayUtil.init(this);

        super.onCreate(savedInstanceState);

        OperaApplication.setMainActivityRunning();

        // Closes system dialogs as the launch intent asks, before any UI exists.
        IntentHandler.closeSystemDialogs(this, getIntent());

        preInitialize();

        // On full-screen devices the no-title feature has to be requested before setContentView,
        // and the navigation bar is hidden as well.
        if (DeviceInfoUtils.isFullScreenDevice()) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }

        // Until the EULA flag is set the whole launch, with its original intent when there is one,
        // goes to OperaStartActivity and this instance finishes without further setup;
        // mEarlyFinish tells onDestroy to skip the teardown.
        if (!SettingsManager.getInstance().getBoolean("eula_accepted")) {
            mEarlyFinish = true;
            // Hand over to the start activity until the EULA is accepted
            Intent originalIntent = getIntent();
            Intent startActivityIntent;
            if (originalIntent == null) {
                startActivityIntent = new Intent(getBaseContext(), OperaStartActivity.class);
            } else {
                startActivityIntent = new Intent(originalIntent);
                startActivityIntent.setClass(getBaseContext(), OperaStartActivity.class);
            }
            startActivity(startActivityIntent);
            finish();
            return;
        }

        // From here the EULA is accepted. The startup task queue and the delayed initialization
        // manager are bound to this activity before any task is queued.
        StartupTaskQueue.getInstance().init(this);
        DelayedInitializationManager.getInstance().setActivity(this);
        if (mIsFirstStart) {
            installShortcuts();
        }

        // Phase 1 runs before setContentView: it registers the error page handler, the WebView
        // helpers and the requested orientation.
        onCreatePhase1(savedInstanceState);

        CrashExtrasProvider.setLifecycleStatus("Creating");
        if (TextUtils.isEmpty(SettingsManager.getInstance().getString("installation_id"))) {
            CrashExtrasProvider.generateInstallationId();
        }
        CrashExtrasProvider.registerEventHandler();

        // The subscribers are registered before the layout is set, so events posted while the
        // layout and the splash come up are received.
        mSessionRestore.init(this);
        EventDispatcher.register(new EventSubscriber(), EventDispatcher.Group.Main);

        ThreadEventBus.subscribe(new ActivityLaunchHandler(), ThreadEventBus.ThreadType.Main);

        setContentView(R.layout.activity_drarino_main);

        // Lollipop and later color the status bar through the window. KitKat instead makes the
        // status bar translucent and shows a placeholder view of the status bar's height under it,
        // colored the same way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            updateStatusBarColor();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View statusBar = findViewById(R.id.status_bar);
            int statusBarHeight = DisplayUtil.getStatusBarHeight();
            if (statusBarHeight > 0) {
                statusBar.getLayoutParams().height = statusBarHeight;
                getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                statusBar.setVisibility(View.VISIBLE);
                statusBar.setBackgroundColor(getStatusBarColor());
            }
        }

        // So that we aren't always drawing over the whole screen
        getWindow().setBackgroundDrawable(null);
        final PageLoadState pageLoad;
        // A splash keeps the rest of onCreate waiting: its token holds initialize back, and
        // continueOnCreate(true) runs from onDelayEvent once the splash view has drawn. Without a
        // splash, continueOnCreate runs right away.
        if ((pageLoad = shouldShowSplash()) != PageLoadState.NONE) {
            mSplashInitJob = new Object();
            addPreInitJob(mSplashInitJob);

            configSplashView(pageLoad);
        } else {
            continueOnCreate(false);
        }

        //start SDK
        String adsChannel = DeviceInfoUtils.getChannel(this);
        // The analytics channel comes from the device info; the analytics and push SDKs start on
        // every create that passes the EULA check.
        StatService.setAppChannel(this, adsChannel, false);
        StatService.start(this);
        PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.onAppStart();

    }
    /**
     * On API 23 and later sets or clears the light-status-bar flag while keeping every other
     * system UI flag: OR adds the bit for dark icons, AND with its complement removes it. Below
     * API 23 nothing changes.
     */
    public void trySetDarkStatusIcon(boolean darkIcon) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final View decorView = getWindow().getDecorView();
            if (decorView != null) {
                int preSysUiVis = decorView.getSystemUiVisibility();
                int sysUiVis;
                if (darkIcon) {
                    sysUiVis = preSysUiVis | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                } else {
                    sysUiVis = preSysUiVis & (~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                }
                decorView.setSystemUiVisibility(sysUiVis);
            }
        }
    }
    /**
     * Sends a UserInteractionEvent at most once per calendar day: the stored time is replaced and
     * the report sent only when the last recorded interaction was not today.
     */
    private void userInteraction(){
        if(!userHadInteractionToday()){
            SettingsManager.getInstance().setLong("last_interaction_time", System.currentTimeMillis());
            DrarinoStatsReporter.report(new UserInteractionEvent());
        }
    }
    private boolean userHadInteractionToday(){
        long lastInteractionTime = SettingsManager.getInstance().getLong("last_interaction_time");
        if (TimeSpan.isToday(lastInteractionTime))
            return true;
        return false;
    }

    /**
     * Starts the statistics logger and the device pinger, then reads the device uid on a
     * minimum-priority background thread so the read does not hold up onCreate; the value returned
     * there is discarded.
     */
    private void preInitialize() {
        // The ping backends (startup, system and UI pings) are up before the day's ping is asked.
        com.opera.android.statistic.EventLogger.init(this);
        DevicePinger.getInstance().start(getOperaApplication());

        // Read uid in background
        Thread initUidTask = new Thread("initUid") {
            @Override
            public void run() {
                DeviceInfoUtils.getUid(getApplicationContext());
            }

        };

        initUidTask.setPriority(Thread.MIN_PRIORITY);

        initUidTask.start();
    }


    public DownloadsFragment getDownloadsFragment() {
        return mDownloadsFragment;
    }

    /**
     * Holds a pre-initialization token while a background thread deploys any pushed saved pages,
     * top sites and sections that are not yet present. The token is released through mHandler, so
     * the job list only changes, and initialize only runs, on the main thread.
     */
    private void deployPushedContentInBackground() {
        final Object job = new Object();
        addPreInitJob(job);

        new Thread() {

            /**
             * Deploys the pushed content that does not exist yet.
             */
            @Override
            public void run() {
                DrarinoPushedContentManager pushedContentManager = DrarinoPushedContentManager.getInstance();
                pushedContentManager.deployNonExistedContent(
                        DrarinoPushedContentManager.PushedContentType.SAVED_PAGE);
                pushedContentManager.deployNonExistedContent(
                        DrarinoPushedContentManager.PushedContentType.TOPSITES);
                pushedContentManager.deployNonExistedContent(
                        DrarinoPushedContentManager.PushedContentType.SECTIONS);

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        preInitializationJobFinished(job);
                    }

                });
            }

        }.start();
    }

    /**
     * Passes permission results on to PermissionUtils after the framework's own handling.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        PermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The second half of onCreate, run at once or after the splash has drawn. A local token holds
     * initialize back until the end of this method, so jobs that finish synchronously inside it
     * cannot start initialize before the receivers, the pushed-content handler and phase 2 are set
     * up.
     */
    private void continueOnCreate(boolean shouldShowSplashView) {
        CookieSyncManager.createInstance(this);

        if (mShouldShowUserGuide) {
            deployPushedContentInBackground();
        }

        final Object job = new Object();
        addPreInitJob(job);

        // The native library setup runs here only when the library is already in place.
        final boolean libraryExist = LibraryManager
                .getInstance().isLibraryReady();

        if (libraryExist) {
            initializeChromiumLibrary();
        }

        CrashExtrasProvider.setLifecycleStatus("Created");

        registerBroadcastReceivers();

        mPushedContentHandler = createPushedContentHandler();

        onCreatePhase2(mSavedInstanceState);

        // Asks for the time of the latest reply to the user's feedback, for the menu's badge.
        UserFeedbackUtils.fetchLatestReplyTime();

        preInitializationJobFinished(job);

        // On KitKat and later, when no splash is shown but tokens are still pending, drag_area is
        // painted opaque black until initialize clears its background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && !shouldShowSplashView && !mPreInitializationJobs.isEmpty()) {
            findViewById(R.id.drag_area).setBackgroundColor(0xFF000000);
        }

        UserCenterManager.getInstance().updateUserInfo();

        // Once the basic runtime permissions are granted, the notification prompt may follow.
        // Below API 23 there are no runtime permissions, so the prompt is tried directly.
        PermissionUtils.requestBasicPermissions(new PermissionUtils.ChangeHmgListener() {
            @Override
            public void onGranted() {
                requestNotificationPermissions();
            }

            @Override
            public void onDenied() {

            }
        });

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            requestNotificationPermissions();
        }

    }

    /**
     * Shows or dismisses the red-pack promotion for users who are not logged in. With shouldshow
     * false any open dialog is dismissed. Otherwise it shows only after the online interval,
     * configured in seconds, has passed: with redPackInterval 3600 it needs more than 3,600,000 ms
     * since "last_red_pack_show_time". Only the two buttons store a new time; closing by an
     * outside touch stores nothing.
     */
    private void shouldShowRedPacK(boolean shouldshow) {
        if (UserCenterManager.getInstance().isLoggedIn())
            return;
        long lastShowTime = SettingsManager.getInstance().getLong("last_red_pack_show_time");
        long currentTime = System.currentTimeMillis();
        if (!shouldshow) {
            if (mRedPackDialog != null) {
                mRedPackDialog.dismiss();
                mRedPackDialog = null;
            }
            return;
        }
        boolean show = (currentTime - lastShowTime) > OnlineConfiguration.getInstance().getConfig().homeNews.redPackInterval * 1000;
        if (show) {
            View v = LayoutInflater.from(OperaMainActivity.this).inflate(R.layout.redpack_dialog, null);
            mRedPackDialog = new Dialog(OperaMainActivity.this, R.style.custom_dialog);
            mRedPackDialog.setContentView(v);
            mRedPackDialog.setCanceledOnTouchOutside(true);
            mRedPackDialog.setCancelable(true);
            Window window = mRedPackDialog.getWindow();
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            View viewRedPack = v.findViewById(R.id.red_pack);
            viewRedPack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mRedPackDialog.dismiss();
                    mRedPackDialog = null;
                    SettingsManager.getInstance().setLong("last_red_pack_show_time", System.currentTimeMillis());
                    new UserCenterLoginFragment(UserCenterLoginFragment.EntrySource.RED_PACKET).postAddEvent();
                }
            });
            View viewClose = v.findViewById(R.id.red_packet_view);
            viewClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mRedPackDialog.dismiss();
                    mRedPackDialog = null;
                    SettingsManager.getInstance().setLong("last_red_pack_show_time", System.currentTimeMillis());
                }
            });
            mRedPackDialog.show();
        }
    }

    /**
     * Prompts about notification permission when DaysLimitedTasks, with its 7-day limit, lets the
     * task run; either answer marks the task done.
     */
    private void requestNotificationPermissions() {
        if (DaysLimitedTasks.getInstance().withinDays(7).shouldRun(NOTIFICATION_KEY, NOTIFICATION_FROM_SERVER_ID)){
            PermissionUtils.checkNotificationEnabled(new PermissionUtils.ChangeHmgListener() {
                @Override
                public void onGranted() {
                    DaysLimitedTasks.getInstance().markDone(NOTIFICATION_KEY);
                }

                @Override
                public void onDenied() {
                    DaysLimitedTasks.getInstance().markDone(NOTIFICATION_KEY);
                }
            }, this);
        }
    }

    /**
     * Queues the browser start as a pre-initialization token. When the settings loader exists and
     * has not loaded successfully, the loader is a token too and the start waits for its callback:
     * success runs the start, releases the loader token, removes the upgrade screen and may hide
     * the splash; failure shows a dialog that exits the app. Otherwise the start runs now.
     * mUnpackingOperaLibDone is set in both paths.
     */
    private void initializeChromiumLibrary() {
        final Runnable initTask = new Runnable() {
            @Override
            public void run() {
                startChromiumBrowserProcessAsync(this);
            }

        };

        addPreInitJob(initTask);

        final LzmaLoader lzmaLoader = ChromiumBrowserProxy.getInstance().getSettings();

        if (lzmaLoader != null && !lzmaLoader.isSuccessful()) {
            addPreInitJob(lzmaLoader);

            lzmaLoader.whenLoaded(new LzmaLoader.LoadCallback() {

                @Override
                public void onLoaded(boolean success) {
                    if (success) {
                        initTask.run();
                        preInitializationJobFinished(lzmaLoader);

                        View upgradeView = findViewById(R.id.upgrade_container);
                        if (upgradeView != null) {
                            upgradeView.setVisibility(View.GONE);
                        }

                        if (mShouldShowUserGuide && !shouldHideSplashViewAfterDrawnEvent()) {
                            if (mSplashHasDrawn) {
                                hideSplashView();
                            }
                        }
                    } else {
                        String title = getResources().getString(R.string.start_fails_install_broken_need_space);

                        showStartFailedDialog(title);
                    }

                    mUnpackingOperaLibDone = true;
                }

            });

            // The upgrade screen is shown during unpacking only on launches after the first.
            if (!mIsFirstStart) {
                View viewStub = findViewById(R.id.upgrade_container_stub);
                viewStub.setVisibility(View.VISIBLE);
            }
        } else {
            // The splash is hidden here only on a first start with the user guide on and the
            // library ready, and only once it has drawn; every other case leaves it to initialize.
            if (mShouldShowUserGuide && !shouldHideSplashViewAfterDrawnEvent()) {
                if (mSplashHasDrawn) {
                    hideSplashView();
                }
            }

            mUnpackingOperaLibDone = true;

            initTask.run();
        }
    }

    /**
     * True unless this is a first start with the library already ready; the two early
     * splash-hiding checks act only when it is false.
     */
    private boolean shouldHideSplashViewAfterDrawnEvent() {
        return !mIsFirstStart || !LibraryManager.getInstance().isLibraryReady();
    }

    private void startChromiumBrowserProcessAsync(final Object job) {
        ChromiumBrowserProxy.getInstance().setCallback(getApplicationContext(), new ChromiumBrowserProxy.ProxyCallback() {

        });
    }

    /**
     * Runs before the layout is set: error page handling, the WebView helpers and app name, the
     * requested orientation from the rotation setting, and the favorites registration.
     */
    private void onCreatePhase1(Bundle savedInstanceState) {
        SettingsManager.getInstance().isFirstRun();

        EventDispatcher.register(new ErrorPageHandler(), EventDispatcher.Group.Main);

        WebViewUtils.initialize(getApplicationContext());
        WebViewUtils.addHandler(new NativeShareHandler());
        WebViewUtils.addHandler(new NetworkInfoInjector());
        WebViewUtils.addHandler(new WebViewJsProvider());
        WebviewBrowserView.setAppName("OPR");

        handleScreenRotationRequest();
        FavoritesManager.getInstance().register();
    }

    class BatterySaveModeReceiver extends BroadcastReceiver {
        private BatterySaveModeReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            updateBatterySaveMode(context);
        }
    }

    // On API 16 the accessibility state is toggled through the hidden mIsEnabled field.
    static class AccessibilityWorkaround {
        /**
         * Whether accessibility was on at the last save. The field is static, so it is shared by
         * all activity instances; restoreAccessibilityState writes it back only when it is true.
         */
        private static boolean accessibilityWasEnabled = false;

        /**
         * Forces the hidden enabled field off through reflection on API 16 only;
         * resumeAfterFullyInitialized calls it right after saveAccessibilityState.
         */
        public static void disableAccessibilityFlag(Context context) {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
                AccessibilityManager accessibilityManager = (AccessibilityManager) context
                        .getSystemService(Context.ACCESSIBILITY_SERVICE);
                ReflectUtils.setField(accessibilityManager, "mIsEnabled", Boolean.FALSE);
            }
        }

        public static void saveAccessibilityState(Context context) {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
                AccessibilityManager accessibilityManager = (AccessibilityManager) context
                        .getSystemService(Context.ACCESSIBILITY_SERVICE);
                accessibilityWasEnabled = accessibilityManager.isEnabled();
            }
        }

        public static void restoreAccessibilityState(Context context) {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN && accessibilityWasEnabled) {
                AccessibilityManager accessibilityManager = (AccessibilityManager) context
                        .getSystemService(Context.ACCESSIBILITY_SERVICE);
                ReflectUtils.setField(accessibilityManager, "mIsEnabled", accessibilityWasEnabled);
            }
        }
    }

    /**
     * Turns every connectivity broadcast into a NetworkState event, which
     * EventSubscriber.onConnectivityChange handles.
     */
    static class ContextEventReceiver extends BroadcastReceiver {
        private ContextEventReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            EventDispatcher.post(NetworkState.fromContext(context));
        }
    }

    /**
     * Launches activities requested through ThreadEventBus on the main thread. request.handled
     * becomes true only when the intent resolves and starts, so a requester can tell and fall back
     * when it stays false.
     */
    @ThreadEventBus.ThreadSubscriber
    class ActivityLaunchHandler {

        private ActivityLaunchHandler() {
        }

        @Subscribe
        public void onStartActivityRequested(StartActivityRequest request) {
            PackageManager packageManager = getPackageManager();

            // Intent has a resolving activity, can be launched
            if (request.intent.resolveActivity(packageManager) != null) {
                try {
                    startActivity(request.intent);
                    request.handled = true;
                } catch (ActivityNotFoundException e) {
                    // do nothing
                }
            }
        }
    }

    /**
     * Callback of the dimmer that temporaryExitFullscreenUI shows. A tap returns to the fullscreen
     * UI when the current tab is still fullscreen, and removes the dimmer layer either way.
     */
    class FullscreenDimmerListener implements Dimmer.Callback {
        private FullscreenDimmerListener() {}

        @Override
        public void onTapped(Dimmer dimmer) {
            if (mTabManager.getCurrentTab().isFullscreen()) {
                enterFullscreenModeUI(true, false, false);
            }
            mMainFrameDimmerWithoutActionBar.hide(this);
        }
    }

    /**
     * A tap on the action bar dimmer in manage mode posts FlagHolder3(false), which
     * onFavoriteManageModeChanged turns into leaving manage mode.
     */
    static class FavoriteManageDimmerListener implements Dimmer.Callback {
        private FavoriteManageDimmerListener() {
        }

        @Override
        public void onTapped(Dimmer dimmer) {
            EventDispatcher.post(new FlagHolder3(false));
        }
    }

    static class NullActionDimmerListener implements Dimmer.Callback {
        private NullActionDimmerListener() {}

        @Override
        public void onTapped(Dimmer dimmer) {}
    }

    /**
     * Tapping the dimmer behind a menu closes that menu.
     */
    class MenuDimmerListener implements Dimmer.Callback {
        private MenuDimmerListener() {}

        @Override
        public void onTapped(Dimmer dimmer) {
            hideCurrentMenu();
        }
    }

    /**
     * Phase 2 of creation: customizer and user agent, upgrade manager, URL and protocol handlers,
     * stored data loads and pushed content. The version code comparison here sees the code stored
     * by the previous run, because checkVersionChange, which overwrites it, runs later in
     * initialize.
     */
    private void onCreatePhase2(Bundle savedInstanceState) {
        Context context = getApplicationContext();

        DrarinoCustomizerUtils.init(context);
        UserAgentProvider.init();

        scheduleUploadClientInfo();

        UpgradeManager.getInstance().init(this);
        initExternalProtocolManager();
        ExternalUrlHandler.registerHandler(new DeepLinkHandler());
        ExternalUrlHandler.registerHandler(ShareUrlHandler.getInstance());
        ExternalProtocolsHandler.addInterceptor(ShareProtocolHandler.getInstance());
        ExternalUrlHandler.registerHandler(SphinxProtocolHandler.getInstance());
        ExternalUrlHandler.registerHandler(DrarinoVideoProxy.getInstance().getSchemeHandler());
        PluginManager.getInstance().scheduleUpdateCheck();

        SettingsManager settings = SettingsManager.getInstance();
        // On a version change both codes are recorded; the old one is the value stored under
        // "version_code".
        if (settings.getInt("version_code") != DeviceInfoUtils.getAppVersionCode(this)) {
            int oldVersionCode = settings.getInt("version_code");
            int newVersionCode = SystemUtil.getPackageInfo(this).versionCode;

            RecordFacade.getInstance().recordVersion(oldVersionCode, newVersionCode);
        }

        new ThumbnailCacheController().start();

        BookmarkManager2.getInstance().load();
        FavoriteManager.getInstance().init(context);

        UrlHistory.getInstance().load();
        AdFilterManager.getInstance().initialize();
        RecentTitleList.getInstance().register();
        ExtensionRegistry.getInstance().register();
        ScriptLoader.setInstance(new UserScriptManager().load(context));

        BaseAdapter2.register(new ResultAdapter());

        // startCheckingPushedContent imports the preinstalled favorites and returns false, so a
        // PushedContentEvent is posted right after.
        if (!startCheckingPushedContent()) {
            EventDispatcher.post(new PushedContentEvent());
        }

        // The saved favorite order is loaded only on runs after the first.
        if(!settings.isFirstRun()) {
            FavoriteManager.getInstance().loadOrder();
        }

        updateBatterySaveMode(this);

        UrlDispatcher2.getInstance().init();
    }

    /**
     * Shows a clickable, toast-like popup at the bottom of the main frame, themed for night mode;
     * a tap opens the downloads screen. It is raised by the action bar height when the bar sits at
     * the bottom, plus 10 px on KitKat and later, so a 96 px bar puts it 106 px up. A runnable
     * dismisses it after 5 seconds.
     */
    private void showDownloadAddedTip(final DownloadItem3 download, int messageResId) {
        View mainFrame = findViewById(R.id.main_frame);
        LinearLayout layout = (LinearLayout) LayoutInflater.from(this)
                .inflate(R.layout.clickable_tip, (ViewGroup) mainFrame, false);
        final PopupWindow popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        TextView messageView = (TextView) layout.findViewById(R.id.tip_message);
        if (SettingsManager.getInstance().isNightMode()) {
            layout.setBackgroundResource(R.drawable.toast_frame_night);
            messageView.setTextColor(getBaseContext().getResources().getColor(R.color.switch_text_on_color_night_mode));
        } else {
            layout.setBackgroundResource(R.drawable.toast_frame_day);
            messageView.setTextColor(getBaseContext().getResources().getColor(R.color.switch_text_on_color));
        }
        messageView.setText(messageResId);
        messageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                showDownloads(download);
            }
        });
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        popupWindow.setAnimationStyle(android.R.style.Animation_Toast);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(false);
        // Measuring with unspecified sizes gives the popup its wrap-content size before it is
        // shown.
        layout.measure(0, 0);

        int bottomOffset;
        if (SettingsManager.getInstance().getBoolean("navigation_bar_at_bottom")) {
            bottomOffset = mActionBarHeight;
        } else {
            bottomOffset = 0;
        }
        popupWindow.showAtLocation(mainFrame, Gravity.BOTTOM, 0,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? bottomOffset + 10 : bottomOffset);
        popupWindow.update();
        mHandler.postDelayed(createPopupDismissRunnable(popupWindow), 5000L);
    }

    /**
     * Built in a static method, so the runnable keeps a reference to the popup only, not to the
     * activity.
     */
    private static Runnable createPopupDismissRunnable(final PopupWindow popupWindow) {
        return new Runnable() {
            public void run() {
                popupWindow.dismiss();
            }
        };
    }

    /**
     * LOADING when the launch intent carries a URL and was not relaunched from recents, otherwise
     * PUSHED when pushed content is pending, otherwise NONE. A URL intent wins even while content
     * is pending.
     */
    private PageLoadState shouldShowSplash() {
        Intent intent = getIntent();
        if (intent != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) ==0 &&
                !TextUtils.isEmpty(IntentHandler.getUrlFromIntent(intent))) {
            return PageLoadState.LOADING;
        }

        if (SettingsManager.getInstance().isPushedContentPending()) {
            return PageLoadState.PUSHED;
        }

        return PageLoadState.NONE;
    }

    /**
     * Making a ViewStub visible inflates it, so this inflates the matching splash layout; the
     * other states inflate nothing.
     */
    private void configSplashView(PageLoadState  pageLoadState) {
        switch (pageLoadState) {
            case PUSHED:
                View pushedSplashView = findViewById(R.id.splash_pushed_stub);
                pushedSplashView.setVisibility(View.VISIBLE);
                break;
            case LOADING:
                View loadingSplashView = findViewById(R.id.splash_ui_stub);
                loadingSplashView.setVisibility(View.VISIBLE);
                updateSplashUIPortrait();
                break;
            default :
                break;
        }
    }

    /**
     * Passes the current portrait state to SplashUI.setHidden. screenOrientationChanged calls it
     * again so it follows rotations, and it does nothing once the splash view has been removed.
     */
    private void  updateSplashUIPortrait() {
        View splashView = findViewById(R.id.splash_ui);
        if (splashView instanceof SplashUI) {
            ((SplashUI)splashView).setHidden(DeviceInfoUtils.isPortrait(this));
        }
    }

    /**
     * Creates the start page and speed dial farm controllers and registers them for their internal
     * URLs, with "startpage" and "default" sharing the start page controller. It has to run before
     * the session restore and default tab in initialize, which open such URLs.
     */
    private void registerOperaPageFactories(TabManager tabMgr) {
        mStartPage = new StartPageController(tabMgr, this);
        mStartPage.setScrollListener(new StartPageController.PageScrollListener() {

            private final int favoriteContainerHeight = getResources().
                    getDimensionPixelSize(R.dimen.drarino_favorite_container_height);
            private final int newsflowTabHeight = getResources().
                    getDimensionPixelSize(R.dimen.newsflow_tab_height);
            private final int scrollRange = favoriteContainerHeight - newsflowTabHeight;
            private final int actionBarHeight = getResources().
                    getDimensionPixelOffset(R.dimen.action_bar_height);

            // Moves the wrapper in three bands of y = scrollRange - firstRowVisibleTop. With a 300
            // px favorite container, 40 px tabs and a 48 px bar, scrollRange is 260:
            // firstRowVisibleTop 240 gives y 20 and translation 0; 200 gives y 60, under 128, and
            // translation -20; 100 gives y 160 and translation -100. Alignment events are posted
            // only when the current alignment has to change.
            @Override
            public void onScrollChanged(int firstRowVisibleTop, boolean tabsVisible, boolean firstRowVisible) {
                int y = scrollRange - firstRowVisibleTop;
                if (y <= newsflowTabHeight) {
                    if (mActionBarAlignToStartPagePlaceholder) {
                        EventDispatcher.post(new AnimationUpdateEvent(UpdateType.ALIGN_TO_ACTION_BAR));
                    }
                    mActionBarWrapper.setTranslationY(0);
                } else if (y < newsflowTabHeight * 2 + actionBarHeight) {
                    if (mActionBarAlignToStartPagePlaceholder) {
                        EventDispatcher.post(new AnimationUpdateEvent(UpdateType.ALIGN_TO_ACTION_BAR));
                    }
                    mActionBarWrapper.setTranslationY(newsflowTabHeight - y);
                } else {
                    if (!mActionBarAlignToStartPagePlaceholder) {
                        EventDispatcher.post(new AnimationUpdateEvent(UpdateType.ALIGN_TO_STARTPAGE_PLACEHOLDER));
                    }
                    mActionBarWrapper.setTranslationY(-firstRowVisibleTop);
                }
            }
        });

        tabMgr.openUrlWithListener("startpage", mStartPage);
        tabMgr.openUrlWithListener("default", mStartPage);

        // add factory for speed dial farm pages
        mSpeedDialFarmPage = new SpeedDialFarmController(this);
        tabMgr.openUrlWithListener("speeddialfarm", mSpeedDialFarmPage);

        // Barcode
        BarcodeLauncher.init(this);
    }

    /**
     * Releases one token and calls initialize when none remain. Removal uses equals, which for
     * these plain objects is identity. A token that is already gone still triggers the emptiness
     * check, so a call made after the list is empty calls initialize again.
     */
    private void preInitializationJobFinished(final Object job) {
        mPreInitializationJobs.remove(job);
        if (mPreInitializationJobs.isEmpty()) {
            initialize();
        }
    }

    private void addPreInitJob(Object job) {
        mPreInitializationJobs.add(job);
    }

    /**
     * Hides the splash and detaches it from its parent, so later findViewById calls return null
     * and repeated calls do nothing.
     */
    private void hideSplashView() {
        View splashUI = findViewById(R.id.splash_ui);
        if (splashUI != null) {
            splashUI.setVisibility(View.GONE);
            ViewGroup parent = (ViewGroup) splashUI.getParent();
            parent.removeView(splashUI);
        }
    }

    /**
     * Runs now once initialization has finished; until then the runnable waits for
     * onInitializeFinish.
     */
    private void executeAfterInitializeFinish(Runnable runnable) {
        if (mIsInitializeFinish) {
            runnable.run();
        } else {
            mOnInitializeFinishRunnables.add(runnable);
        }
    }

    /**
     * Runs the queued runnables once; the list is not cleared, but the flag set first keeps new
     * ones from being added. Then asks the favorites adapter to refresh from the server.
     */
    private void onInitializeFinish() {
        mIsInitializeFinish = true;
        for (Runnable runnable : mOnInitializeFinishRunnables) {
            runnable.run();
        }

        AddFavAdapter adapter = new AddFavAdapter(this, false);
        adapter.refreshFromServer();
    }

    /**
     * Builds the full UI once every pre-initialization token is released. The browser fragment
     * becomes the tab manager before the page factories, action bar and bottom bar bind to it; the
     * session decision comes before the launch intent, and a default tab opens only when neither
     * produced one. markInitialized runs near the end so a resume that arrived during startup is
     * replayed against a complete UI.
     */
    private void initialize() {
        final Resources res = getResources();
        mActionBarHeight = res.getDimensionPixelSize(R.dimen.action_bar_height);

        IMEController.init(this);

        // With the library ready, the action bar metrics go to the browser engine; otherwise a
        // default light mode is set.
        if (LibraryManager.getInstance().isReady()) {
            initializeChromiumUi();
        } else {
            // Set a default mode, when libraries aren't initialized.
            SystemUtil.setMode("light");
        }

        ClipboardUtils.init(this);

        EventLogger.initialize();

        SavedPageManager.getInstance().initialize(this);

        // The splash goes away before the main stub is inflated, so the two layouts never show
        // together.
        hideSplashView();
        ViewStub stubToInflate = (ViewStub) findViewById(R.id.stub);
        stubToInflate.inflate();
        SystemUtil.AndroidFullscreenBugWorkaround.install(this);

        long availableMemory = SystemUtil.newInstance().getMemoryClassBytes((ActivityManager)
                getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE));
        // An eighth of the app's memory class goes to the graphics cache. For example, 256 MiB
        // gives 32 MiB. The result is cast to int, so it must stay below 2^31 bytes.
        GenericGraphicsCache.getInstance().setCacheSize((int) (availableMemory / 8));
        // The pages kept in the background across tabs are capped at the tab limit.
        ProxyBrowserView.setMaxTabCount(DeviceInfoUtils.getMaxTabCount());

        // The same BrowserFragment serves as the TabManager, with sessions enabled.
        BrowserFragment fragment = getBrowserFragment();
        fragment.setSessionEnabled(true);
        mTabManager = fragment;
        registerOperaPageFactories(mTabManager);
        SphinxProxy.getInstance().init2(this, mTabManager);
        SwipeGestureHandler.init(fragment);

        mMainFrameDimmer = (Dimmer) findViewById(R.id.main_frame_dimmer);
        mMainFrameDimmerWithoutActionBar = (Dimmer) findViewById(R.id.main_frame_dimmer_without_action_bar);

        final View dragAreaView = findViewById(R.id.drag_area);
        // Clears the black background that continueOnCreate may have set while waiting.
        dragAreaView.setBackgroundResource(0);

        mOmniBar = (AddressBarView) findViewById(R.id.omni_bar);
        mOmniBar.setup(this);

        mActionBar = (ActionBar) findViewById(R.id.action_bar);
        mActionBar.setup();
        mActionBar.attachToParent();
        mActionBar.setSnapController(mTabManager);

        SearchEngineManager.getInstance().addListener(mActionBar);

        mProgressBar = (LoadingProgressBar) findViewById(R.id.loading_progressbar);
        // Progress runs on a 0 to 10000 scale; ProgressBarController takes its percentages of this
        // maximum, so 50% is 5000 and 90% is 9000.
        mProgressBar.setMax(10000);

        mOfflineStorageLoading = (TextView) findViewById(R.id.offline_storage_loading);

        initFullscreenButton();

        // A startup task builds the tab menu unless onTabsMenu has already built it.
        StartupTaskQueue.getInstance().enqueue(new StartupTaskQueue.Task(StartupTaskQueue.TaskType.TabMenu) {
            @Override
            public void run() {
                if (mTabMenuSlidingMenuManager == null) {
                    createTabsMenu();
                }
            }
        });

        DomainManager.getInstance().attach(this);
        VideoUIManager.getInstance().attach(this);

        NewDownloadTip.attach();
        DownloadServiceBridge.getInstance().start();

        final String initialTabUrl = getInitialTabUrl();
        final String initialTabTitle = getInitialTabTitle();

        // beginRestore says whether a previous session is waiting. With a URL in the launch intent
        // the tabs come back silently; otherwise a tip offers the restore, except for a news-flow
        // launch from the shortcut, which drops the pending session instead.
        final boolean shouldRestore = mSessionRestore.beginRestore(
                mTabManager, initialTabUrl, initialTabTitle);

        final boolean shouldRestoreQuietly = shouldRestore && shouldRestoreSessionQuietly();

        if (shouldRestoreQuietly) {
            mSessionRestore.restoreLastState();
        } else if (shouldRestore) {
            final Intent intent = getIntent();
            boolean showSessionRestoreUI = true;
            if (IntentHandler.matchesStrict(IntentHandler.LaunchType.ENTER_NEWSFLOW_MODE, intent,
                    false, false)) {
                String from = intent.getStringExtra("from");
                if ("shortcut".equals(from)) {
                    mSessionRestore.clearPendingState();
                    showSessionRestoreUI = false;
                }
            }

            if (showSessionRestoreUI) {
                showSessionRestoreTip();
            }
        }

        // Handled after the restore decision, so a URL from the intent navigates on top of the
        // restored tabs.
        handleStartIntent();

        // A start with nothing restored and nothing opened gets one tab on the saved start page
        // channel.
        if (mTabManager.getTabCount() == 0) {
            String defaultUrl = StartPageController.buildPageUrl(
                    SettingsManager.getInstance().getInt("start_page_channel"));
            addTab(defaultUrl, OpenSource.UiLink);
        }

        // OR keeps a true already set by handleStartIntent.
        mStartedWithIntent |= handlePendingIntents(shouldRestoreQuietly);
        checkVersionChange();

        // Applies orientation, bar placement and the data permission check now that the views
        // exist.
        screenOrientationChanged();
        updateActionBarPlacement();
        filePermissionsCheck();

        // Only after this do resume, tab-menu requests, onNewIntent and onPostResume act directly
        // instead of deferring.
        mActivityLifecycleHandler.markInitialized();

        EventDispatcher.post(new StartupCompleteEvent());

        setApplicationReady();

        TopUrlManager.getInstance().scheduleLoading();

        ErrorPageLinkManager.getInstance().scheduleLoad();

        SearchSuggestionManager.getInstance().setContext(getApplicationContext());

        CompressionStatsManager.getInstance().register();
        DataUsageManager.getInstance().init(this);

        FavoriteEntryTracker.getInstance().setDataSource(mTabManager);

        DiskStorage.getInstance().init(this);

        TypedHistoryManager.getInstance().attach(this);
        LinkSyncManager.getInstance().onStart();
        getSuggestionListAdapter().setSuggestions(TypedHistoryManager.getInstance().getProvider());

        SplashContentManager.getInstance().register();
        ServiceConfigParser.getInstance().register();

        mBrowserIMEToolBar = findViewById(R.id.browser_ime_tool_bar);
        openWebIconDatabase(this);

        // The action bar is aligned once now and again after every global layout, because its
        // anchor view moves as the layout changes.
        updateActionBarAlignView(UpdateType.UPDATE);
        mActionBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updateActionBarVerticalPosition();
            }
        });

        // Applies the stored fullscreen setting the same way a setting change does, including its
        // FullscreenEvent.
        onFullscreenModeChanged(SettingsManager.getInstance().isFullscreen());

        StartupTaskQueue.getInstance().enqueue(new StartupTaskQueue.Task(StartupTaskQueue.TaskType.LoadPushContentConfig) {
            @Override
            public void run() {
                DrarinoPushedContentManager.getInstance().registerPushedContent(
                        DrarinoPushedContentManager.PushedContentType.SEARCH_HOT_WORDS,
                        SearchHotWordsManager.getInstance());
                ExternalMarketing.getInstance();
                DrarinoPushedContentManager.getInstance().checkPushedContent();
                DrarinoDaemonService.getInstance().preloadIfStale();
            }
        });
        // Migration is offered only on the first start and only when the helper reports it
        // available.
        if (mIsFirstStart) {
            if (MiniMigrationHelper.getInstance().isMigrationAvailable(this))
                MiniMigrationHelper.getInstance().startLoading(this);
        }

        onInitializeFinish();
    }

    /**
     * A launch intent with a URL means the user asked for a page, so the last session comes back
     * without the tip.
     */
    private boolean shouldRestoreSessionQuietly() {
        final Intent intent = getIntent();
        if (!TextUtils.isEmpty(IntentHandler.getUrlFromIntent(intent))) {
            return true;
        }

        return false;
    }

    /**
     * Shows the restore offer as a bottom tip sized by the portrait bottom bar height. Its restore
     * button restores the last state and its close button drops it; both dismiss the tip first if
     * it is still up.
     */
    private void showSessionRestoreTip() {
        final View view = LayoutInflater.from(this).inflate(R.layout.session_restore_tip, null);

        mSessionRestoreTip = new BottomTipManager.BottomTip(BottomTipManager.TipType.SESSION_RESTORE,
                view, SystemUtil.getCurrentActivity().getResources().getDimensionPixelSize(R.dimen.bottom_navigation_bar_height_portrait)) {
            @Override
            public void onHide() {
                mSessionRestoreTip = null;
            }
        };

        view.findViewById(R.id.action_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mSessionRestoreTip != null) {
                    BottomTipManager.dismiss(mSessionRestoreTip);
                }
                mSessionRestore.restoreLastState();
            }
        });
        view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mSessionRestoreTip != null) {
                    BottomTipManager.dismiss(mSessionRestoreTip);
                }
                mSessionRestore.clearPendingState();
            }
        });
        BottomTipManager.show(mSessionRestoreTip);
    }

    /**
     * Closing the tip from outside also drops the pending session, so it can no longer be
     * restored; onTabCountChanged calls this once a second tab exists.
     */
    public void hideBottomTip() {
        if (mSessionRestoreTip != null) {
            BottomTipManager.dismiss(mSessionRestoreTip);
            mSessionRestore.clearPendingState();
        }
    }

    /**
     * Returns the item's URL, unless RecordFacade holds a non-empty extra value for the item,
     * which then replaces it.
     */
    private String getOpenUrl(BaseGridItem gridItem) {
        String url = gridItem.getUrl();
        String deafultUrl = RecordFacade.getInstance().getExtraValue(gridItem.getId(), url);
        if (!"".equals(deafultUrl)) {
            url = deafultUrl;
        }

        return url;
    }

    /**
     * Runs once; later calls do nothing. The FocusEvent carries whether an intent opened something
     * at startup.
     */
    private void setApplicationReady() {
        if (!mApplicationReady) {
            mApplicationReady = true;
            EventDispatcher.post(new FocusEvent(mStartedWithIntent));
        }
    }

    /**
     * Handles the intent that created the activity; relaunches from recents are skipped. Shortcut,
     * search-mode and news-flow intents, and intents without a URL, go to the front of the pending
     * list. A URL opens in the current tab, unless private mode is on and the intent is not an APK
     * view: then a start page tab is added first and the request follows it.
     */
    private void handleStartIntent() {
        final Intent intent = getIntent();

        IntentHandler.closeSystemDialogs(this, intent);
        IntentHandler.recordLaunchSource(intent);

        /* When launched through the history screen, don't re-execute the intent. */
        if (intent == null || (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            return;
        }

        if (IntentHandler.matches(IntentHandler.LaunchType.HOMESCREEN_SHORTCUT, intent)
                || IntentHandler.matchesStrict(IntentHandler.LaunchType.ENTER_SEARCH_MODE, intent, true, false)
                || IntentHandler.matchesStrict(IntentHandler.LaunchType.ENTER_NEWSFLOW_MODE, intent, true, false)) {
            IntentHandler.addFlag(intent, 1);
            mPendingIntentList.add(0, intent);
            return;
        }

        final String url = IntentHandler.getUrlFromIntent(intent);
        intent.getAction();
        if (TextUtils.isEmpty(url)) {
            mPendingIntentList.add(0, intent);
            return;
        }

        final boolean useTabInCurrentWindow = IntentHandler.isApkViewIntent(intent)
                || !mTabManager.isPrivateMode();

        if (useTabInCurrentWindow) {
            EventDispatcher.post(new NavigationRequest(url, OpenSource.External));
        } else {
            addTab(StartPageController.buildPageUrl(1), OpenSource.External);
            EventDispatcher.post(new NavigationRequest(url, OpenSource.External));
        }

        mStartedWithIntent = true;
    }

    /**
     * Switches the start page in place when the current tab shows an app page (one with a
     * navigation state) that does not report isSecure. Otherwise, including when there is no tab,
     * a start page tab at that index is added on the next main-loop turn.
     */
    private void showStartPageFragment(final int index) {
        final String pageUrl = StartPageController.buildPageUrl(index);
        final Tab tab = mTabManager.getCurrentTab();
        if (tab == null || tab.getNavigationState() == null || tab.isSecure()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    addTab(pageUrl, OpenSource.UiLink);
                }
            });
        } else {
            closePopupIfNeeded(false);
            mStartPage.setCurrentPage(index);
        }
    }

    private boolean isEarlyFinish() {
        return mEarlyFinish;
    }

    /**
     * Handle any intent objects that have been queued for this activity.
     *
     * @param restoredState True if the session has been restored quietly, false otherwise.
     * @return Whether an intent was processed.
     */
    private boolean handlePendingIntents(boolean restoredState) {
        // Every queued intent is handled, even after one has succeeded, and the list is cleared
        // afterwards.
        boolean result = false;
        for (Intent intent : mPendingIntentList) {
            result |= mIntentResolver.handleIntent(intent, restoredState);
        }
        mPendingIntentList.clear();
        return result;
    }

    /**
     * Runs the operations queued while paused, then clears the list; it is only called after
     * resume, so handleFragmentOperation executes them instead of queuing them again.
     */
    private void handlePendingFragmentOperations() {
        for (FragmentOperation operation : mPendingFragmentOperation) {
            handleFragmentOperation(operation);
        }
        mPendingFragmentOperation.clear();
    }

    private void handleFragmentOperation(FragmentOperation operation) {
        // While the activity is paused, queue the operation; immediate ones go first.
        if (mActivityLifecycleHandler.isPaused2()) {
            if (operation.getImmediate()) {
                mPendingFragmentOperation.add(0, operation);
            } else {
                mPendingFragmentOperation.add(operation);
            }
        } else {
            // Open menus and popups are closed so they do not cover the new fragment.
            hideCurrentMenu();
            hidePopupMenu();

            operation.execute(getSupportFragmentManager());
        }
    }

    private boolean startCheckingPushedContent() {
        FavoritesManager.getInstance().importPreinstalled(this);
        return false;
    }

    private OperaApplication getOperaApplication() {
        return (OperaApplication) getApplication();
    }

    /**
     * Runs the permission task over the app data directory unless "file_permissions_checked" is
     * set.
     */
    private void filePermissionsCheck() {
        final SettingsManager settings = SettingsManager.getInstance();
        if (settings.getBoolean("file_permissions_checked")) {
            return;
        }

        final String dataDir = getApplicationInfo().dataDir;
        new ClearAppDataTask(dataDir).execute();
    }

    /**
     * Time, date and time zone changes become DayChangedEvent posts.
     */
    static class IntentEventReceiver extends BroadcastReceiver {
        private IntentEventReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            EventDispatcher.post(new DayChangedEvent(context, intent));
        }
    }

    /**
     * A new version code is reported as a successful upgrade. The stored code is rewritten to the
     * current one when the version changed or either update flag is set.
     */
    private void checkVersionChange() {
        boolean newVersion = SettingsManager.getInstance().getInt("version_code") != DeviceInfoUtils.getAppVersionCode(this);
        boolean needsConfigUpdate = SettingsManager.getInstance().getBoolean("config_update_needed");
        boolean delayOpusUpdate = SettingsManager.getInstance().getBoolean("delayed_update");

        if (newVersion)
            UpgradeManager.getInstance().reportUpgradeSuccess();

        if (newVersion || needsConfigUpdate || delayOpusUpdate) {
            SettingsManager.getInstance().setInt("version_code", DeviceInfoUtils.getAppVersionCode(this));
        }
    }

    /**
     * Posts the DESTROY lifecycle event first, while everything still exists. An early finish
     * stops right after super.onDestroy. Otherwise the tab manager is released, every receiver
     * unregistered, the main event group and bus cleared, the main activity reference reset and
     * the process killed.
     */
    @Override
    public void onDestroy() {
        sendLifecycleEvent(LifecycleEvent.AppState.DESTROY);
        if (!isEarlyFinish()) {
            WebViewUtils.destroySharedWebView();
            UpgradeManager.getInstance().onResume();
        }

        // The restart is scheduled before the teardown, so a relaunch requested by RelaunchEvent
        // still happens.
        if (mNeedRelaunch)
            DrarinoUtils.scheduleRestart(this);

        super.onDestroy();

        if (mEarlyFinish) {
            mEarlyFinish = false;
            return;
        }

        if (mTabManager != null)
            ((BrowserFragment) mTabManager).release();

        CrashExtrasProvider.setLifecycleStatus("Destroying");
        for (BroadcastReceiver receiver : mBroadcastReceiverSet) {
            unregisterReceiver(receiver);
        }
        mBroadcastReceiverSet.clear();

        EventDispatcher.clear(EventDispatcher.Group.Main);
        ThreadEventBus.unregisterAll(ThreadEventBus.ThreadType.Main);
        SystemUtil.setMainActivity((OperaMainActivity) null);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Saves the start page index and whether the current tab is pinned only once initialize has
     * finished. The lifecycle handler pauses before the stores flush, so
     * pauseAfterFullyInitialized shuts the session down first. A finishing activity records its
     * exit time and runs onStop and onDestroy directly.
     */
    @Override
    public void onPause() {
        if (mApplicationReady) {
            SettingsManager.getInstance().setInt("start_page_state", mStartPage.currentPageIndex());
            mSessionRestore.setCurrentTabIsOperaPage(mTabManager.getCurrentTab().isPinned());
        }

        if (mTabLoadingBlocker != null) {
            closeFolderPopupIfNeeded(false);
        }

        CrashExtrasProvider.setLifecycleStatus("Pausing");
        mActivityLifecycleHandler.pause();

        DeviceInfoUtils.saveState();
        FavoriteStore.getInstance().flushSave();
        HistoryManager.getInstance().flushSave();
        UserInfo.getInstance().flush();
        SearchHistory.getInstance().flush();
        super.onPause();
        CrashExtrasProvider.setLifecycleStatus("Paused");

        if (isFinishing()) {
            SettingsManager.getInstance().setLong("last_exit_time", System.currentTimeMillis());
            onStop();
            onDestroy();

            Check.onExit();
        }
        // Marked last, so listeners added during the pause are not told the activity is resumed.
        mInBackground = true;
    }

    /**
     * Pause work that needs the full UI, in order: session shutdown, popup close, edit unlock,
     * cookie sync stop, duration and orientation reports, the PAUSE event, the accessibility
     * restore and finally the status listeners.
     */
    private void pauseAfterFullyInitialized() {

        mSessionRestore.shutdown();

        hidePopupMenu();

        EventDispatcher.post(new EditLockEvent(false));

        CookieSyncManager.getInstance().stopSync();

        BrowseDurationTracker.reportBrowseDuration();
        BrowseDurationTracker.reportDayNightDuration();
        reportOrientationPV(mPortrait);
        EventLogger.onExit(this);

        sendLifecycleEvent(LifecycleEvent.AppState.PAUSE);

        OperaMainActivity.AccessibilityWorkaround.restoreAccessibilityState(this);
        notifyPause();
    }

    /**
     * The lifecycle handler is marked started before the framework's onStart runs.
     */
    @Override
    public void onStart() {
        mActivityLifecycleHandler.onStart();
        super.onStart();
    }

    /**
     * Client info is uploaded on every stop.
     */
    @Override
    public void onStop() {
        ClientInfoUploader.upload();
        mActivityLifecycleHandler.onStop();
        super.onStop();
        CrashExtrasProvider.setLifecycleStatus("Stopped");
    }

    /**
     * Only stamps the current time into mLastOrientationChangedTime.
     */
    private void reportOrientationPV(boolean pageUrl) {
        mLastOrientationChangedTime = System.currentTimeMillis();
    }

    /**
     * Also called from initialize. The suggestion animation is ended before the button set is
     * updated, because updateActionBarButtonSet returns early while it runs.
     */
    private void screenOrientationChanged() {
        mPortrait = DeviceInfoUtils.isPortrait(this);
        // The tab menu, omnibox and suggestion list take their layout from the resources; the
        // bottom bar shows in portrait only, where the action bar hides its navigation buttons.
        if( mOperaMenu != null )
            mOperaMenu.setPortrait(mPortrait);

        if( mBottomNavigationBar != null )
            mBottomNavigationBar.setShown(mPortrait);

        endSuggestionViewAnimation();
        if (mActionBar != null) {
            mActionBar.setPortrait(mPortrait);
            updateActionBarButtonSet(true);
            updateActionBarDimmerInManageMode();
        }

        updateSuggestionPopup();

        updateSplashUIPortrait();


        hidePopupMenu();

        reportOrientationPV(mPortrait);

        EventDispatcher.post(new TabEvent());
    }

    /**
     * Posts an ActionEvent for the fragment, tagged with the given name.
     */
    private void showFragment(Fragment fragment, ActionEvent.EventType type, String bookmarkTitle) {
        ActionEvent event = new ActionEvent(fragment, type);
        event.setTag(bookmarkTitle);
        EventDispatcher.post(event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        screenOrientationChanged();
    }

    /**
     * Editing means the URL field holds focus.
     */
    public boolean isEditing() {
        View currentFocus = getCurrentFocus();
        return currentFocus != null && currentFocus.getId() == R.id.url_field;
    }

    public boolean isShowingSuggestionAnimation() {
        return mSearchViewAnimation != null;
    }

    /**
     * True while the suggestion animation runs or the URL field holds focus.
     */
    public boolean isInSearchSuggestion() {
        return isShowingSuggestionAnimation() || isEditing();
    }

    /**
     * Leaves editing: hides the keyboard and the suggestion list, moves focus to the main frame,
     * shows the bottom bar when its placement is bottom, and animates the search view away.
     */
    public void unfocusUrlField() {
        IMEController.hideKeyboard(getCurrentFocus());
        dismissSuggestionPopup();
        ((FrameLayout) findViewById(R.id.main_frame)).requestFocus();

        if (mBottomNavigationBar != null && shouldShowBottomNavigationBar())
            mBottomNavigationBar.setShown(true);

        showSuggestionViewAnimation(false, true, null);
    }

    /**
     * Gives the browser engine the action bar height in dips and the same snap threshold for both
     * snap directions. A 72 px bar at density 1.5 becomes 48 dips.
     */
    private void initializeChromiumUi() {
        Resources resources = getResources();
        float barHeight = resources.getDimension(R.dimen.action_bar_height);
        final TypedValue snapThresholdValue = new TypedValue();
        resources.getValue(R.dimen.action_bar_snap_threshold, snapThresholdValue, true);
        float snapRatio = snapThresholdValue.getFloat();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        float barHeightDips = barHeight / displayMetrics.density;
        ChromiumBrowserProxy.getInstance().setActionBarMetrics(barHeightDips, snapRatio, snapRatio);
    }

    /**
     * Back presses are handled in onKeyUp; any back that still reaches the framework sends the
     * whole task to the background instead of finishing.
     */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }

    /**
     * A long back press opens the back-navigation history when the UI is active, no menu is open
     * and no fragment is on the back stack. onKeyDown's startTracking is what makes the framework
     * deliver the long press here.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK && mActivityLifecycleHandler.isActive()
                && mCurrentMenu == null) {

            FragmentManager fm = getSupportFragmentManager();
            int i = fm.getBackStackEntryCount();
            if (i == 0) {
                if (showBackNavstackMenu()) {
                    return true;
                }
            }
        }

        return super.onKeyLongPress(keyCode, event);
    }

    /**
     * Every touch is consumed while tab navigation animates.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mIsTabNavigationAnimating) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Keys other than HOME are consumed while tab navigation animates.
        if (mIsTabNavigationAnimating && event.getKeyCode() != KeyEvent.KEYCODE_HOME) {
            return true;
        }

        // F12 closes the current tab
        if (event.getKeyCode() == KeyEvent.KEYCODE_F12
                && event.getAction() == KeyEvent.ACTION_UP
                && (mCurrentMenu == null)
                && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            // Before the tab closes, editing, the find bar and any popup are closed.
            unfocusUrlField();

            if (mFindInPage != null
                    && mFindInPage.getVisibility() == View.VISIBLE) {
                mFindInPage.closeFind();
            }

            if (mVisiblePopup != null)
                hidePopupMenu();

            closeTab(mTabManager.getCurrentTab());
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Plugins see key releases first. Volume keys are consumed when onKeyDown turned them into
     * paging. Any Throwable from the handling below is caught and the key reported as handled.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (UrlDispatcher2.getInstance().onKeyUp(keyCode, event)) {
            return true;
        }

        if (!event.isLongPress()) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (mLongTextEditView != null
                        && mLongTextEditView.getVisibility() == View.VISIBLE) {
                    mLongTextEditView.dismiss();
                }
                setStartPageAsPortrait();
            }
        }

        // onKeyDown already acted on the press, so the matching release is consumed too.
        if (isInterestedToVolumeKeyEvent()) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                    || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                return true;
            }
        }

        try {
            if (event.isLongPress())
                return super.onKeyUp(keyCode, event);

            switch (keyCode) {
                // MENU closes the find bar and popups, then lets a button receiver take it.
                // Otherwise it toggles the current menu or, when nothing is edited and no fragment
                // screen is open, requests the function menu, first leaving fullscreen for a
                // moment if needed.
                case KeyEvent.KEYCODE_MENU: {
                    // Dismiss the find-in-page view on MENU key
                    if (mFindInPage != null
                            && mFindInPage.getVisibility() == View.VISIBLE) {
                        mFindInPage.closeFind();
                    }

                    if (mVisiblePopup != null) {
                        hidePopupMenu();
                    }

                    if (mButtonReceivers.hasReceiver()) {
                        mButtonReceivers.handleButtonPress();
                        break;
                    }

                    AnimatableMenu menu;
                    menu = mCurrentMenu;

                    if (menu != null) {
                        showOrHideMenu(menu);
                    } else if (!isEditing()) {
                        if (!disallowMenuButton()) {
                            if (mFullscreenMode) {
                                temporaryExitFullscreenUI(new Runnable() {
                                    @Override
                                    public void run() {
                                        EventDispatcher.post(new MenuOpenEvent());
                                    }
                                });
                            } else {
                                EventDispatcher.post(new MenuOpenEvent());
                            }
                            break;
                        } else {
                            BookmarkHistoryFragment.dispatchKey(keyCode);
                        }
                    }
                    break;
                }
                // SEARCH opens the suggestion list unless a fragment screen is on the back stack.
                case KeyEvent.KEYCODE_SEARCH: {
                    if (mActionBar != null && !disallowSearchButton()) {
                        hidePopupMenu();

                        mActionBar.showSuggestions();
                    }

                    break;
                }
                // BACK in priority order: button receivers, the anchored popup, an open menu, the
                // find bar, page fullscreen, the bookmark screen, then tab navigation. A release
                // without tracking is consumed, since its press did not pass through onKeyDown.
                case KeyEvent.KEYCODE_BACK: {
                    if (event.isCanceled()) {
                        break;
                    }

                    // Only a tracked key press is handled here
                    if (!event.isTracking()) {
                        return true;
                    }

                    final BrowserFragment browserFragment = getBrowserFragment();

                    if (mButtonReceivers.handleBackPress()) {
                        // a receiver consumed the press
                    } else if (mVisiblePopup != null) {
                        hidePopupMenu();
                    } else if (mCurrentMenu != null) {
                        if (mTabMenu == mCurrentMenu) {
                            mTabMenu.hideMenu();
                        } else {
                            hideCurrentMenu();
                        }
                    } else if (mFindInPage != null
                            && mFindInPage.getVisibility() == View.VISIBLE) {
                        mFindInPage.closeFind();
                        break;
                    } else if (browserFragment != null && browserFragment.isFullscreen()) {
                        browserFragment.setFullscreen(false);
                    } else if (BookmarkHistoryFragment.dispatchKey(keyCode)) {
                        // let BookmarkHistoryFragment handle this
                    } else if (mTabManager == null) {
                        return super.onKeyUp(keyCode, event);
                    } else {
                        // Tab navigation: an open fragment screen is popped first; a tab that can
                        // go back, or an app page, goes back; a web page without history closes
                        // its tab.
                        final Tab t = mTabManager.getCurrentTab();
                        t.beforeBackNavigation();
                        final BrowserController.OpenSource src = BrowserController.OpenSource.External;

                        // An open main fragment, or a page in the top container (the add page of
                        // the speed dial, a share page), is popped before any page navigation.
                        if (isMainFragmentOpen() || isFragmentOpen(R.id.top_fragment_container)) {
                            getSupportFragmentManager().popBackStackImmediate();
                            break;
                        }

                        boolean newWin = UrlUtils.isInternalUiUrl(t.getUrl());
                        if (t.canGoBack() || newWin) {
                            // While the page loads, back navigates at once, ahead of the popup,
                            // manage-mode and suggestion checks (the tab's isLoading tells it is shown).
                            if (t.getTabController().isBusy()) {
                                t.goBack();
                            } else if (isFolderPopupOpen()) {
                                getSupportFragmentManager().popBackStackImmediate();
                            } else if (mIsFavoriteManageMode) {
                                EventDispatcher.post(new FlagHolder3(false));
                            } else if (cancelSuggestionViewAnimation(true)) {
                                // nothing
                            } else if (hideWaitingPlaceholder()) {
                                // nothing
                            } else if (newWin && !t.canGoBack()) {
                                // On an app page without history, a scrollable start page is
                                // scrolled back through FlagPair2; otherwise exit follows, by
                                // double press when the exit notice is off, else through the exit
                                // dialog. In news mode the pager is refreshed and the tab goes
                                // back instead.
                                if (onBackKeyUpOnOperaPage(t)) {
                                    // nothing
                                } else if (browserFragment.isHidden() || !isNewsMode()) {
                                    if (canScrollOnOperaPage(1)) {
                                        EventDispatcher.post(new FlagPair2(true, true));
                                    } else if (SettingsManager.getInstance().getBoolean("exit_notify_disabled")) {
                                            scheduleExit();
                                    } else {
                                        showExitNotifyDialog();
                                    }
                                } else {
                                    leaveNewsMode();
                                    t.goBack();
                                }
                            } else {
                                t.goBack();
                            }
                        } else {
                            closeTab(t);
                        }
                    }
                    break;
                }
                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                default:
                    return super.onKeyUp(keyCode, event);
            }

        } catch( Throwable e ) {

        }
        return true;
    }


    /**
     * Asks before exiting, with options to clear browsing records and to stop asking. OK stores
     * the clear choice, clears records when it is checked, sets the never-notify flag only when
     * checked (unchecking never resets it) and exits. Both buttons dismiss the dialog.
     */
    private void showExitNotifyDialog() {
        final OperaDialog dialog = new OperaDialog(this);

        final DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    CheckBox cb1 = (CheckBox) dialog
                            .findViewById(R.id.exit_clear_browser_records_button);
                    boolean clearRecords = cb1.isChecked();

                    if (clearRecords) {

                        EventDispatcher.post(new ClearBrowsingDataEvent());
                        UrlHistory.getInstance().clear();
                    }

                    SettingsManager.getInstance().setBoolean("clear_records_on_exit", clearRecords);
                    EventLogger.logIdWithExtra(EventLogger.Scope.UI, R.id.exit_clear_browser_records_button,
                            EventLogger.toOnOff(clearRecords));

                    CheckBox cb2 = (CheckBox) dialog
                            .findViewById(R.id.exit_never_notify_button);
                    boolean neverNotifyAgain = cb2.isChecked();
                    if (neverNotifyAgain) {
                        SettingsManager.getInstance().setBoolean("exit_notify_disabled", neverNotifyAgain);
                    }
                    EventLogger.logIdWithExtra(EventLogger.Scope.UI, R.id.exit_never_notify_button,
                            EventLogger.toOnOff(neverNotifyAgain));

                    handleExit();

                }

                dialogInterface.dismiss();
            }
        };

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        dialog.setTitle(R.string.exit_browser_title);

        dialog.setCustomView(inflater.inflate(R.layout.exit_notify_dialog_content, null));

        dialog.applyDefaultStyle();

        dialog.setPositiveButton(R.string.ok_button, l);
        dialog.setNegativeButton(R.string.cancel_button, l);

        dialog.show();

        // The clear-records box starts from the stored choice; it is set after show().
        final CheckBox checkBox = (CheckBox) dialog
                .findViewById(R.id.exit_clear_browser_records_button);
        // Default state of the check-box
        checkBox.setChecked(SettingsManager.getInstance().getBoolean("clear_records_on_exit"));
    }

    /**
     * Offers the smart no-image choices through a picker dialog posted as a FolderPickerEvent.
     */
    private void showSmartNoImageModeDialog() {
        ChoiceDialogFragment itemPickerDialog = ChoiceDialogFragment
                .newInstance(getResources().getString(
                        R.string.smart_no_image_title), "smart_no_image");
        EventDispatcher.post(new FolderPickerEvent(itemPickerDialog));
    }

    /**
     * Plugins first. Volume keys become VolumeKeyEvent posts when volume navigation applies, with
     * true for volume down and a flag for repeats. Every other key is tracked so its release and
     * long press reach onKeyUp and onKeyLongPress.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (UrlDispatcher2.getInstance().onKeyDown(keyCode, event)) {
            // a plugin has consumed this key event
            return true;
        }

        if (isInterestedToVolumeKeyEvent()) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                EventDispatcher.post(new VolumeKeyEvent(true,
                        event.getRepeatCount() > 0));
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                EventDispatcher.post(new VolumeKeyEvent(false,
                        event.getRepeatCount() > 0));
                return true;
            }
        }

        event.startTracking();
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void addReceiver(ButtonPressProvider.Receiver receiver) {
        mButtonReceivers.addReceiver(receiver);
    }

    @Override
    public void removeReceiver(ButtonPressProvider.Receiver receiver) {
        mButtonReceivers.removeReceiver(receiver);
    }

    /**
     * With the bar at the bottom, the bottom bar shows its own back popup. Otherwise returns false
     * when the tab has no back history, else shows the history popup anchored on the main frame.
     */
    private boolean showBackNavstackMenu() {
        if(mBottomNavigationBar != null && SettingsManager.getInstance().isNavigationBarAtBottom())
            return mBottomNavigationBar.showBackPopup();

        Tab tab = mTabManager.getCurrentTab();
        if (!NavStackViews.isNavAvailable(tab, true)) {
            return false;
        }

        View anchorView = findViewById(R.id.main_frame);
        AnchoredPopup host = NavStackViews.createNavStackView(getBaseContext(), tab, true, anchorView);
        showPopupMenu(host);
        return true;
    }

    /**
     * The menu key does not open the function menu while any fragment screen is on the back stack.
     */
    private boolean disallowMenuButton() {
        return getSupportFragmentManager().getBackStackEntryCount() > 0;
    }

    private boolean disallowSearchButton() {
        return getSupportFragmentManager().getBackStackEntryCount() > 0;
    }

    /**
     * Shows or hides the function menu after closing tips, folder popups and anchored popups and
     * scrolling the page. The menu view is moved among the main frame's children: just above the
     * bottom bar in portrait, just before the action bar wrapper in landscape.
     */
    private void onOperaMenu() {
        cancelDrarinoTip();

        if (mOperaMenu == null) {
            createOperaMenu();
        }

        closePopupIfNeeded(true);
        EventDispatcher.post(new ScrollRequestEvent(null, true));

        // The bottom bar's navigation popups are shown through showPopupMenu, so this closes them.
        hidePopupMenu();

        int actionBarIndex           = -1;
        int bottomBarIndex           = -1;
        int menuIndex                = -1;
        ViewGroup containerViewGroup = (ViewGroup) findViewById(R.id.main_frame);
        View actionbarWrapperView    = findViewById(R.id.action_bar_wrapper);

        for( int i = 0; i < containerViewGroup.getChildCount(); i++ ) {
            View v = containerViewGroup.getChildAt(i);

            if (v == actionbarWrapperView) {
                actionBarIndex = i;
            } else if( v == mBottomNavigationBar ) {
                bottomBarIndex = i;
            }
            else if( v == mOperaMenu ){
                menuIndex = i;
            }
        }

        // The menu sits above the bottom bar in portrait and before the action bar in landscape
        int newIndex  = mPortrait ? bottomBarIndex + 1 : actionBarIndex - 1;
        // Landscape example: children [content, wrapper, bottom bar, menu] give actionBarIndex 1
        // and newIndex 0, so the menu is removed and added at index 1, giving [content, menu,
        // wrapper, bottom bar].
        if( menuIndex != newIndex ) {
            containerViewGroup.removeView(mOperaMenu);
            containerViewGroup.addView(mOperaMenu, mPortrait ? newIndex: actionBarIndex);
        }
        showOrHideMenu(mOperaMenu);
    }

    /**
     * The first request creates the menu and retries once after its layout. Later requests leave
     * fullscreen for a moment, close the function menu without animation and toggle the tab menu.
     */
    private void onTabsMenu() {
        if (mTabMenuSlidingMenuManager == null) {
            createTabsMenu();
            // Retry once the newly created tab menu has been laid out
            ViewUtils.addOneShotLayoutListener(mTabMenu.getView(), new ViewUtils.LayoutListener() {
                @Override
                public void onLayout() {
                    onTabsMenu();
                }
            });
            return;
        }
        temporaryExitFullscreenUI(null);

        if (mCurrentMenu == mOperaMenu) {
            hideCurrentMenu(null, false);
        }

        mTabMenuSlidingMenuManager.toggleMenu(true);
    }

    /**
     * Opens a dialog with the page title preselected, for naming a new search engine at url.
     */
    private void showAddSearchEngineDialog(String url, String title) {
        EditText editText = new EditText(this);
        editText.setText(title);
        editText.setSelectAllOnFocus(true);
        AddSearchEngineDialog dialog = new AddSearchEngineDialog(this);
        dialog.setupSearchEngineDialog(editText, url);
        dialog.show();
    }

    public void hideCurrentMenu() {
        hideCurrentMenu(null, true);
    }

    /**
     * Removes the menu's layer from every dimmer, animates the menu out and, when done, turns the
     * action bar's menu visibility off and runs onHidden. mCurrentMenu is cleared at once, not
     * after the animation, so a following showMenu or showOrHideMenu sees no menu.
     */
    private void hideCurrentMenu(final Runnable onHidden, boolean shouldAnimate) {
        if (mCurrentMenu == null) {
            return;
        }

        mMainFrameDimmer.removeLayer(mMenuDimmerListener, shouldAnimate);
        mMainFrameDimmerWithoutActionBar.removeLayer(mMenuDimmerListener, shouldAnimate);
        if (mBottomNavigationBarDimmer != null) {
            mBottomNavigationBarDimmer.removeLayer(mMenuDimmerListener, shouldAnimate);
        }


        mCurrentMenu.runWithAnimation(new Runnable() {
            @Override
            public void run() {
                mActionBar.setActionBarVisible(false, false);
                if (onHidden != null) {
                    onHidden.run();
                }
            }
        }, shouldAnimate);

        mCurrentMenu = null;
    }

    /**
     * Resets the menu, hides the keyboard and any other menu, then attaches the new one with the
     * focused view. Only the function menu dims the page.
     */
    private void showMenu(AnimatableMenu menu) {
        menu.hide();
        View currentFocus = getCurrentFocus();
        IMEController.hideKeyboard(currentFocus);
        hideCurrentMenu();

        mCurrentMenu = menu;
        mCurrentMenu.attach(currentFocus);
        // Only the function menu dims the page; portrait dims the action bar and the bottom bar's
        // pages too, landscape uses the dimmer that leaves the action bar uncovered.
        if (mCurrentMenu instanceof OperaFunctionMenu) {
            int dimmerColor = getResources().getColor(R.color.dimmer);
            (mPortrait ? mMainFrameDimmer : mMainFrameDimmerWithoutActionBar).showWithColorAnimated(mMenuDimmerListener, dimmerColor);
            if (mBottomNavigationBarDimmer != null) {
                mBottomNavigationBarDimmer.showWithColor(mMenuDimmerListener, dimmerColor);
            }
        }
    }

    /**
     * Requesting the shown menu closes it; any other menu replaces it.
     */
    private void showOrHideMenu(AnimatableMenu menu) {
        if (mCurrentMenu == menu) {
            hideCurrentMenu();
        } else {
            showMenu(menu);
        }
    }

    /**
     * Creates the bottom bar the first time bottom placement is on, binding it to the tabs and
     * showing it in portrait only; afterwards only its hide permission follows the setting. The
     * action bar buttons and function menu are updated to match and a PlacementChangedEvent is
     * posted.
     */
    private void updateActionBarPlacement() {
        boolean isBottom = SettingsManager.getInstance().isNavigationBarAtBottom();
        if (isBottom && mBottomNavigationBar == null) {
            ViewStub stub = (ViewStub)findViewById(R.id.bottom_navigation_bar_stub);
            mBottomNavigationBar = (BottomNavigationBar) stub.inflate();
            mBottomNavigationBar.onBarShown();
            mBottomNavigationBar.bindTabManager(mTabManager);
            mBottomNavigationBar.setShown(mPortrait);
        }
        if (mBottomNavigationBar != null) {
            mBottomNavigationBar.setHideEnabled(isBottom);
            mBottomNavigationBarDimmer = (Dimmer) findViewById(R.id.bottom_navigation_bar_dimmer);
        }
        updateActionBarButtonSet(true);
        if (mOperaMenu != null) {
            mOperaMenu.setBottomNavigation(isBottom, false);
        }
        EventDispatcher.post(new PlacementChangedEvent());
    }

    /**
     * A non-cancelable dialog whose only button ends the process.
     */
    private void showStartFailedDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(android.R.string.dialog_alert_title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                System.exit(0);
            }
        });
        builder.show();
    }

    /**
     * Shares the current page: the tab's referrer fills the share text's placeholder and the
     * event's first field.
     */
    @Override
    public void onShare() {
        hideCurrentMenu();
        Tab tab = mTabManager.getCurrentTab();
        String text = getResources().getString(R.string.share_page_string, tab.getReferrer());
        EventDispatcher.post(new FavoriteShareEvent(tab.getReferrer(), tab.getUrl(), text));
    }

    private void onShowStartPage(int pageIndex) {
        hideCurrentMenu();
        mStartPage.selectPage(pageIndex);
    }

    public void onShowDownloads() {
        showDownloads(null);
    }

    /**
     * Replaces the shown popup by adding the new one to drag_area. The old one is only dismissed
     * here; its PopupDismissEvent clears the field only if the field still points to it.
     */
    public void showPopupMenu(AnchoredPopup popup) {
        hidePopupMenu();

        mVisiblePopup = popup;
        ((FrameLayout)findViewById(R.id.drag_area)).addView(mVisiblePopup);
    }

    /**
     * Dismisses the popup; mVisiblePopup stays set until its PopupDismissEvent arrives.
     */
    public void hidePopupMenu() {
        if (mVisiblePopup != null) {
            mVisiblePopup.dismiss();
        }
    }

    public AnchoredPopup getPopup() {
        return mVisiblePopup;
    }

    private void onPopupRemoved() {
        mVisiblePopup = null;
    }

    /**
     * Hides and forgets the loading blocker, if there is one.
     */
    private void removeStartPageDimmer() {
        if (mTabLoadingBlocker != null) {
            mMainFrameDimmer.hide(mTabLoadingBlocker);
            mTabLoadingBlocker = null;
        }
    }

    /**
     * Dialogs go through the fragment operation queue, so a dialog requested while paused appears
     * after resume.
     */
    void showDialog(DialogFragment dialog) {
        handleFragmentOperation(new FragmentDialogOperation(dialog));
    }

    /**
     * Creates the find bar on first use from the action bar, toggles the soft keyboard and
     * switches the action bar to its find overlay.
     */
    @Override
    public void onShowFindInPage() {
        if (mFindInPage == null) {
            createFindInPage();
        }
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        mActionBar.setOverlayState(ActionBar.OverlayState.FindInPage);
    }

    @Override
    public void onShowSettings() {
        showSettings(null, -1, true);
    }

    /**
     * The RunnableEvent first closes popups, menus and the back stack in onCloseAllPopups, then
     * its runnable adds the settings screen; -1 requests the animated add, 0 the plain one.
     */
    public void showSettings(final SettingsAdapter.SectionType section, final int args, final boolean mIsWithAnimation) {
        EventDispatcher.post(new RunnableEvent(new Runnable() {
            @Override
            public void run() {
                EventDispatcher.post(new AddContainerRequest(SettingsFragment2.newInstance(section, args), mIsWithAnimation ? -1 : 0));
            }
        }));
    }

    public void onShowBookmarkHistory() {
        EventDispatcher.post(new AddContainerRequest(new BookmarkHistoryFragment(), AddContainerRequest.EventType.Add));
    }

    public void onShowSavedPage() {
        Tab tab = null;
        // The current tab is saved only when its URL is a document URL and not an app page.
        if (SavedPageUtils.isDocumentUrl(mTabManager.getCurrentTab().getUrl()) && !UrlUtils.isInternalUiUrl(mTabManager.getCurrentTab().getUrl())) {
            tab = mTabManager.getCurrentTab();
        }
        // The saved pages are the third page (index 2) of the bookmarks and history screen. A web
        // page in the current tab is saved after it is shown, so that the first save's folder
        // dialog, which the save waits for, stands above the screen.
        EventDispatcher.post(new AddContainerRequest(new BookmarkHistoryFragment(2), AddContainerRequest.EventType.Add));
        if (tab != null) {
            saveForOffline(tab, tab.getUrl());
        }
    }

    /**
     * Drops the saved session so the next start restores nothing, then finishes.
     */
    private void discardStateAndFinish() {
        mSessionRestore.discardSession();
        finish();
    }

    @Override
    public void onExit() {
        hideCurrentMenu();
        handleExit();
    }

    /**
     * With downloads running it asks first; either button logs the choice, posts ExitEvent with it
     * and finishes, so cancel also exits while telling listeners no. Without downloads it posts
     * ExitEvent(false) and finishes at once.
     */
    private void handleExit() {
        if (DownloadTaskManager.getInstance().hasInProgress()) {
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    boolean isYes = i == DialogInterface.BUTTON_POSITIVE;
                    EventLogger.logRecord(EventLogger.Scope.UI, true, EventLogger.EventName.DOWNLOAD_BACKGROUND_DIALOG.getString(), isYes ? "1" : "0");
                    DrarinoStatsReporter.logEvent(new DownloadDialogEvent(DownloadDialogEvent.DownloadDialogType.DOWNLOAD_BACKGROUND_DIALOG, isYes));
                    EventDispatcher.post(new ExitEvent(isYes));
                    dialogInterface.dismiss();
                    discardStateAndFinish();
                }
            };
            OperaDialog dlg = new OperaDialog(this);
            dlg.setTitle(R.string.confirmation_prompt);
            dlg.setMessage(R.string.exit_download_confirm_message);
            dlg.setPositiveButton(R.string.ok_button, clickListener);
            dlg.setNegativeButton(R.string.cancel_button, clickListener);
            dlg.setCanceledOnTouchOutside(false);
            dlg.show();
        } else {
            EventDispatcher.post(new ExitEvent(false));
            discardStateAndFinish();
        }
    }

    private void onExitCancelled() {
        mNeedRelaunch = false;
    }

    /**
     * Double press to exit: the first call sets mExitEnabled and shows a toast, a second within
     * 2000 ms exits. Presses at 0 ms and 1500 ms exit; at 0 ms and 2500 ms the flag was reset at
     * 2000 ms, so the second press only shows the toast again. If posting fails, the flag stays
     * off.
     */
    private void scheduleExit() {
        if (mDisableExitTask == null) {
            mDisableExitTask = new Runnable() {
               @Override
               public void run() {
                   mExitEnabled = false;
               }
            };
        }

        if (!mExitEnabled) {
            if (mHandler.postDelayed(mDisableExitTask, 2000)) {
                mExitEnabled = true;
                OpThemedToast.makeText(getBaseContext(), R.string.press_back_again_and_exit, Toast.LENGTH_SHORT).show();
            }
        } else {
            handleExit();
        }
    }

    /**
     * Closes the function menu only when it is the menu shown.
     */
    @Override
    public void requestHideMenu(boolean shouldAnimate) {
        if (mCurrentMenu == mOperaMenu) {
            hideCurrentMenu(null, shouldAnimate);
        }
    }

    /**
     * Stores night mode and plays a full-screen transition over drag_area. The orientation is
     * pinned to the current one during the transition and restored afterwards. The status bar
     * color changes before the transition when night mode turns on, and after it when night mode
     * turns off.
     */
    public void setNightMode(final boolean enabled) {
        SettingsManager.getInstance().setNightMode(enabled);
        final NightModeCutScenes cutScenes = (NightModeCutScenes) getLayoutInflater().inflate(R.layout.nightmode_cut_scenes, null);
        FrameLayout dragArea = (FrameLayout) findViewById(R.id.drag_area);
        final FrameLayout dragAreaFinal = dragArea;
        dragAreaFinal.addView(cutScenes);
        final int originalRequestedOrientation = getRequestedOrientation();
        setRequestedOrientation(DeviceInfoUtils.getScreenOrientationCode(this));
        cutScenes.playTransition(enabled, new Runnable() {
            @Override
            public void run() {
                dragAreaFinal.removeView(cutScenes);
                OperaMainActivity.this.setRequestedOrientation(originalRequestedOrientation);
                if (!enabled) {
                    updateStatusBarColor();
                }
            }
        });
        EventDispatcher.post(new NightModeState(enabled));
        WebViewUtils.setEnabled(enabled);
        if (enabled) {
            updateStatusBarColor();
        }
    }

    /**
     * Lollipop and later color the window's status bar and keep light icons; KitKat colors the
     * placeholder view under the translucent bar; earlier versions are left unchanged.
     */
    public void updateStatusBarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getStatusBarColor());
            trySetDarkStatusIcon(false);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            findViewById(R.id.status_bar).setBackgroundColor(getStatusBarColor());
        }
    }

    /**
     * Sets or clears a vendor-specific dark status bar text flag through reflection; returns false
     * when the vendor class, field or method is missing.
     */
    private boolean setMiuiStatusBarTextDark(boolean dark) {
        Window window = getWindow();
        try {
            Class<?> clazz = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            int darkModeFlag = clazz.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE").getInt(clazz);
            Method extraFlagField = window.getClass().getMethod("setExtraFlags", int.class, int.class);
            extraFlagField.invoke(window, dark ? darkModeFlag : 0, darkModeFlag);
            return true;
        } catch (Exception e) {
            //ignore
        }
        return false;
    }

    /**
     * Night mode color first, then the device-specific color when DeviceInfoUtils reports that
     * device, else the default color.
     */
    private int getStatusBarColor() {
        int resId;
        if (SettingsManager.getInstance().isNightMode()) {
            resId = R.color.status_bar_night;
        } else if(DeviceInfoUtils.isMeizu()){
            resId = R.color.status_bar_meizu;
        } else {
            resId = R.color.status_bar;
        }
        return getResources().getColor(resId);
    }

    /**
     * Removes the loading blocker when the tab shows an app page, stops loading and posts
     * StopEvent(false), which resets the progress bar.
     */
    @Override
    public void onStopLoading() {
        Tab tab = mTabManager.getCurrentTab();
        if (tab.getNavigationState() != null) {
            removeStartPageDimmer();
        }
        tab.stopLoading();
        EventDispatcher.post(new StopEvent(false));
    }

    /**
     * On the start page the news pager reloads its current page; any other page reloads the tab.
     */
    @Override
    public void onReload() {
        hideCurrentMenu();
        if (UrlUtils.isStartpageUrl(mTabManager.getCurrentTab().getUrl())) {
            NewsFlowPager nwp = getCurrentStartPageNewsMainView();
            if (null != nwp) {
                nwp.reloadCurrentPage();
            }
        } else {
            mTabManager.getCurrentTab().reload();
        }
    }

    public void reloadCurrentPage() {
        mTabManager.getCurrentTab().reload();
    }

    /**
     * Off-road mode changes the way pages load, so the current page loads again in the new mode.
     */
    public void onOffRoadModeChanged() {
        reloadCurrentPage();
    }

    /**
     * Text changes query suggestions only while the field is being edited, so URL updates made by
     * code do not.
     */
    @Override
    public void onOmniTextChange(final CharSequence text) {
        if (isEditing()) {
            querySuggestions(text.toString());
        }
    }

    /**
     * A paste while not editing opens the suggestion view.
     */
    @Override
    public void onOmniTextPaste() {
        if (!isEditing()) {
            mActionBar.showSuggestions();
        }
    }

    /**
     * Focus closes any menu, opens the suggestion popup, closes folder popups, keeps the bottom
     * bar from hiding on the start page and queries suggestions 100 ms later with the field's text
     * at that moment. Losing focus restores the bar's hide rule from the setting.
     * StopEvent(!focused) resets the progress bar on focus and restores it on blur.
     */
    @Override
    public void onOmniFocus(boolean focused) {
        if (focused) {
            if (mCurrentMenu != null) {
                mCurrentMenu.show();
                hideCurrentMenu();
            }
            initSuggestionPopup();
            closePopupIfNeeded(true);

            if (mBottomNavigationBar != null) {
                if (shouldShowBottomNavigationBar()
                        && UrlUtils.isStartpageUrl(mTabManager.getCurrentTab().getUrl())) {
                    mBottomNavigationBar.setHideEnabled(false);
                }
            }
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    querySuggestions();
                }
            }, 100L);
        } else if (mBottomNavigationBar != null) {
            // The focus left the address bar: the bar comes back as its placement setting says.
            mBottomNavigationBar.setHideEnabled(SettingsManager.getInstance().isNavigationBarAtBottom());
        }

        EventDispatcher.post(new StopEvent(!focused));
    }

    /**
     * Creates the popup on first use, shown under the action bar in non-search mode, with a list
     * that hides the keyboard on any scroll state change; an existing popup is cleared instead.
     * Either way bottom tips are hidden and SearchMenuEvent(true) is posted.
     */
    private void initSuggestionPopup() {
        if (mSuggestionPopup == null) {
            mSuggestionPopup = createSuggestionPopup();

            mSuggestionPopup.setSearchMode(false);
            mSuggestionPopup.show(mActionBar);
            mSuggestionPopup.getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    IMEController.hideKeyboard(mOmniBar);
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                        int visibleItemCount, int totalItemCount) {
                }
            });
            mSuggestionPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    mSuggestionPopup = null;
                }
            });
        } else {
            clearSuggestions();
        }

        BottomTipManager.setHidden(true);

        EventDispatcher.post(new SearchMenuEvent(true));
    }

    private SuggestionPopup2 createSuggestionPopup() {
        boolean datachOverlapping = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
        return SuggestionPopup2.create(mActionBar.getContext(), getSuggestionListAdapter(),
                !datachOverlapping, datachOverlapping);
    }

    private SearchEngineProvider getSearchEngineProvider() {
        return SearchEngineManager.getProvider(Location.OMNI_BAR);
    }

    /**
     * Dismisses the popup, whose listener clears the field, shows bottom tips again and posts
     * SearchMenuEvent(false).
     */
    private void dismissSuggestionPopup() {
        if (null != mSuggestionPopup) {
            mSuggestionPopup.dismiss();
            BottomTipManager.setHidden(false);
            EventDispatcher.post(new SearchMenuEvent(false));
        }
    }

    private boolean shouldShowBottomNavigationBar() {
        return SettingsManager.getInstance().isNavigationBarAtBottom();
    }

    void closeFolderPopupIfNeeded(boolean shouldAnimate) {
        if (isFolderPopupOpen()) {
            EventDispatcher.post(new FlagEvent(shouldAnimate));
        }
    }

    private void closePopupIfNeeded(boolean shouldAnimate) {
        closeFolderPopupIfNeeded(shouldAnimate);
    }

    public boolean isFolderPopupOpen() {
        return isFragmentOpen(R.id.favorite_folder_popup);
    }

    public boolean isMainFragmentOpen() {
        return isFragmentOpen(R.id.main_fragment_container);
    }

    /** The screen open over the page (downloads, settings, ...), or null when the page shows. */
    public Fragment getActiveOverlay() {
        return isMainFragmentOpen()
                ? getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) : null;
    }

    /**
     * A container counts as open only when the back stack is non-empty and its fragment is
     * visible.
     */
    private boolean isFragmentOpen(int containerId) {
        FragmentManager fm = getSupportFragmentManager();
        final Fragment uiFragment = fm.findFragmentById(containerId);
        return fm.getBackStackEntryCount() > 0 && uiFragment != null && uiFragment.isVisible();
    }

    @Override
    public void onOmniEditDone() {
        unfocusUrlField();
    }

    @Override
    public void onGo(CharSequence text, BrowserController.OpenSource originOfAddress) {
        onGo(text, originOfAddress, NavigationRequest.Disposition.CURRENT_TAB);
    }

    /**
     * Leaves editing, marks the tab's usage as input and turns a non-web string into a search URL
     * from the omnibar engine, which also changes the source to SearchQuery. The "smart_search"
     * setting is passed inverted.
     */
    public void onGo(CharSequence text, BrowserController.OpenSource originOfAddress, NavigationRequest.Disposition necessaryDisposition) {
        unfocusUrlField();

        String url = text.toString();
        mTabManager.getCurrentTab().setUsageAction(UsageTracker.UsageAction.INPUT);

        if (!UrlUtils.isWebUrl(url)) {
            url = SearchEngineManager.getProvider(Location.OMNI_BAR).getActiveSearchEngine()
                    .getSearchUrl(url,
                            !SettingsManager.getInstance().getBoolean("smart_search"));
            originOfAddress = BrowserController.OpenSource.SearchQuery;
        }

        EventDispatcher.post(new NavigationRequest(url, originOfAddress, necessaryDisposition));
    }

    /**
     * Deferred until initialization so the action bar exists. The RunnableEvent closes popups
     * without unfocusing the URL field, then the suggestions open with focus.
     */
    public void onEnterSearchMode() {
        executeAfterInitializeFinish(new Runnable() {

            @Override
            public void run() {
                if (mActionBar != null) {
                    EventDispatcher.post(new RunnableEvent().setUnfocusUrl(false));
                    mActionBar.showSuggestionsFocus(true);
                }
            }

        });

    }

    /**
     * On the start page, selects the channel key that onTabNavigated and onOrientationLockEvent
     * also use; elsewhere opens a news-flow tab from the current one, which onTabNavigated then
     * switches to that channel.
     */
    public void onEnterNewsFlowMode() {
        if (UrlUtils.isStartpageUrl(mTabManager.getCurrentTab().getUrl())) {
            showHeadlineNews("tuijian");
        } else {
            addTab(mTabManager.getCurrentTab(), StartPageController.buildNewsflowUrl(getCurrentStartPageId()), BrowserController.OpenSource.External);
        }
    }

    @Override
    public void onSearch(String text) {
        onSearch(text, NavigationRequest.Disposition.CURRENT_TAB);
    }
    /**
     * Logs the query with its search URL, then navigates to the URL as a SearchQuery.
     */
    public void onSearch(String text, NavigationRequest.Disposition necessaryDisposition) {
        String searchUrl = SearchEngineManager.getProvider(Location.OMNI_BAR).getActiveSearchEngine().getSearchUrl(
                text, !SettingsManager.getInstance().getBoolean("smart_search"));
        EventDispatcher.post(new SearchUrlEvent("addr", text, searchUrl));

        onGo(searchUrl, BrowserController.OpenSource.SearchQuery, necessaryDisposition);
    }


    /**
     * The dashboard is created once; when creation returns null the call does nothing.
     */
    @Override
    public void onDashboard(Rect turboButtonRect) {
        if (mOmniDashboard == null) {
            mOmniDashboard = MenuPopup.create(SystemUtil.getActivity(), R.layout.omni_turbo_dashboard);
        }

        if (mOmniDashboard == null) {
            return;
        }

        mOmniDashboard.setAnchorRect(turboButtonRect);
        hideCurrentMenu();

        showPopupMenu(mOmniDashboard);
    }

    /**
     * Waits until a save folder is selected, then tries to save; a tab that cannot be saved shows
     * a failure toast and updates the saved pages header state. A null tab does nothing.
     */
    private void saveForOffline(final Tab tab, final String url) {
        SavedPageManager.getInstance().ensureFolderSelected(new Runnable() {

            @Override
            public void run() {
                if (tab != null && !tab.canSaveOffline(url)) {
                    OpThemedToast.makeText(getBaseContext(), R.string.savedpage_save_failed, Toast.LENGTH_SHORT).show();
                    SavedPageManager.getInstance().setHeaderStateIfNeeded(true);
                }
            }

        });
    }

	/**
	 * Uses an empty referrer when the tab hides it.
	 */
	private void addToSpeedDial() {
		Tab tab = mTabManager.getCurrentTab();
		addToSpeedDial(tab.shouldHideReferer() ? "" : tab.getReferrer(), tab.getUrl(), tab.getTitle());
	}

	private void addToSpeedDial(final String referer, final String url, final String title) {
		FavoriteManager.getInstance().addFavorite(title, referer, url);
		if (mAddToSpeedDialToast == null)
			mAddToSpeedDialToast = OpThemedToast.makeText(getBaseContext(), getResources().getString(R.string.tooltip_added_to_speed_dial), Toast.LENGTH_SHORT);
		mAddToSpeedDialToast.show();
    }

	/**
	 * The bookmark option needs the bookmarks loaded; every other option is enabled.
	 */
	private boolean isPlusMenuOptionEnabled(int option) {
		if (option == R.string.plus_menu_add_to_bookmark) {
			if (BookmarkManager2.getInstance().isLoaded()) return true;
		} else {
			return true;
		}
		return false;
	}

	/**
	 * The string id doubles as the item's tag; disabled options get the disabled color and take no
	 * clicks.
	 */
	private View createPlusMenuOption(LayoutInflater inflater, MenuPopup plusMenu, int stringId) {
		View option = inflater.inflate(R.layout.popup_menu_item, plusMenu.getItemContainer(), false);
		((TextView) option).setText(stringId);
		((TextView) option).setTag(Integer.valueOf(stringId));

		if (!isPlusMenuOptionEnabled(stringId)) {
			((TextView) option).setTextColor(getResources().getColor(R.color.plus_menu_text_disabled_color));
			option.setEnabled(false);
		}

		return option;
	}

	private void clearSuggestions() {
		if (mSuggestionPopup != null) mSuggestionPopup.clearSuggestions();
	}

	/**
	 * Queries with the URL field's current text.
	 */
	private final void querySuggestions() {
		querySuggestions(mOmniBar.getUrlField().getText().toString());
	}

	private final void querySuggestions(final String query) {
		if (mSuggestionPopup != null) {
			mSuggestionPopup.updateSuggestions(mTabManager.getCurrentTab(), query, Suggestion.Origin.OMNIBAR);
		}
	}

	/**
	 * Logs the selection, then searches for search suggestions or opens the fixed-up URL as typed
	 * input.
	 */
	@Override
	public void onSuggestionClick(Suggestion s) {
		mOmniBar.getUrlField().getText().toString();
		EventDispatcher.post(new ItemSelectedEvent(s));

		final String url = s.getUrl();
		if (s.isSearch()) {
			onSearch(url);
		} else {
			onGo(UrlUtils.fixupUrl(url), BrowserController.OpenSource.Typed);
		}
	}

	/**
	 * Puts the suggestion's URL into the field without navigating, keyboard hidden.
	 */
	@Override
	public void onSuggestionGo(Suggestion s) {
		IMEController.hideKeyboard(getCurrentFocus());
		mOmniBar.setUrlText(s.getUrl(), false);
	}

	/**
	 * Inflates the sliding tab menu once, with the main frame container as the content that
	 * slides. The menu gets the tab limit, tab model and listener, and becomes the action bar's
	 * suggestion holder.
	 */
	private void createTabsMenu() {
		mTabMenuSlidingMenuManager = (SlidingMenuManager) ((ViewStub) findViewById(R.id.tab_menu_slidingmenu_stub)).inflate();
		mTabMenu = (TabMenuView) mTabMenuSlidingMenuManager.findViewById(R.id.tab_menu_main_layout);
		mTabMenuSlidingMenuManager.setContentContainer(mTabMenu);
		mTabMenuSlidingMenuManager.setMenuEnabled(true);
		mTabMenuSlidingMenuManager.setListener((TabMenu) mTabMenu);

		View mainFrame = findViewById(R.id.main_frame_container);

		mTabMenuSlidingMenuManager.setMenuView(mainFrame);

		mTabMenu.setMaxTabs(DeviceInfoUtils.getMaxTabCount());
		mTabMenu.setTabModel(mTabManager);
		((TabMenu) mTabMenu).setSlidingMenuManager(mTabMenuSlidingMenuManager);
		mTabMenu.setListener(this);

		mActionBar.setSuggestionHolder(mTabMenu);
	}

	/**
	 * Inflates and configures the function menu for the tab manager, the tablet flag and the
	 * "opera_browser" setting.
	 */
	private void createOperaMenu() {
		mOperaMenu = (OperaFunctionMenu) ((ViewStub) findViewById(R.id.opera_function_menu_stub)).inflate();
		mOperaMenu.initialize();
		mOperaMenu.setTabManager(mTabManager);
		mOperaMenu.setListener(this);
		boolean isTablet = DrarinoUtils.isTablet();
		mOperaMenu.setTablet(isTablet);
		final boolean operaBrowser = SettingsManager.getInstance().getBoolean("opera_browser");
		mOperaMenu.setOperaBrowser(operaBrowser, true);
	}

	private void createFindInPage() {
		mFindInPage = mActionBar.getFindInPage();
	}

	/**
	 * Only a switch to another tab counts as an operation.
	 */
	@Override
	public void onTabClicked(Tab tab) {
		if (mTabManager.getCurrentTab() != tab) ++mTabMenuOperationCount;
		mTabManager.activateTab(tab);
	}

	public StartPageController getStartPage() {
		return mStartPage;
	}

	/**
	 * URL of the current start page index, or of page 1 before the controller exists.
	 */
	public String getInitialTabUrl() {
		return StartPageController.buildPageUrl(getCurrentStartPageId());
	}

	/**
	 * Title of that page, or the plain start page title before the controller exists.
	 */
	private String getInitialTabTitle() {
		if (mStartPage == null) {
			return getResources().getString(R.string.startpage);
		} else {
			return mStartPage.pageTitleAt(getCurrentStartPageId());
		}
	}

	private int getCurrentStartPageId() {
		return mStartPage != null? mStartPage.currentPageIndex() : 1;
	}

	@Override
	public void onAddTabClicked(Tab srcTab) {
		++mTabMenuOperationCount;
		addNewTab(srcTab);
	}

	private Tab addNewTab(Tab srcTab) {
		return addTab(srcTab, getInitialTabUrl(), BrowserController.OpenSource.UiLink);
	}

	private Tab addTab(String url, BrowserController.OpenSource openSource) {
		return addTab(null, url, openSource);
	}

	/**
	 * The true argument is the same foreground flag that onNavigationRequest passes for foreground
	 * opens.
	 */
	private Tab addTab(Tab srcTab, String url, BrowserController.OpenSource openSource) {
		Tab tab = mTabManager.openTab(srcTab, true, url, openSource);
		return tab;
	}

	public TabManager getTabManager() {
		return mTabManager;
	}

	public ActionBar getOperaActionBar() {
		return mActionBar;
	}

	@Override
	public void onCloseTabClicked(Tab tab) {
		++mTabMenuOperationCount;
		closeTab(tab);
	}

	/**
	 * Closes by the tab's index in the tab list.
	 */
	private void closeTab(Tab tab) {
		mTabManager.closeTab(mTabManager.getTabs().indexOf(tab));
	}


	/**
	 * Leaves a single fresh start page tab. At the tab limit the first tab closes to make room:
	 * with a limit of 30 and 30 tabs open, one closes, the new tab brings it back to 30, then all
	 * others close. The tab menu is in update mode 1 while the tab is added.
	 */
	@Override
	public void onCloseAllTabsClicked() {
		++mTabMenuOperationCount;
		if (mTabManager.getTabCount() >= DeviceInfoUtils.getMaxTabCount()) {
			List<Tab> list = mTabManager.getTabs();
			Tab baseTab = list.get(0);
			closeTab(baseTab);
		}

		if (mTabMenu != null) ((TabMenu) mTabMenu).setUpdateMode(1);
		Tab firstTab = addNewTab(null);
		if (mTabMenu != null) ((TabMenu) mTabMenu).setUpdateMode(0);

		mTabManager.closeOtherTabs(firstTab);
	}

	/**
	 * Resets the operation count, closes folder popups and toggles the tab menu.
	 */
	@Override
	public void onShowTabMenu() {
		mTabMenuOperationCount = 0;
		closePopupIfNeeded(false);
		showOrHideMenu(mTabMenu);
	}

	@Override
	public void onHideTabMenu(TabMenuView tabMenuView) {
		if (mCurrentMenu == tabMenuView) {
			hideCurrentMenu();
		}
	}

	/**
	 * Drops pooled bitmaps and the graphics cache, then lets the tabs free memory.
	 */
	@Override
	public void onLowMemory() {
		PooledBitmap.clearPool();
		GenericGraphicsCache.getInstance().clear();

		if (mTabManager != null) mTabManager.onLowMemory();
	}

	@Override
	public void onTrimMemory(int level) {
		// Caches and the tabs' memory are freed only at moderate or stronger trim levels.
		if (level >= 60/*ComponentCallbacks2.TRIM_MEMORY_MODERATE*/) {
			PooledBitmap.clearPool();
			GenericGraphicsCache.getInstance().clear();
			if (mTabManager != null) mTabManager.onLowMemory();
		}
	}

	/**
	 * Only a real change updates the action bar dimmer and locks or unlocks the tab menu gesture.
	 */
	private void enterFragmentManageMode(boolean enter) {
		if (mIsFavoriteManageMode != enter) {
			mIsFavoriteManageMode = enter;
			updateActionBarDimmerInManageMode();
			if (mTabMenuSlidingMenuManager != null) mTabMenuSlidingMenuManager.setGestureLocked(mIsFavoriteManageMode);
		}
	}

	/**
	 * The dimmer covers the action bar in manage mode, and in portrait only.
	 */
	private void updateActionBarDimmerInManageMode() {
		Dimmer actionBarDimmer = (Dimmer) findViewById(R.id.action_bar_dimmer);
		if (mIsFavoriteManageMode && mPortrait) {
			actionBarDimmer.show(mFavoriteManageDimmerListener);
		} else {
			actionBarDimmer.hide(mFavoriteManageDimmerListener);
		}
	}

	private void updateSuggestionPopup() {
		// A shown list follows the action bar to its new place.
		if (mSuggestionPopup != null && mSuggestionPopup.isShowing()) mSuggestionPopup.show(mActionBar);
	}

	/**
	 * Acts only for tabs that support fullscreen. In the fullscreen UI it shows the bars again,
	 * puts up a dimmer whose tap returns to fullscreen and stores onExit to run once the bars
	 * finish showing; outside it, onExit runs now. For tabs without fullscreen support onExit is
	 * not run.
	 */
	private void temporaryExitFullscreenUI(Runnable onExit) {
		if (mTabManager.getCurrentTab().isFullscreenSupported()) {
			if (mFullscreenMode) {
				enterFullscreenModeUI(false, false, false);
				mMainFrameDimmerWithoutActionBar.show(mFullscreenDimmerListener);
				mFullscreenChangeDelayedRunnable = onExit;
			} else {
				if (onExit != null) {
					onExit.run();
				}
			}
		}
	}

	/**
	 * The exit button leaves fullscreen for a moment; the stop button is fixed in place and stops
	 * loading when the tab is loading.
	 */
	private void initFullscreenButton() {
		DraggableImageView exitFullscreenButton = (DraggableImageView) findViewById(R.id.fullscreen_exit_button);
		exitFullscreenButton.setClickListener(new DraggableImageView.ClickListener() {
			@Override
			public void onClick(View view) {
				temporaryExitFullscreenUI(null);
			}
		});

		DraggableImageView fullscreenStopLoadingButton = (DraggableImageView) findViewById(R.id.fullscreen_stop_loading_button);
		fullscreenStopLoadingButton.setDraggable(false);
		fullscreenStopLoadingButton.setClickListener(new DraggableImageView.ClickListener() {
			@Override
			public void onClick(View view) {
				final Tab tab = OperaMainActivity.this.mTabManager.getCurrentTab();

				if (tab.isLoading()) {
					tab.stopLoading();
				}
			}
		});
	}

	/**
	 * The exit button shows in fullscreen off the start page; the stop button also needs a loading
	 * tab. With fade, each button that differs from its target is made visible and faded, and if
	 * its alpha already equals the target it starts from the other end, so a hidden button at
	 * alpha 1 fades in from 0. Final visibility is set when the fade ends.
	 */
	private void updateFullscreenButton(boolean fullscreen, boolean fade) {
		if (mFullscreenButtonAnimation != null) mFullscreenButtonAnimation.cancel();

		Tab tab = mTabManager.getCurrentTab();
		final boolean visibleExit = fullscreen && !isOnStartPage();
		final boolean visibleStopLoading = visibleExit && tab.isLoading();

		final View exitFullscreenButton = findViewById(R.id.fullscreen_exit_button);
		final View fullscreenStopLoadingButton = findViewById(R.id.fullscreen_stop_loading_button);
		if (fade) {
			List<Animator> animators = new ArrayList<Animator>();
			boolean matchExitButtonState = (visibleExit && exitFullscreenButton.getVisibility() == View.VISIBLE && exitFullscreenButton.getAlpha() == 1.0f) ||
										   (!visibleExit && exitFullscreenButton.getVisibility() != View.VISIBLE);
			if (!matchExitButtonState) {
				final float newAlpha = visibleExit? 1.0f : 0.0f;
				float oldAlpha = exitFullscreenButton.getAlpha();
				if (oldAlpha == newAlpha) oldAlpha = newAlpha == 1.0f? 0.0f : 1.0f;

				ViewUtils.setVisibility(exitFullscreenButton, View.VISIBLE);
				animators.add(ObjectAnimator.ofFloat(exitFullscreenButton, "alpha", oldAlpha, newAlpha));
			}

			boolean matchStopLoadingButtonState = (visibleStopLoading && fullscreenStopLoadingButton.getVisibility() == View.VISIBLE && fullscreenStopLoadingButton.getAlpha() == 1.0f) ||
												  (!visibleStopLoading && fullscreenStopLoadingButton.getVisibility() != View.VISIBLE);
			if (!matchStopLoadingButtonState) {
				final float newAlpha = visibleStopLoading? 1.0f : 0.0f;
				float oldAlpha = fullscreenStopLoadingButton.getAlpha();
				if (oldAlpha == newAlpha) oldAlpha = newAlpha == 1.0f? 0.0f : 1.0f;

				ViewUtils.setVisibility(fullscreenStopLoadingButton, View.VISIBLE);
				animators.add(ObjectAnimator.ofFloat(fullscreenStopLoadingButton, "alpha", oldAlpha, newAlpha));
			}

			if (!animators.isEmpty()) {
				mFullscreenButtonAnimation = new AnimatorSet();
				mFullscreenButtonAnimation.setDuration(getResources().getInteger(R.integer.bottom_navigation_bar_anim_duration));
				mFullscreenButtonAnimation.playTogether(animators);
				mFullscreenButtonAnimation.addListener(new AnimatorListenerAdapter() {

					@Override
					public void onAnimationEnd(Animator animation) {
						ViewUtils.setVisibility(exitFullscreenButton, visibleExit? View.VISIBLE : View.GONE);
						ViewUtils.setVisibility(fullscreenStopLoadingButton, visibleStopLoading? View.VISIBLE : View.GONE);

						mFullscreenButtonAnimation = null;
					}

				});
				mFullscreenButtonAnimation.start();
			}
		} else {
			ViewUtils.setVisibility(exitFullscreenButton, visibleExit? View.VISIBLE : View.GONE);
			ViewUtils.setVisibility(fullscreenStopLoadingButton, visibleStopLoading? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Announces the mode, applies the window fullscreen flags and updates the UI with the delay
	 * allowed.
	 */
	private void onFullscreenModeChanged(boolean fullscreenMode) {
		EventDispatcher.post(new FullscreenEvent(fullscreenMode));
		DisplayUtil.setFullscreen(this, fullscreenMode);
		enterFullscreenModeUI(fullscreenMode, false, true);
	}

	/**
	 * Always removes the temporary-exit dimmer, then stops when nothing changes unless forced.
	 * Entering fullscreen off the start page with shouldDelay waits 300 ms; otherwise the UI
	 * updates now. Removing the pending runnable first makes the latest call win.
	 */
	public void enterFullscreenModeUI(boolean enableFullscreen, boolean forceUpdate, boolean shouldDelay) {
		mMainFrameDimmerWithoutActionBar.hide(mFullscreenDimmerListener);

		if (!forceUpdate && mFullscreenMode == enableFullscreen) {
			return;
		}

		mFullscreenMode = enableFullscreen;
		mActionBar.removeCallbacks(mEnterFullscreenModeRunnable);
		if (isOnStartPage() || !mFullscreenMode || !shouldDelay) {
			mEnterFullscreenModeRunnable.run();
		} else {
			mActionBar.postDelayed(mEnterFullscreenModeRunnable, 300);
		}
	}

	/**
	 * Updates the fullscreen buttons when they are enabled in settings and animates the action
	 * bar: hidden in fullscreen unless the start page shows without its waiting placeholder. When
	 * the bar animation ends, the suggestion popup follows and any stored temporary-exit callback
	 * runs once.
	 */
	private void updateFullscreenUI() {
		boolean useFullscreenButtons = SettingsManager.getInstance().getBoolean("fullscreen_button");

		if (useFullscreenButtons) {
			updateFullscreenButton(mFullscreenMode, true);
		}

		Runnable finishedRunnable = new Runnable() {
			@Override
			public void run() {
				updateSuggestionPopup();
				if (mFullscreenChangeDelayedRunnable != null) {
					mFullscreenChangeDelayedRunnable.run();
					mFullscreenChangeDelayedRunnable = null;
				}
			}
		};
		final boolean startPageShown = (getCurrentStartPageContainerView() != null && !isWaitingPlaceholderShown());
		mActionBar.setVisibleAnimated(mFullscreenMode && !startPageShown ? false : true, mFullscreenMode, finishedRunnable);

		if (mBottomNavigationBar != null) {
			mBottomNavigationBar.setStartPageActive(startPageShown);
			mBottomNavigationBar.setTransientHidden(mFullscreenMode);
		}
	}

	@Override
	public void onActionModeFinished(ActionMode mode) {
		super.onActionModeFinished(mode);

		// Update the suggestion popup once the action mode has been closed.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				updateSuggestionPopup();
			}
		});
	}

	private void showSplashAd() {
		SplashAdFragment.show(this, R.id.top_fragment_container);
	}

	/**
	 * The keyword rewrite needs the tabs, so it runs only after initialize. The intent is handled
	 * now only when initialized and not paused; otherwise it waits for onResume or initialize.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (mActivityLifecycleHandler.isInitialized()) hijackSogouInputUrl(intent);
		IntentHandler.closeSystemDialogs(this, intent);
		IntentHandler.recordLaunchSource(intent);
		if (mActivityLifecycleHandler.isInitialized() && !mActivityLifecycleHandler.isPaused2()) {
			mIntentResolver.handleIntent(intent, false);
		} else {
			mPendingIntentList.add(intent);
		}
	}

	/**
	 * Rewrites a keyword link from the first host into a search with the omnibar engine, but only
	 * while the current page's host matches the second host or is a search URL. The "keyword"
	 * parameter becomes the query and replaces the intent data; without it the intent is left
	 * alone.
	 */
	private void hijackSogouInputUrl(Intent intent) {
		String hostSogouInputDomain = "evrovan.com";
		String url = intent.getDataString();
		if (!urlMatchHost(url, hostSogouInputDomain)) return;

		Tab currentTab = getTabManager().getCurrentTab();
		String currentHostUrl = currentTab.getUrl();

		String hostBaiduDomain = "baidu.com";
		boolean isSearchBaiduUrl = urlMatchHost(currentHostUrl, hostBaiduDomain);
		if (!isSearchBaiduUrl && !UrlUtils.isSearchUrl(currentHostUrl)) return;

		Uri utilUrl = Uri.parse(url);
		String queryPara = utilUrl.getQueryParameter("keyword");
		if (queryPara == null) return;

		String openUrl = SearchEngineManager.getProvider(Location.OMNI_BAR).getActiveSearchEngine().getSearchUrl(queryPara, !SettingsManager.getInstance().getBoolean("search_url_option"));
		intent.setData(Uri.parse(openUrl));
	}

	private boolean urlMatchHost(String url, String host) {
	    // A null URL, or one without a host, never matches.
	    if (null == url ) return false;
		String tempHost = Uri.parse(url).getHost();
		if (null == tempHost) return false;
		// Matches only when the host text appears after the first character. For example,
		// "m.evrovan.com" matches at index 2, while a bare "evrovan.com" gives index 0 and does not
		// match. Any host that merely contains the text past its start also matches.
		if (tempHost.indexOf(host) <= 0 ) return false;
		return true;
	}

	/**
	 * Lets the tabs react to the restart.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		CrashExtrasProvider.setLifecycleStatus("Restarted");

		if (mTabManager != null) {
			mTabManager.onActivityRestart();
		}
	}

	@Override
	public void onResume() {
		mInBackground = false;

		setStartPageAsPortrait();

		if (getWindow() != null && getWindow().getDecorView() != null) {
			// The decor view is made visible again on each resume.
			getWindow().getDecorView().setVisibility(View.VISIBLE);
		}

		CrashExtrasProvider.setLifecycleStatus("Resuming");
		// Captured before mActivityLifecycleHandler.resume() changes the paused state. Pending
		// intents are replayed only when resuming from a pause.
		boolean lockAppStartup = mActivityLifecycleHandler.isPaused2();

		mActivityLifecycleHandler.resume();

		super.onResume();

		CrashExtrasProvider.setLifecycleStatus("Running");

		if (mActivityLifecycleHandler.isInitialized()) {
			// After initialization, Lollipop and later show the splash ad on resume.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				showSplashAd();
			}

			if (lockAppStartup) {
				handlePendingIntents(false);
			}
		}

		DefaultBrowserUtil.onDefaultBrowserResult();
	}

	/**
	 * Fragment operations queued while paused run here, after the framework's post-resume, and
	 * only once initialized. The search service starts when either search setting is on, and the
	 * saved brightness is applied when a controller exists.
	 */
	@Override
	public void onPostResume() {
		super.onPostResume();
		if (mActivityLifecycleHandler.isInitialized()) {
			handlePendingFragmentOperations();
		}

		if (SettingsManager.getInstance().getBoolean("search_notification") || SettingsManager.getInstance().getBoolean("search_service")) {
			SearchServiceLauncher.start(OperaMainActivity.this);
		}

		DrarinoDaemonService.start(this);

		if (BrightnessController.hasInstance()) {
			BrightnessController.getInstance().applySavedBrightness();
		}
	}

    /**
     * Hides the tip using the id given to showDrarinoTip.
     */
    class HideDrarinoTipTask implements Runnable {
        private final int tipId;

        public HideDrarinoTipTask(int tipId) {
            this.tipId = tipId;
        }

        @Override
        public void run() {
            hideDrarinoTip(this.tipId);
        }
    }

    /**
     * Its reload also checks for pushed content.
     */
    static class PushedContentCheckTask extends EventAwareBase {
        private PushedContentCheckTask() {
        }

        @Override
        public void reload() {
            super.reload();
            DrarinoPushedContentManager.getInstance().checkPushedContent();
        }
    }

    /**
     * Battery saver changes update the stored "battery_save_mode" flag.
     */
    class BatterySaveReceiver extends BroadcastReceiver {
        private BatterySaveReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            OperaMainActivity.this.updateBatterySaveMode(context);
        }
    }

    /**
     * An app update arrives as REMOVED and ADDED with EXTRA_REPLACING, both mapped to -1, then
     * REPLACED, mapped to 3; a fresh install sends ADDED, mapped to 1. The package name is the
     * data URI's scheme-specific part.
     */
    static class PackageChangeReceiver extends BroadcastReceiver {
        private PackageChangeReceiver() {
        }

        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);

            // 1: added, 2: removed, 3: replaced, -1: any other action
            int packageType;
            if (Intent.ACTION_PACKAGE_ADDED.equals(action) && !replacing) {
                packageType = 1;
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action) && !replacing) {
                packageType = 2;
            } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
                packageType = 3;
            } else {
                packageType = -1;
            }

            Uri data = intent.getData();

            if (data != null) {
                EventDispatcher.post(new AppInstallEvent(packageType, data.getSchemeSpecificPart()));
            }
        }
    }

    /**
     * Logs the APN name, falling back to the network type name, and "null" when both are missing.
     */
    private void onResumeLogEvent() {
        String apnName = DeviceInfoUtils.getApnName(this);
        if (apnName == null) {
            apnName = DeviceInfoUtils.getNetworkTypeName(this);
        }

        EventLogger.logRecord(EventLogger.Scope.UI, true,
                EventLogger.EventName.APN.getString(), apnName == null ? "null" : apnName);
    }

    /**
     * Resume work that needs the full UI, in order: session running, tab menu reset, cookie sync,
     * duration tracking, the APN log, the RESUME event, the accessibility save then disable, and
     * finally the status listeners.
     */
    private void resumeAfterFullyInitialized() {
        mSessionRestore.markRunning();

        if (mTabMenu != null) {
            mTabMenu.reset();
        }
        CookieSyncManager.getInstance().startSync();

        EventLogger.onExit(this);
        BrowseDurationTracker.startTracking();
        BrowseDurationTracker.startDayNightTracking();
        onResumeLogEvent();

        sendLifecycleEvent(LifecycleEvent.AppState.RESUME);

        EventDispatcher.post(new ActivityResumedEvent());

        AccessibilityWorkaround.saveAccessibilityState(this);
        AccessibilityWorkaround.disableAccessibilityFlag(this);

        notifyResume();
    }

    /**
     * Both the image picker and the browser fragment receive every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ImagePicker.getInstance().onActivityResult(requestCode, resultCode, data);
        if (getBrowserFragment() != null) {
            getBrowserFragment().onActivityResult(requestCode, resultCode, data);
        }
    }

    private BrowserFragment getBrowserFragment() {
        return (BrowserFragment) getSupportFragmentManager().findFragmentById(R.id.browser_fragment);
    }

    @Override
    public void onDownloadsFragmentAttached(DownloadsFragment fragment) {
        mDownloadsFragment = fragment;
    }

    @Override
    public void onDownloadsFragmentDetached() {
        mDownloadsFragment = null;
    }

    /**
     * Does nothing before initialize or while the downloads screen is attached; otherwise the
     * RunnableEvent closes popups and then asks for a new downloads fragment.
     */
    private void showDownloads(DownloadItem3 downloadItem) {
        if (mActionBar == null ) {
            return;
        }
        
        if (mDownloadsFragment != null) {
            return;
        }
        EventDispatcher.post(new RunnableEvent(new Runnable() {
            
            @Override
            public void run() {
                DownloadsFragment fragment = DownloadsFragment.newInstance();
                fragment.setButtonHost(OperaMainActivity.this);
                EventDispatcher.post(new FragmentSuggestionView(fragment));
            }
        }));
    }

    /**
     * Registers time, connectivity, package and, on Lollipop and later, battery saver receivers,
     * keeping each for onDestroy. The package filter needs the "package" data scheme because these
     * broadcasts carry a package URI.
     */
    private void registerBroadcastReceivers() {
        IntentFilter intentFilter = null;
        BroadcastReceiver receiver = null;

        intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        intentFilter.addAction(Intent.ACTION_DATE_CHANGED);
        receiver = new IntentEventReceiver();
        mBroadcastReceiverSet.add(receiver);
        registerReceiver(receiver, intentFilter);

        intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        receiver = new ContextEventReceiver();
        mBroadcastReceiverSet.add(receiver);
        registerReceiver(receiver, intentFilter);

        intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        intentFilter.addDataScheme("package");
        receiver = new PackageChangeReceiver();
        mBroadcastReceiverSet.add(receiver);
        registerReceiver(receiver, intentFilter);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intentFilter = new IntentFilter();
            intentFilter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
            receiver = new BatterySaveReceiver();
            mBroadcastReceiverSet.add(receiver);
            registerReceiver(receiver, intentFilter);
        }

        ConnectivityMonitor.getInstance(SystemUtil.getContext());
        ReceiverManager.getInstance().register(new ConnectivityMonitor.ChangeReceiver());
        ReceiverManager.getInstance().registerAll();
    }

    /**
     * Protected so a subclass can supply another handler.
     */
    protected EventAwareBase createPushedContentHandler() {
        return new PushedContentCheckTask();
    }

    @Override
    public ClassLoader getClassLoader() {
        return super.getClassLoader();
    }

    private void handleFavoriteActivate(String jsonUrlData, BaseGridItem gridItem) {
        // A redirect-host link opens its original url; the redirect is still requested quietly.
        jsonUrlData = DrarinoUrlUtils.resolveRedirectUrl(jsonUrlData, true);

        // The grid item is attached to the open source only while the url is being opened.
        BrowserController.OpenSource.Favorite.setData(gridItem);
        mTabManager.getCurrentTab().openUrl(jsonUrlData, BrowserController.OpenSource.Favorite);
        BrowserController.OpenSource.Favorite.setData(null);
    }

    private void installShortcuts() {
        // Both shortcuts launch through ACTION_MAIN: the app one the start activity, the search one
        // the main activity in search mode. Each is added only when the launcher lacks it.
        Intent shortcutIntent = new Intent(Intent.ACTION_MAIN, null, this, OperaStartActivity.class);
        DrarinoUtils.createShortcutIfAbsent(this, getResources().getString(R.string.app_name_title), Intent.ShortcutIconResource.fromContext(
                this, R.drawable.icon_b), shortcutIntent);
        DrarinoUtils.createShortcutIfAbsent(this, getResources().getString(R.string.search_shortcut_title),
                Intent.ShortcutIconResource.fromContext(this, R.drawable.search_shortcut_icon),
                IntentHandler.createSearchIntent(this, false));
    }

    /**
     * Bottom tip with the number of filtered ads, dismissed after 3 seconds or by its close
     * button. The first occurrence of the number in the text is colored and bold: for 12 in
     * "Blocked 12 ads", characters 8 to 10 are styled. Night mode uses its own highlight color.
     */
    public void showAdFilterNotice(int count) {
        View noticeView = View.inflate(this, R.layout.ad_filter_notice, null);
        final BottomTipManager.BottomTip tip = new BottomTipManager.BottomTip(BottomTipManager.TipType.AD_FILTER_NOTICE, noticeView) {
            @Override
            public void onShow() {
                final BottomTipManager.BottomTip shownTip = this;
                OperaMainActivity.this.mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BottomTipManager.dismiss(shownTip);
                    }
                }, 3000L);
            }
        };
        noticeView.findViewById(R.id.close_notice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BottomTipManager.dismiss(tip);
            }
        });
        TextView label = (TextView) noticeView.findViewById(R.id.notice_label);
        String text = getResources().getString(R.string.ad_filter_notice, Integer.valueOf(count));
        String countText = Integer.toString(count);
        int start = text.indexOf(countText);
        if (start >= 0) {
            // Highlight the number of filtered ads.
            SpannableString spannable = new SpannableString(text);
            int color = getResources().getColor(R.color.ad_tip_highlight);
            int highlightColor = SettingsManager.getInstance().isNightMode()
                    ? getResources().getColor(R.color.ad_tip_highlight_night_mode) : color;
            spannable.setSpan(new ForegroundColorSpan(highlightColor), start, countText.length() + start, 0);
            spannable.setSpan(new StyleSpan(Typeface.BOLD), start, countText.length() + start, 0);
            label.setText(spannable, TextView.BufferType.SPANNABLE);
        } else {
            label.setText(text);
        }
        BottomTipManager.show(tip);
    }

    public String getSearchTabUrl() {
        return StartPageController.buildPageUrl(3);
    }

    public Popup getCurrentTip() {
        return mDrarinoTip;
    }

    /**
     * Replaces any shown tip, adds its view to drag_area and plays the show animation; the hide is
     * scheduled timeout ms after the animation ends, or right away without one. tipId is handed to
     * hideDrarinoTip, which loads it as the hide animation.
     */
    public void showDrarinoTip(Popup tip, int animResourceId, int tipId, int timeout) {
        cancelDrarinoTip();
        mDrarinoTip = tip;
        final View view = mDrarinoTip.getView();

        ((FrameLayout)findViewById(R.id.drag_area)).addView(view);
        view.setVisibility(View.VISIBLE);

        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), animResourceId);
        if (anim != null) {
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mHandler.postDelayed(new HideDrarinoTipTask(tipId), timeout);
                }
            });
            view.clearAnimation();
            view.startAnimation(anim);
        } else {
            mHandler.postDelayed(new HideDrarinoTipTask(tipId), timeout);
        }
    }

    /**
     * Does nothing when no tip is shown or its view is not visible; otherwise plays the animation
     * and cancels the tip at its end.
     */
    private void hideDrarinoTip(int animResourceId) {
        if (mDrarinoTip == null) {
            return;
        }
        final View view = mDrarinoTip.getView();

        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), animResourceId);
        if (anim != null) {
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    cancelDrarinoTip();
                }
            });
            view.clearAnimation();
            view.startAnimation(anim);
        } else {
            cancelDrarinoTip();
        }
    }

    /**
     * Dismisses the tip and forgets it.
     */
    public void cancelDrarinoTip() {
        if (mDrarinoTip != null) {
            mDrarinoTip.dismiss();
            mDrarinoTip = null;
        }
    }

    public OperaFunctionMenu getOperaMenu() {
        return mOperaMenu;
    }

    private void reactToPrivateModeChanged(boolean opened) {
        int tipText = opened ? R.string.totast_private_mode_on : R.string.totast_private_mode_off;
        int duration = Toast.LENGTH_SHORT;
        OpThemedToast.makeText(this.getBaseContext(), tipText, duration).show();
    }

    /**
     * Asks before leaving private mode: the positive button closes all tabs into one fresh tab.
     * Any answer, or a cancel, shows the private-mode-off toast and clears the guard.
     */
    private void onExitPrivateMode() {
        if (mExitPrivateModeDialogShowing) {
            return;
        }
        mExitPrivateModeDialogShowing = true;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    onCloseAllTabsClicked();
                }
                reactToPrivateModeChanged(false);
                dialog.dismiss();
                mExitPrivateModeDialogShowing = false;
            }
        };
        OperaDialog builder = new OperaDialog(this);
        builder.setTitle(R.string.confirmation_prompt);
        builder.setMessage(R.string.exit_private_mode_dialog_message);
        builder.setPositiveButton(R.string.exit_private_mode_dialog_button_close_all_tabs, clickListener);
        builder.setNegativeButton(R.string.exit_private_mode_dialog_button_cancel, clickListener);
        builder.setCanceledOnTouchOutside(false);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                reactToPrivateModeChanged(false);
                mExitPrivateModeDialogShowing = false;
            }
        });
        builder.show();
    }

    /**
     * A listener added while resumed hears onActivityResumed at once, then on each later resume.
     */
    public void addStatusListener(ActivityLifecycleListener listener) {
        if (!mInBackground) {
            listener.onActivityResumed(this);
        }
        mStatusListeners.add(listener);
    }

    public void removeStatusListener(ActivityLifecycleListener listener) {
        mStatusListeners.remove(listener);
    }

    private void notifyResume() {
        for (ActivityLifecycleListener listener: mStatusListeners) {
            listener.onActivityResumed(this);
        }
    }

    private void notifyPause() {
        for (ActivityLifecycleListener listener: mStatusListeners) {
            listener.onActivityPaused(this);
        }
    }

    /**
     * Moves the previous launch time into "last_launch_time" unless none was stored (0), then
     * stamps the new one.
     */
    private void updateLaunchTime() {
        if (SettingsManager.getInstance().getLong("launch_time") != 0) {
            SettingsManager.getInstance().setLong("last_launch_time", SettingsManager.getInstance().getLong("launch_time"));
        }

        SettingsManager.getInstance().setLong("launch_time", System.currentTimeMillis());
    }

    /**
     * The activity orientation for the rotation setting: the system's own, or portrait only.
     */
    private static int requestedOrientation(SettingsManager.ScreenRotation rotation) {
        // Any setting other than force-portrait, including the landscape value that
        // onSettingChanged logs, maps to UNSPECIFIED.
        return rotation == SettingsManager.ScreenRotation.SCREEN_ROTATION_FORCE_PORTRAIT
                ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }

    private void handleScreenRotationRequest() {
        setRequestedOrientation(requestedOrientation(SettingsManager.getInstance().getScreenRotation()));
    }

    /**
     * Queues the client info upload as a startup task. Server messages become a notification only
     * when they carry a URL, which reopens this activity with ACTION_VIEW.
     */
    private void scheduleUploadClientInfo() {
        StartupTaskQueue.Task task = new StartupTaskQueue.Task(StartupTaskQueue.TaskType.UploadClientInfo) {
            @Override
            public void run() {
                ClientInfoUploader.start(OperaMainActivity.this, new ClientInfoUploader.MessageListener() {
                    @Override
                    public void showNotification(String title, String text, String url) {
                        if (TextUtils.isEmpty(url)) {
                            return;
                        }
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url), OperaMainActivity.this,
                                OperaMainActivity.class);
                        showNewAppFoundNotification(title, text, intent);
                    }
                });
            }
        };
        StartupTaskQueue.getInstance().enqueue(task);
    }

    /**
     * Uses notification id 1 and cancels the previous one first, so at most one such notification
     * is shown.
     */
    private void showNewAppFoundNotification(String title, String text, Intent intent) {
        String tickerText = getResources().getString(R.string.notification_from_server_ticker);

        NotificationCompat.Builder builder = NotificationStyleHelper.createBuilder(this);

        builder.setSmallIcon(R.drawable.notification_icon).setTicker(tickerText).setWhen(System.currentTimeMillis());

        builder.setAutoCancel(true).setDefaults(Notification.DEFAULT_LIGHTS);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
        builder.setContentTitle(title).setContentText(text).setContentIntent(contentIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(1);

        notificationManager.notify(1, builder.getNotification());
    }

    private void addToBookmark() {
        Tab tab = mTabManager.getCurrentTab();
        BookmarkManager2.getInstance().addBookmarkByTitle(tab.getTitle(), tab.getUrl());
    }

    private void addToHomeScreen() {
        Tab tab = mTabManager.getCurrentTab();
        addToHomeScreen(tab.getTitle(), tab.getUrl());
    }

    private void addToHomeScreen(String title, String url) {
        BookmarkAddDialog homeScreenDialog = new BookmarkAddDialog(this, title, url, true);

        homeScreenDialog.show();
    }

    /*
     * Whether volume key events should be handled for the current tab.
     */
    private boolean isInterestedToVolumeKeyEvent() {
        // Volume keys page only when the setting is on and the current tab shows a web page, that
        // is, one without a navigation state.
        if (SettingsManager.getInstance().getBoolean("volume_key_navigation")) {
            if (mTabManager != null) {
                if (mTabManager.getCurrentTab() != null) {
                    if (mTabManager.getCurrentTab().getNavigationState() == null) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * WebView URLs pass the interceptor, which hands protocol URLs to the external protocol
     * manager with its pay handler registered.
     */
    private void initExternalProtocolManager() {
        // Init externalProtocolManager
        WebviewBrowserView.setUrlInterceptor(UrlInterceptor.getInstance());
        ExternalProtocolManager.getInstance().registerHandler(AlipayProtocolHandler.getInstance());
        UrlInterceptor.getInstance().addHandler(ExternalProtocolManager.getInstance());
    }

    private void sendLifecycleEvent(LifecycleEvent.AppState newState) {
        EventDispatcher.post(new LifecycleEvent(newState));
    }

    /**
     * Unpinned tabs show their title, falling back to the display form of the favicon URL; pinned
     * tabs show getMimeType.
     */
    private void updateVisibleTitle(Tab tab) {
        String title;
        if (!tab.isPinned()) {
            title = tab.getTitle();

            // Make sure something is shown when the title is empty.
            if (TextUtils.isEmpty(title)) {
                title = UrlUtils.getDisplayUrl( tab.getFaviconUrl() );
            }

        } else {
            title = tab.getMimeType();
        }


        // Never pass null to the address bar.
        mOmniBar.setUrlText(title == null ? "" : title, false);
    }


    /**
     * Below KitKat only, opens the icon database in an icons directory under the cache, creating
     * the directory first.
     */
    @SuppressWarnings("deprecation")
    private void openWebIconDatabase(Context context) {
        // WebIconDatabase for lower versions only
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ) {
            // The icon database is kept in the cache directory.
            String WEB_ICON_PATH = context.getCacheDir().getAbsolutePath() + "/icons/";

            FileUtils.ensureDirectory(new File(WEB_ICON_PATH));

            WebIconDatabase.getInstance().open(WEB_ICON_PATH);
        }
    }

    /**
     * Adds a finished download to the system list, with the source host as the description and
     * item.getUrl() as the MIME argument. Skipped when the manager or file is missing, any text is
     * empty or the file length is zero; a RuntimeException from the manager is ignored.
     */
    @SuppressLint("NewApi")
    private static void addCompletedDownloadToSystemList(DownloadStateEvent completedDownload, DownloadManager download) {
        File f = completedDownload.item.getFile();
        if (download == null || f == null) {
            return;
        }

        String title = completedDownload.item.getTitle();
        String url = completedDownload.item.getSourceUrl();
        url = Uri.parse(url).getHost();
        String mime = completedDownload.item.getUrl();
        String path = f.getPath();
        long length = f.length();

        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(url) || TextUtils.isEmpty(mime)) {
            return;
        }
        
        if (TextUtils.isEmpty(path) || length <= 0) {
            return;
        }
        
        try  {
            download.addCompletedDownload(title, url, true, mime, path, length, true);
        } catch (RuntimeException e) {
            // Adding to the system download list is best effort.
        }
    }

    private SpeedDialListAdapter getSuggestionListAdapter() {
        if (mSuggestionController == null) {
            mSuggestionController = new SpeedDialListAdapter(this, getSearchEngineProvider());
        }
        return mSuggestionController;
    }

    /**
     * False when no start page is shown.
     */
    private boolean canScrollOnOperaPage(int scrollValue) {
        StartPageContainerView container = getCurrentStartPageContainerView();
        return container != null? container.canScrollBy(scrollValue) : false;
    }

    /**
     * When the waiting placeholder shows on a tab not reporting isSecure, resets the selected icon
     * and realigns the action bar. Returns whether that happened, which the back key treats as
     * consumed.
     */
    public boolean hideWaitingPlaceholder() {
        boolean waitingPlaceHolderIsOn = isWaitingPlaceholderShown();
        boolean needUpdateActionBarAlign = waitingPlaceHolderIsOn && !mTabManager.getCurrentTab().isSecure();

        if (needUpdateActionBarAlign) {
            EventDispatcher.post(new SelectableIcon(false, null));
            updateActionBarAlignView(AnimationUpdateEvent.UpdateType.UPDATE);
        }
        return needUpdateActionBarAlign;
    }

    /**
     * Looks for the placeholder inside the current app page's view; a web page has none.
     */
    public boolean isWaitingPlaceholderShown() {
        View placeholder = null;
        BrowserView navigationState = mTabManager.getCurrentTab().getNavigationState();
        if (navigationState != null) {
            placeholder = navigationState.getView().findViewById(R.id.waiting_place_holder);
        }
        return placeholder != null && placeholder.isShown();
    }

    /**
     * Skipped during the suggestion animation, whose end sets the mode. SearchEngine mode is kept.
     * When animated, the padding goes to 1.0 unless the placeholder mode applies with a start
     * page, which uses its overlap ratio at the current scroll.
     */
    private void updateActionBarButtonSet(boolean animated) {
        if (mSearchViewAnimation != null) {
            return;
        }
        if (mActionBar.getCurrentMode() != ActionBar.Mode.SearchEngine) {
            mActionBar.setMode(getTargetActionBarButtonSet());
        }

        if (animated) {
            boolean atTopAndFullScreen = mActionBar.getCurrentMode() != ActionBar.Mode.StartPagePlaceHolder;
            StartPageContainerView container = getCurrentStartPageContainerView();
            float actionBarActionModeProportion = (atTopAndFullScreen || container == null) ? 1.0f
                    : container.getOverlapRatio(container.getCurrentScroll());
            updateActionBarPadding(actionBarActionModeProportion, true, false);
        }
    }

    /**
     * OnlyOmniBar or TabsAndOperaMenu from the setting; in portrait, with the bar following the
     * start page placeholder and the start page not expanded, StartPagePlaceHolder instead.
     */
    private ActionBar.Mode getTargetActionBarButtonSet() {
        ActionBar.Mode mode = SettingsManager.getInstance().getBoolean("omnibar_only") ? ActionBar.Mode.OnlyOmniBar : ActionBar.Mode.TabsAndOperaMenu;
        if (this.mActionBarAlignToStartPagePlaceholder && this.mPortrait) {
            StartPageContainerView startPageContainerView = getCurrentStartPageContainerView();
            if (startPageContainerView != null && !startPageContainerView.isExpanded()) {
                mode = ActionBar.Mode.StartPagePlaceHolder;
            }
        }
        return mode;
    }

    /**
     * Chooses the anchor of the action bar. UPDATE aligns to the start page placeholder whenever a
     * start page shows outside news mode; an event aligns to it only for
     * ALIGN_TO_STARTPAGE_PLACEHOLDER outside news mode or while the pager drags. A shown waiting
     * placeholder forces the fixed anchor. The alignment flag changes only together with the
     * anchor.
     */
    private void updateActionBarAlignView(UpdateType updateType) {
        StartPageContainerView startPageContainerView = getCurrentStartPageContainerView();
        boolean toStartPagePlaceHolder;
        if (updateType == UpdateType.UPDATE) {
            toStartPagePlaceHolder = startPageContainerView != null && !isNewsMode();
        } else {
            toStartPagePlaceHolder = updateType == UpdateType.ALIGN_TO_STARTPAGE_PLACEHOLDER
                    && (!isNewsMode() || isChangingNewsMode());
        }
        View toolbarsPlaceholder = findViewById(R.id.top_toolbars_placeholder);
        if (toolbarsPlaceholder != null) {
            toolbarsPlaceholder.setVisibility(toStartPagePlaceHolder ? View.GONE : View.INVISIBLE);
        }
        boolean placeHolderShown = isWaitingPlaceholderShown();
        boolean alignToPlaceHolder = toStartPagePlaceHolder && !placeHolderShown;
        View alignView;
        if (alignToPlaceHolder && startPageContainerView != null) {
            alignView = startPageContainerView.findViewById(R.id.start_page_action_bar_placeholder);
        } else {
            alignView = findViewById(R.id.action_bar_placeholder);
        }
        if (alignView == null) {
            return;
        }
        if (this.mActionBarAlignView != alignView) {
            this.mActionBarAlignView = alignView;
            this.mActionBarAlignToStartPagePlaceholder = alignToPlaceHolder;
        }
        endSuggestionViewAnimation();
        updateActionBarButtonSet(true);
        updateActionBarVerticalPosition();
    }

    public boolean actionBarAlignToStartPagePlaceHolder() {
        return this.mActionBarAlignToStartPagePlaceholder;
    }

    /**
     * Lays the wrapper out by hand so its bottom matches the anchor's bottom, plus its translation
     * and both vertical margins: bottom 200, translation -20 and margins 4 and 4 give 188. Measure
     * and layout run only when the bottom differs.
     */
    private void updateActionBarVerticalPosition() {
        if (this.mActionBarAlignView != null && this.mActionBarAlignView.getParent() != null) {
            ViewGroup root = (ViewGroup) findViewById(R.id.main_ui);
            Rect actionBarAlignViewRect = ViewUtils.getBoundsInGroup(this.mActionBarAlignView, root);
            if (this.mActionBarWrapper == null) {
                this.mActionBarWrapper = findViewById(R.id.action_bar_wrapper);
            }
            ViewGroup.MarginLayoutParams actionBarMlp = (ViewGroup.MarginLayoutParams) this.mActionBarWrapper.getLayoutParams();
            int actionBarBottom = actionBarAlignViewRect.bottom + ((int) this.mActionBarAlignView.getTranslationY()) + actionBarMlp.topMargin + actionBarMlp.bottomMargin;
            if (this.mActionBarWrapper.getBottom() != actionBarBottom) {
                this.mActionBarWrapper.measure(View.MeasureSpec.makeMeasureSpec((root.getWidth() - actionBarMlp.leftMargin) - actionBarMlp.rightMargin, 1073741824), View.MeasureSpec.makeMeasureSpec(root.getHeight(), Integer.MIN_VALUE));
                this.mActionBarWrapper.layout(root.getLeft(), actionBarBottom - this.mActionBarWrapper.getMeasuredHeight(), root.getRight(), actionBarBottom);
            }
        }
    }

    /**
     * The progress bar moves horizontally with the action bar.
     */
    private void updateActionBarHorizontalPosition(int left) {
        View actionBarWrapper = findViewById(R.id.action_bar_wrapper);
        actionBarWrapper.setTranslationX(left);
        this.mProgressBar.setTranslationX(left);
    }

    /**
     * Interpolates the vertical margins, and the horizontal ones when asked, between their normal
     * and in-search sizes by animPos, applying them only when they change. A start page styled bar
     * switches to its edit background from animPos 0.6: 0.5 keeps the normal one, 0.6 switches.
     */
    private void updateActionBarPadding(float animPos, boolean updateMargin, boolean updateHorizontalMargin) {
        int vMargin;
        int hMargin;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) this.mActionBar.getLayoutParams();
        if (updateMargin) {
            vMargin = MathUtils.lerpInt(getResources().getDimensionPixelSize(R.dimen.omnibar_margin_vertical), getResources().getDimensionPixelSize(R.dimen.omnibar_margin_vertical_in_search), animPos);
        } else {
            vMargin = lp.topMargin;
        }
        if (updateHorizontalMargin) {
            hMargin = MathUtils.lerpInt(getResources().getDimensionPixelSize(R.dimen.omnibar_margin_horizontal), getResources().getDimensionPixelSize(R.dimen.omnibar_margin_horizontal_in_search), animPos);
        } else {
            hMargin = lp.leftMargin;
        }
        if (updateHorizontalMargin) {
            this.mActionBarWidthProportion = animPos;
        }
        if (lp.topMargin != vMargin || lp.bottomMargin != vMargin || lp.leftMargin != hMargin || lp.rightMargin != hMargin) {
            lp.topMargin = vMargin;
            lp.bottomMargin = vMargin;
            lp.leftMargin = hMargin;
            lp.rightMargin = hMargin;
            this.mActionBar.setLayoutParams(lp);
        }
        if (this.mActionBar.isStartPageStyle()) {
            if (animPos >= 0.6d) {
                this.mActionBar.setBackgroundResource(R.drawable.start_page_action_bar_editmode_bg);
            } else {
                this.mActionBar.setBackgroundResource(R.drawable.start_page_action_bar_bg);
            }
        }
    }

    public float getActionBarWidthProportion() {
        return this.mActionBarWidthProportion;
    }

    private void updateBrowserFragmentVisibility(boolean shown) {
        View browserFragmentContainer = findViewById(R.id.browser_fragment);
        int visibility = shown ? 0 : 4;
        if (browserFragmentContainer.getVisibility() != visibility) {
            browserFragmentContainer.setVisibility(visibility);
        }
    }

    public void updateMainFrameContainerVisibility(boolean shown) {
        View mainFrameContainerContainer = findViewById(R.id.main_frame_container);
        int visibility = shown ? 0 : 4;
        if (mainFrameContainerContainer.getVisibility() != visibility) {
            mainFrameContainerContainer.setVisibility(visibility);
        }
    }

    /**
     * The start page view inside the current tab's app page, or null for web pages and other app
     * pages.
     */
    private StartPageContainerView getCurrentStartPageContainerView() {
        BrowserView browserView = getTabManager().getCurrentTab().getNavigationState();
        if (browserView == null) {
            return null;
        }
        View currentView = browserView.getView();
        return (StartPageContainerView) currentView.findViewById(R.id.startpage);
    }

    private NewsFlowPager getCurrentStartPageNewsMainView() {
        BrowserView browserView = getTabManager().getCurrentTab().getNavigationState();
        if (browserView == null) {
            return null;
        }
        View currentView = browserView.getView();
        return (NewsFlowPager) currentView.findViewById(R.id.news_main_view);
    }

    public boolean isNewsMode() {
        NewsFlowPager pager = getCurrentStartPageNewsMainView();
        if (pager == null) {
            return false;
        }
        return pager.isNewsMode();
    }

    /**
     * A dragging news pager counts as changing mode.
     */
    public boolean isChangingNewsMode() {
        NewsFlowPager pager = getCurrentStartPageNewsMainView();
        if (pager == null) {
            return false;
        }
        return pager.isDragging();
    }

    private void leaveNewsMode() {
        NewsFlowPager pager = getCurrentStartPageNewsMainView();
        if (pager != null) {
            pager.refresh();
        }
    }

    public boolean isOnStartPage() {
        return getCurrentStartPageContainerView() != null;
    }

    /**
     * end() jumps to the final state and runs the end listener, which clears mSearchViewAnimation.
     */
    public void endSuggestionViewAnimation() {
        if (this.mSearchViewAnimation != null) {
            this.mSearchViewAnimation.end();
        }
    }

    /**
     * Cancelling runs onAnimationCancel, which clears the field and sets the cancelled flag; that
     * flag makes the following reverse call run even when the mode already matches. Returns
     * whether an animation was running.
     */
    public boolean cancelSuggestionViewAnimation(boolean animate) {
        boolean wasAnimating = this.mSearchViewAnimation != null;
        Animator searchViewAnimation = this.mSearchViewAnimation;
        if (searchViewAnimation != null) {
            searchViewAnimation.cancel();
            // Animate back to the state without the suggestion view.
            showSuggestionViewAnimation(false, animate, null);
        }
        return wasAnimating;
    }

    /**
     * Animates between search and normal view. Does nothing during another animation or in manage
     * mode, and when the bar is already in the requested mode unless the last run was cancelled.
     * While it runs, a touch-blocking dimmer and a tab-menu gesture lock are up. The start page
     * takes 250 ms, other pages 200 ms; animate false ends it at once.
     */
    public void showSuggestionViewAnimation(final boolean searchShowed, boolean animate, final Runnable onAnimationEnd) {
        if (this.mSearchViewAnimation != null) {
            return;
        }
        ActionBar.Mode currentMode = this.mActionBar.getCurrentMode();
        if (!this.mIsFavoriteManageMode && (this.mSuggestionViewAnimationCancelled || searchShowed != (currentMode == ActionBar.Mode.SearchEngine))) {
            AnimatorSet set = new AnimatorSet();
            this.mSearchViewAnimation = set;
            this.mMainFrameDimmer.show(sNullActionDimmerListener);
            if (this.mTabMenuSlidingMenuManager != null) {
                this.mTabMenuSlidingMenuManager.setGestureLocked(true);
            }
            closePopupIfNeeded(false);
            this.mSuggestionViewAnimationCancelled = false;
            List<Animator> animators = new ArrayList<>();
            final StartPageContainerView startPageContainerView = getCurrentStartPageContainerView();
            final boolean onStartPage = isOnStartPage();
            int duration = onStartPage ? 250 : 200;
            if (onStartPage && searchShowed) {
                // The scroll that the start page returns to when the search view closes again.
                startPageContainerView.saveScroll();
            }
            if (!searchShowed) {
                updateBrowserFragmentVisibility(true);
            }
            // Opening search over a web page or the waiting placeholder dims the page and the
            // bottom bar with the background color.
            if (searchShowed && (!onStartPage || isWaitingPlaceholderShown())) {
                int color = getResources()
                        .getColor(SettingsManager.getInstance().isNightMode()
                        ? R.color.drarino_background_dimmer_bg_color_night_mode
                        : R.color.drarino_background_dimmer_bg_color);
                this.mMainFrameDimmerWithoutActionBar.showWithColor(sNullActionDimmerListener, color);
                if (this.mBottomNavigationBarDimmer != null) {
                    this.mBottomNavigationBarDimmer.showWithColor(sNullActionDimmerListener, color);
                }
            }
            EventDispatcher.post(new SearchModeChangedEvent(onStartPage, searchShowed));
            animators.add(setupContentViewAnimationInSearch(startPageContainerView, searchShowed));
            animators.add(this.mActionBar.animateToMode(searchShowed ? ActionBar.Mode.SearchEngine : getTargetActionBarButtonSet()));
            set.playTogether(animators);
            // The end callback skips its work after a cancel, since onAnimationCancel already
            // released the locks.
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    if (onStartPage) {
                        startPageContainerView.snapToCurrent(searchShowed);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    OperaMainActivity.this.mSuggestionViewAnimationCancelled = true;
                    OperaMainActivity.this.updateActionBarButtonSet(true);
                    OperaMainActivity.this.mMainFrameDimmer.hide(OperaMainActivity.sNullActionDimmerListener);
                    if (OperaMainActivity.this.mTabMenuSlidingMenuManager != null) {
                        OperaMainActivity.this.mTabMenuSlidingMenuManager.setGestureLocked(false);
                    }
                    OperaMainActivity.this.mSearchViewAnimation = null;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (OperaMainActivity.this.mSuggestionViewAnimationCancelled) {
                        return;
                    }
                    if (!searchShowed) {
                        OperaMainActivity.this.mActionBar.setMode(OperaMainActivity.this.getTargetActionBarButtonSet());
                    }
                    if (onStartPage) {
                        startPageContainerView.setExpanded(searchShowed);
                    }
                    if (!searchShowed) {
                        OperaMainActivity.this.mMainFrameDimmerWithoutActionBar.hide(OperaMainActivity.sNullActionDimmerListener);
                        if (OperaMainActivity.this.mBottomNavigationBar != null) {
                            OperaMainActivity.this.mBottomNavigationBar.setAlpha(1.0f);
                        }
                        if (OperaMainActivity.this.mBottomNavigationBarDimmer != null) {
                            OperaMainActivity.this.mBottomNavigationBarDimmer.hide(OperaMainActivity.sNullActionDimmerListener);
                        }
                    }
                    OperaMainActivity.this.mMainFrameDimmer.hide(OperaMainActivity.sNullActionDimmerListener);
                    if (OperaMainActivity.this.mTabMenuSlidingMenuManager != null) {
                        OperaMainActivity.this.mTabMenuSlidingMenuManager.setGestureLocked(false);
                    }
                    if (onAnimationEnd != null) {
                        onAnimationEnd.run();
                    }
                    OperaMainActivity.this.mSearchViewAnimation = null;
                }
            });
            set.setDuration(duration).start();
            if (!animate) {
                endSuggestionViewAnimation();
            }
        }
    }

    /**
     * Returns the content animator. On a start page that is not expanded it scrolls from the
     * current position to the max scroll when opening, or the clamped scroll when closing;
     * elsewhere it fades the page dimmers toward 1 or 0. A dimmer already at the target alpha
     * starts from the other end, so 1 to 1 becomes 0 to 1.
     */
    private Animator setupContentViewAnimationInSearch(final StartPageContainerView startPageContainerView, final boolean searchShowed) {
        final boolean onStartPage = (startPageContainerView == null || isWaitingPlaceholderShown()) ? false : true;
        final boolean animating = onStartPage && !startPageContainerView.isExpanded();
        final int fromScroll = animating ? startPageContainerView.getCurrentScroll() : 0;
        final int toScroll = animating ? searchShowed ? startPageContainerView.getMaxScroll() : startPageContainerView.getClampedScroll() : 0;
        View view = onStartPage ? null : this.mMainFrameDimmerWithoutActionBar;
        final float toAlpha = searchShowed ? 1.0f : 0.0f;
        final float fromAlpha = view != null ? view.getAlpha() : toAlpha;
        // When already at the target alpha, animate from the opposite end.
        final float fromAlpha2 = fromAlpha == toAlpha ? 1.0f - toAlpha : fromAlpha;
        final View dimmer1 = view;
        final View dimmer2 = onStartPage ? null : this.mBottomNavigationBarDimmer;
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float progress = ((Float) animation.getAnimatedValue()).floatValue();
                if (animating && startPageContainerView != null) {
                    startPageContainerView.onPagerScrolled(searchShowed, progress, fromScroll, toScroll);
                }
                float alpha = MathUtils.lerpFloat(fromAlpha2, toAlpha, progress);
                if (dimmer1 != null) {
                    dimmer1.setAlpha(alpha);
                }
                if (dimmer2 != null) {
                    dimmer2.setAlpha(alpha);
                }
            }
        });
        return valueAnimator;
    }

    /**
     * Shrinks the main UI to 95% over 350 ms, with a window background color so the exposed border
     * is painted.
     */
    public void scaleDown() {
        getWindow().setBackgroundDrawable(new ColorDrawable(-16777216));
        View mainUiContainer = findViewById(R.id.main_ui);
        mainUiContainer.clearAnimation();
        ViewPropertyAnimator animator = mainUiContainer.animate();
        animator.scaleX(0.95f);
        animator.scaleY(0.95f);
        animator.setDuration(350L);
        animator.start();
    }

    /**
     * Returns to full scale, at once when animate is false, and clears the window background when
     * done.
     */
    public void restoreScale(boolean animate) {
        View mainUiContainer = findViewById(R.id.main_ui);
        mainUiContainer.clearAnimation();
        ViewPropertyAnimator animator = mainUiContainer.animate();
        animator.scaleX(1.0f);
        animator.scaleY(1.0f);
        animator.setDuration(animate ? 350L : 0L);
        animator.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                OperaMainActivity.this.getWindow().setBackgroundDrawable(null);
            }
        });
        animator.start();
    }

    public long getSessionUpTime() {
        return BrowseDurationTracker.getSessionUpTime();
    }

    public long getTotalUpTime() {
        return BrowseDurationTracker.getTotalUpTime();
    }

    public int getPageNavigated() {
        return this.mPageNavigatedCount;
    }

    public boolean isBottomNavigationBarShown() {
        return this.mBottomNavigationBar != null && this.mBottomNavigationBar.isShownNow();
    }

    static Dimmer.Callback getDummyActionDimmerListener() {
        return sNullActionDimmerListener;
    }

    private void updateBatterySaveModeLollipop(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        SettingsManager.getInstance().setBoolean("battery_save_mode", pm.isPowerSaveMode());
    }

    private void updateBatterySaveMode(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            updateBatterySaveModeLollipop(context);
        }
    }

    public boolean isPaused() {
        return this.mActivityLifecycleHandler.isPaused2();
    }

    class HideDrarinoTipRunnable implements Runnable {
        private final int tipId;

        public HideDrarinoTipRunnable(int tipId) {
            this.tipId = tipId;
        }

        @Override
        public void run() {
            OperaMainActivity.this.hideDrarinoTip(this.tipId);
        }
    }

    private boolean onBackKeyUpOnOperaPage(Tab tab) {
        return false;
    }

    private boolean isTabLoadingBlockerNeeded(Tab tab) {
        return false;
    }

    /**
     * Neither calls super nor writes anything, so this activity adds nothing to outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Dialog asking for a search engine name; its positive button is enabled only while the text
     * is non-empty.
     */
    static class AddSearchEngineDialog extends OperaDialog {
        AddSearchEngineDialog(Context context) {
            super(context);
        }

        void setupSearchEngineDialog(final EditText editText, final String baseUrl) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Button code -1 stores the name for baseUrl; every click dismisses the
                    // dialog.
                    if (which == -1) {
                        SearchEngineManager.getInstance().onContentUpdated(baseUrl, editText.getText().toString());
                    }
                    AddSearchEngineDialog.this.dismiss();
                }
            };
            setTitle(R.string.add_search_engine_title);
            setCustomView(editText);
            setPositiveButton(R.string.ok_button, listener);
            setNegativeButton(R.string.cancel_button, listener);
            boolean hasText = !TextUtils.isEmpty(editText.getText().toString());
            setPositiveButtonEnabled(hasText);
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    boolean hasText2 = !TextUtils.isEmpty(s.toString());
                    AddSearchEngineDialog.this.setPositiveButtonEnabled(hasText2);
                }
            });
        }
    }

    enum DrarinoTipType {
        NONE,
        PUSHED,
        LOADING,
        AD
    }

    /**
     * Resume before initialize sets resumePending and markInitialized replays it; a pause before
     * initialize drops it; a tab menu request before initialize wins over a pending resume, which
     * is then not replayed. paused is tracked in every state.
     */
    class ActivityLifecycleHandler {
        private boolean resumePending;
        private boolean tabMenuPending;
        private boolean initialized = false;
        private boolean paused = false;
        private boolean tabMenuRequested = false;
        private boolean stopped = true;

        private ActivityLifecycleHandler() {
        }

        /**
         * initialized is set first, so the replayed requestTabMenu or resume act directly.
         */
        public void markInitialized() {
            initialized = true;

            if (tabMenuPending) {
                requestTabMenu();
            } else {
                if (resumePending) {
                    resume();
                }
            }

            resumePending = false;
            tabMenuPending = false;
        }

        public void resume() {
            paused = false;

            if (initialized) {
                resumeAfterFullyInitialized();
            } else {
                resumePending = true;
            }
        }

        public void pause() {
            if (initialized) {
                pauseAfterFullyInitialized();
            } else {
                resumePending = false;
            }
            // paused becomes true only after the pause work has run.
            paused = true;
        }

        /**
         * Remembers that a tab menu was requested; onCloseAllPopups then leaves plugin tabs and
         * the back stack alone.
         */
        public void requestTabMenu() {
            if (initialized) {
                if (mTabMenu != null) {
                    mTabMenu.showMenu();
                }
            } else {
                tabMenuPending = true;
                resumePending = false;
            }

            tabMenuRequested = true;
        }

        public void resetFlags() {
            tabMenuRequested = false;
            tabMenuPending = false;
            resumePending = false;
        }

        public boolean isPaused2() {
            return paused;
        }

        public boolean isTabMenuRequested() {
            return tabMenuRequested;
        }

        public boolean isInitialized() {
            return initialized;
        }

        public void onStart() {
            stopped = false;
        }

        public void onStop() {
            stopped = true;
        }

        public boolean isStopped() {
            return stopped;
        }

        /**
         * Active means initialized and not paused.
         */
        public boolean isActive() {
            return initialized && !paused;
        }
    }

    class EventSubscriber {

        private Toast toast;

        private final ProgressBarController loadingHelper = new ProgressBarController();
        /**
         * Highest tab count seen, loaded from the settings when the subscriber is built and saved
         * whenever it is exceeded.
         */
        private int mostTabCount = SettingsManager.getInstance().getInt("tab_manager_most_tab_count");

        private EventSubscriber() {
        }

        /**
         * Uses the zoom level as a progress level while the tab loads; advanceProgress only ever
         * raises the bar.
         */
        @Subscribe
        public void onTabStateChanged(TabZoomEvent event) {
            if (event.tab.isLoading()) {
                loadingHelper.advanceProgress((int) event.zoomLevel);
            }
        }

        /**
         * Posts every waiting start page runnable to the UI thread and clears the list.
         */
        @Subscribe
        public void onClearPendingRunnables(StartPageShownEvent event) {
            for (Runnable task1 : mPendingRunnable) {
                ThreadUtils.postOnUiThread(task1);
            }
            mPendingRunnable.clear();
        }

        /**
         * stopped true re-evaluates the progress bar for the current tab; false resets it.
         */
        @Subscribe
        public void onFullscreenChanged(StopEvent event) {
            if (event.stopped) {
                loadingHelper.updateProgressForTab(mTabManager.getCurrentTab(), false);
            } else {
                loadingHelper.resetProgress();
            }
        }

        @Subscribe
        public void onFavoriteManageModeChanged(FlagHolder3 event) {
            enterFragmentManageMode(event.flag);
        }

        /**
         * The red pack is offered while the splash has not finished, and dismissed once it has.
         */
        @Subscribe
        public void onRedPacketStateChanged(SplashFinishEvent event) {
            shouldShowRedPacK(!event.finished);
        }

        /**
         * Steps through history by count, negative for BACK, on web page tabs only.
         */
        @Subscribe
        public void onHideCurrentMenu(HistoryNavigation event) {
            IMEController.hideKeyboard(OperaMainActivity.this.getCurrentFocus());
            hideCurrentMenu();
            Tab tab = mTabManager.getCurrentTab();
            if (tab instanceof WebPageTab) {
                ((WebPageTab) tab).navigateBy(event.direction == HistoryNavigation.Direction.BACK ? -event.count : event.count);
            }
        }

        /**
         * CURRENT_TAB opens in the current tab when there is one; any other disposition, or no
         * current tab, opens a tab that is in the foreground unless the disposition is
         * NEW_TAB_BACKGROUND.
         */
        @Subscribe
        public void onNavigationRequest(NavigationRequest request) {
            Tab tab = mTabManager.getCurrentTab();
            if (tab != null && request.disposition == NavigationRequest.Disposition.CURRENT_TAB) {
                tab.openUrl(request.url, request.source);
            } else {
                mTabManager.openTab(tab, request.disposition != NavigationRequest.Disposition.NEW_TAB_BACKGROUND,
                        request.url, request.source);
            }
        }

        /**
         * Maps by enum name; a name missing from the target enum makes valueOf throw
         * IllegalArgumentException.
         */
        @Subscribe
        public void onBrowserGoto(BrowserGotoOperation operation) {
            onNavigationRequest(new NavigationRequest(operation.url, OpenSource.valueOf(operation.origin.name()),
                    NavigationRequest.Disposition.valueOf(operation.gotoType.name())));
        }

        @Subscribe
        public void onAddSearchEngine(AddSearchEngineEvent event) {
            showAddSearchEngineDialog(event.url, event.title);
        }

        @Subscribe
        public void onShowPCSOauthLogin(ShowPCSOauthLoginEvent event) {
            showDialog(PCSOauthLoginDialog.newInstance(event.callback));
        }

        /**
         * Splits the day/night duration at the switch and applies night mode to the main UI.
         */
        @Subscribe
        public void onShowBanner(NightModeState event) {
            BrowseDurationTracker.reportDayNightDuration();
            BrowseDurationTracker.startDayNightTracking();

            View mainUIView = findViewById(R.id.activity_main_ui);
            NightModeHelper.applyNightMode(mainUIView, event.enabled);
        }

        @Subscribe
        public void onActionBarCancel(FindInPageOperation event) {
            if (event.type == FindInPageOperation.Type.CANCEL) {
                mActionBar.setOverlayState(ActionBar.OverlayState.Go);
            }
        }

        @Subscribe
        public void onOperaMenuRequested(MenuOpenEvent event) {
            onOperaMenu();
        }

        /**
         * Logs the opening only when the menu is not already open.
         */
        @Subscribe
        public void onTabsMenuRequested(NewTabEvent event) {
            if (mTabMenuSlidingMenuManager == null || !mTabMenuSlidingMenuManager.isOpen()) {
                EventLogger.logEvent(EventLogger.Scope.UI, EventLogger.EventName.TAB_MENU_OPEN);
            }

            onTabsMenu();
        }

        @Subscribe
        public void onStartPageRequested(SearchPageEvent event) {
            if (mActionBar != null) {
                EventDispatcher.post(new PageEvent(PageEvent.PageSource.START_PAGE));
                mActionBar.showSuggestions();
            }
        }

        @Subscribe
        public void onVideoAdRewardEarned(StatusEvent event) {
            String rewardText = SystemUtil.getContext().getString(R.string.user_center_video_ad_reward,
                    event.status);

            new ConvertToast(SystemUtil.getContext(), rewardText).show();
        }

        /**
         * Exits without the download prompt.
         */
        @Subscribe
        public void onCloseRequested(ExitRequestEvent event) {
            EventDispatcher.post(new ExitEvent(false));
            discardStateAndFinish();
        }

        /**
         * An omnibar engine change while editing replaces the suggestions with new ones.
         */
        @Subscribe
        public void onEngineChanged(SearchEngineManager.EngineChangedEvent e) {
            if (isEditing() && e.location == Location.OMNI_BAR) {
                clearSuggestions();    // clear all
                querySuggestions();    // query a new
            }
        }

        /**
         * A tab became current: closes find, saves the session, refreshes bar, progress and title,
         * updates the bottom bar, re-shows any menu, sets the tab icon only for a start page tab
         * reporting isSecure, realigns the action bar and scrolls.
         */
        @Subscribe
        public void onTabSelected(TabLoadEvent event) {
            if (mFindInPage != null && mFindInPage.getVisibility() == View.VISIBLE) {
                mFindInPage.closeFind();
            }

            mSessionRestore.scheduleSave();
            updateTabUi(event.tab, true);

            if (mBottomNavigationBar != null) {
                final Tab currentTab = mTabManager.getCurrentTab();
                mBottomNavigationBar.setStartPageActive(
                        UrlUtils.isStartpageUrl(currentTab.getUrl()));
                mBottomNavigationBar.pushHeight();
            }

            if (mCurrentMenu != null) {
                mCurrentMenu.show();
            }

            // update title
            updateVisibleTitle(event.tab);

            // update fav icon
            boolean useTabIcon = UrlUtils.isStartpageUrl(event.tab.getUrl())
                    && event.tab.isSecure();
            Drawable drawable = useTabIcon ? event.tab.getIcon() : null;
            EventDispatcher.post(new SelectableIcon(useTabIcon, drawable));

            updateActionBarAlignView(AnimationUpdateEvent.UpdateType.UPDATE);
            EventDispatcher.post(new ScrollRequestEvent(null, true));
        }

        /**
         * Navigation in a tab: saves the session, selects the channel for news-flow URLs and
         * refreshes the loading UI of loading tabs. Visits to pages that are neither internal nor
         * excluded are counted and logged.
         */
        @Subscribe
        public void onTabNavigated(TabActiveEvent event) {
            mSessionRestore.scheduleSave();
            // The start page that onEnterNewsFlowMode opens (the news shortcut) shows the news.
            if (UrlUtils.isNewsFlowUrl(event.tab.getUrl())) {
                showHeadlineNews("tuijian");
            }
            if (event.tab.isLoading()) {
                updateTabUi(event.tab, false);

                // update title
                updateVisibleTitle(event.tab);
                EventDispatcher.post(new SelectableIcon(false, null));
            }

            if (mBottomNavigationBar != null) {
                final Tab currentTab = mTabManager.getCurrentTab();
                mBottomNavigationBar.setStartPageActive(
                        UrlUtils.isStartpageUrl(currentTab.getUrl()));
                mBottomNavigationBar.pushHeight();
            }

            if (!event.tab.isExcludedFromVisits() &&
                    !DrarinoUrlUtils.isInternalUrl(event.tab.getUrl())) {
                mPageNavigatedCount++;
                EventLogger.logScoped(
                        EventLogger.Scope.UI, true, EventLogger.EventName.VISITS.getString());
            }
        }

        @Subscribe
        public void onTabMessage(TextHolder event) {
            Toast toast = OpThemedToast.makeText(OperaMainActivity.this, event.value, Toast.LENGTH_SHORT);
            toast.show();
        }

        /**
         * Refreshes the address bar and padlock; on a tab change also restarts the progress. With
         * the fullscreen setting on, the fullscreen UI is forced again, and a shown browser
         * overlay is hidden.
         */
        private void updateTabUi(Tab tab, boolean tabChanged) {
            updateOmniBarUrl(tab, tab.getFaviconUrl());
            setOmniBarMode(tab.isIncognito2());
            if (tabChanged) {
                loadingHelper.resetProgress();
                updateTabLoading(tab, true);
            }

            if (SettingsManager.getInstance().isFullscreen()) {
                enterFullscreenModeUI(true, true, true);
            }

            BrowserFragment fragment = getBrowserFragment();
            if (fragment != null && fragment.isOverlayShown()) {
                fragment.setOverlayShown(false);
            }
        }

        private void updateOmniBarUrl(Tab tab, String url) {
            if (!isEditing()) {
                mOmniBar.setUrlText(url, true);
                // The bar shows the tab's URL while it is not edited; none for the app's own pages
                // (the start page), which the bar would otherwise keep showing the last page's.
                mOmniBar.setDisplayUrl(UrlUtils.isInternalUiUrl(url) ? "" : url);
            }
        }

        @Subscribe
        public void onTabLoadStarted(TextEvent event) {
            if (event.tab.isLoading()) {
                updateOmniBarUrl(event.tab, event.text);
            }
        }

        @Subscribe
        public void onSessionRefresh(TabSwitchEvent event) {
            mSessionRestore.scheduleSave();
        }

        /**
         * Updates the secure flag of the bar, the saved-page message, the loading blocker when
         * needed, the progress bar and the saved page loading state.
         */
        private void updateTabLoading(Tab tab, boolean startedLoading) {
            mOmniBar.setLoading(tab.isSecure());
            updateOfflineStorageLoading(tab);
            if (isTabLoadingBlockerNeeded(tab)) {
                mTabLoadingBlocker = new Dimmer.Callback() {
                    @Override
                    public void onTapped(Dimmer origin) {
                    }
                };
                mMainFrameDimmer.show(mTabLoadingBlocker);
            }
            loadingHelper.updateProgressForTab(tab, startedLoading);

            if (tab.isLoading() && SavedPageUtils.isDocumentUrl(tab.getUrl())) {
                SavedPageManager.getInstance().setLoadingState(tab);
            }
        }

        /**
         * While a saved page loads in a tab reporting isSecure, cycles the loading messages every
         * 500 ms, with the tag counting calls: 3 messages and tag 4 show message 1. Otherwise
         * hides the view and resets the tag to 0.
         */
        private void updateOfflineStorageLoading(final Tab tab) {
            final boolean started = tab.isSecure() && tab.isLoading()
                    && UrlUtils.isSavedPageUrl(tab.getFaviconUrl());
            mOfflineStorageLoading.setVisibility(started ? View.VISIBLE : View.GONE);
            if (!started) {
                mOfflineStorageLoading.setTag((Integer) 0);
                return;
            }

            String[] items = getResources().getStringArray(R.array.savedpage_loading);

            Integer index = (Integer) mOfflineStorageLoading.getTag();
            index = (index == null) ? 0 : index;
            mOfflineStorageLoading.setText(items[index % items.length]);
            mOfflineStorageLoading.setTag(index + 1);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateOfflineStorageLoading(tab);
                }
            }, 500);
        }

        /**
         * Refreshes the loading UI, removes the blocker when an app page becomes invisible, and
         * keeps the fullscreen buttons or UI in step.
         */
        @Subscribe
        public void onTabLoaded(TabVisibilityEvent event) {
            Tab tab = event.tab;
            if (tab.isLoading()) {
                updateTabLoading(event.tab, false);
                if (!event.visible && tab.getNavigationState() != null) {
                    removeStartPageDimmer();
                }
                if (SettingsManager.getInstance().isFullscreen()) {
                    if (mFullscreenMode) {
                        updateFullscreenButton(mFullscreenMode, true);
                    } else {
                        enterFullscreenModeUI(true, true, true);
                    }
                }
            }
        }

        private void setOmniBarMode(boolean incognito) {
            mOmniBar.setPadlockEnabled(incognito);
        }

        @Subscribe
        public void onTabUpdate(ToggleAction event) {
            if (event.tab.isLoading()) {
                setOmniBarMode(event.enabled);
            }
        }

        /**
         * Closes the tab and forgets its saved progress play time.
         */
        @Subscribe
        public void onTabClosed(StateHolder event) {
            closeTab(event.state);
            this.loadingHelper.tabPlayTimes.remove(event.state);
        }

        @Subscribe
        public void onOmniBarUpdated(ActionBar.ActionBarEvent event) {
            updateSuggestionPopup();
        }

        /**
         * Shows the count; a second tab drops the session tip. A new highest count is stored, so
         * with 5 stored a count of 6 saves 6.
         */
        @Subscribe
        public void onTabCountChanged(IndexHolder event) {
            TextView tabCountView = (TextView) findViewById(R.id.tab_count);
            tabCountView.setText(event.value + "");
            if (event.value > 1) {
                hideBottomTip();
            }
            if (event.value > mostTabCount) {
                mostTabCount = event.value;
                SettingsManager.getInstance().setInt("tab_manager_most_tab_count", mostTabCount);
            }
        }

        /**
         * Records and opens the favorite; on a tab reporting isSecure the loading stops first and
         * the open runs on a later UI loop turn.
         */
        @Subscribe
        public void onFavoriteActivated(final ItemRemovedEvent event) {
            recordFavoriteActivated(event.item.getId());
            if (mTabManager.getCurrentTab().isSecure()) {
                onStopLoading();
                ThreadUtils.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleFavoriteActivate(getOpenUrl(event.item), event.item);
                    }
                });
            } else {
                handleFavoriteActivate(getOpenUrl(event.item), event.item);
            }
        }

        @Subscribe
        public void onSavedPageOpened(ItemHolder2 event) {
            mTabManager.getCurrentTab().openUrl(event.item.getUrl(), BrowserController.OpenSource.SavedPage);
        }

        /**
         * Shows the folder in the popup container with a back stack entry, so back closes it;
         * executePendingTransactions makes isFolderPopupOpen true at once.
         */
        @Subscribe
        public void onFavoriteFolderOpened(FolderEvent event) {
            recordFavoriteActivated(event.folder.getId());
            FavoriteFolderFragment fragment =
                    FavoriteFolderFragment.newInstance(event.folder.getId());
            fragment.setEditable(mIsFavoriteManageMode);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(
                    R.animator.folder_popup_enter, R.animator.folder_popup_exit,
                    R.animator.folder_popup_enter, R.animator.folder_popup_exit
            );
            ft.replace(R.id.favorite_folder_popup, fragment);
            ft.addToBackStack("favorite_folder_popup");
            ft.commit();
            getSupportFragmentManager().executePendingTransactions();
        }

        /**
         * Id 0 is not logged.
         */
        private void recordFavoriteActivated(int favId) {
            if (favId == 0) {
                return;
            }

            EventLogger.logRecord(EventLogger.Scope.UI, true,
                    EventLogger.EventName.FAV_ACTIVATED_RECORD.getString(),
                    String.valueOf(RecordFacade.getInstance().getTypeCode(favId)));
        }

        /**
         * Cancels the completed-download notification, keyed by tag and the item's hashCode, and
         * scans the file into the media store when it completed.
         */
        @Subscribe
        public void onDownloadNotificationDone(DownloadRemovedEvent event) {
            NotificationManager manager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel("download_completed", event.item.hashCode());

            if (DownloadItem3.DownloadState.COMPLETED == event.item.getState()) {
                File downloadedFile = event.item.getFile();
                String downloadedFilePath = downloadedFile != null
                        ? downloadedFile.getAbsolutePath()
                        : null;

                if (downloadedFilePath != null) {
                    DrarinoUtils.scanMediaFile(getBaseContext(), downloadedFilePath);
                }
            }
        }

        /**
         * Completed downloads are scanned into the media store and added to the system list;
         * without a file nothing happens.
         */
        @Subscribe
        public void onDownloadCompleted(DownloadStateEvent event) {
            if (event.state == DownloadItem3.DownloadState.COMPLETED) {
                File downloadedFile = event.item.getFile();
                if (downloadedFile == null) {
                    return;
                }

                String downloadedFilePath = downloadedFile.getAbsolutePath();
                if (downloadedFilePath != null) {
                    DrarinoUtils.scanMediaFile(getBaseContext(), downloadedFilePath);
                }

                DownloadManager manager = (DownloadManager) getSystemService(
                        Context.DOWNLOAD_SERVICE);
                addCompletedDownloadToSystemList(event, manager);
            }
        }

        /**
         * One toast is reused for repeated failures.
         */
        @Subscribe
        public void onDownloadOpenFailed(DownloadOpenFailedEvent event) {
            if (toast == null) {
                toast = OpThemedToast.makeText(OperaMainActivity.this, R.string.download_open_failed,
                        Toast.LENGTH_SHORT);
            } else {
                toast.setText(R.string.download_open_failed);
            }
            toast.show();
        }

        @Subscribe
        public void onSearchEvent(OpenUrlRequest event) {
            onSearch(event.query, event.openMode);
        }

        @Subscribe
        public void onFragmentOperation(final FragmentOperation op) {
            handleFragmentOperation(op);
        }

        /**
         * Slide-in and slide-out from the bottom go in the first and last slots, -1 in the middle
         * two.
         */
        @Subscribe
        public void onSlideInAnimation(FragmentAnimationEvent event) {
            event.setAnimations(R.animator.slide_in_bottom, -1, -1, R.animator.slide_out_bottom);
        }

        /**
         * Checks that the fragment is a PopupFragment, then dims the main frame with the
         * fragment's own dimmer callback.
         */
        @Subscribe
        public void onDimmerRequest(FragmentHolder holder) {
            Check.isTrue(holder.fragment instanceof PopupFragment);
            Dimmer.Callback dimmerListener = ((unnamed.BaseFragment) holder.fragment).createDimmerListener(mMainFrameDimmer);

            int color = getResources().getColor(R.color.dimmer);
            mMainFrameDimmer.showWithColor(dimmerListener, color);
        }

        /**
         * Lock off closes folder popups and applies portrait while a plugin tab is active, else
         * the rotation setting. Lock on forces portrait and, on the start page, selects the
         * channel.
         */
        @Subscribe
        public void onOrientationLockEvent(OrientationLockEvent orientationLockEvent) {
            if (!orientationLockEvent.enabled) {
                closePopupIfNeeded(false);
                if (PluginTab.isActive())
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                else
                    setRequestedOrientation(requestedOrientation(SettingsManager.getInstance().getScreenRotation()));
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                if (UrlUtils.isStartpageUrl(mTabManager.getCurrentTab().getUrl())) {
                    showHeadlineNews("tuijian");
                }
            }
        }

        @Subscribe
        public void onHeadlineNewsEvent(HeadlineNewsEvent event) {
            EventDispatcher.post(new PageEvent(PageEvent.PageSource.START_PAGE));
            showHeadlineNews(event.text);
        }

        /**
         * Switches the start page; clears the display URL when the tab has none.
         */
        @Subscribe
        public void onStartPageEvent(final FavoritesEvent evt) {
            onShowStartPage(evt.mode);
            if (!mTabManager.getCurrentTab().hasDisplayUrl()) {
                mOmniBar.setDisplayUrl("");
            }
        }

        /**
         * Only clears when the dismissed popup is the current one, so a late event from a replaced
         * popup leaves the new one in place.
         */
        @Subscribe
        public void onPopupRemovedEvent(PopupDismissEvent event) {
            if (mVisiblePopup == event.popup) {
                onPopupRemoved();
            }
        }

        /**
         * Counts full-screen fragments: the first shown (0 to 1) hides the main frame container, a
         * second (2) and its hide (1) change nothing, and the last hide (0) shows it again.
         */
        @Subscribe
        public void onFullscreenCountChanged(final FullscreenFragmentShownEvent event) {
            cancelSuggestionViewAnimation(false);

            if (isEditing()) {
                unfocusUrlField();
                endSuggestionViewAnimation();
            }
            final int count = mShownFullScreenFragmentCount + (event.shown ? 1 : -1);
            if (event.shown && mShownFullScreenFragmentCount == 0 ||
                    !event.shown && count == 0) {
                updateMainFrameContainerVisibility(!event.shown);
            }
            mShownFullScreenFragmentCount = count;
        }

        @Subscribe
        public void onDownloadsEvent(ShowDownloadsEvent state) {
            showDownloads(state.state);
        }

        @Subscribe
        public void onExitEvent(DiscardAndExitEvent event) {
            discardStateAndFinish();
        }

        private boolean isTabOpen(Tab tab) {
            return mTabManager.getTabs().contains(tab);
        }

        /**
         * Navigates the first tab with a callback after 500 and the bar's top margin, then
         * activates the second if still open; without the first, activates the second directly.
         */
        @Subscribe
        public void onTabCloseRequest(final TabCloseRequest request) {
            if (isTabOpen(request.first)) {
                request.first.navigateWithCallback(null, BrowserController.RefreshMode.None, new Runnable() {
                    @Override
                    public void run() {
                        if (isTabOpen(request.second)) {
                            mTabManager.activateTab(request.second);
                        }
                    }
                }, 500, mActionBar.getCurrentTopMargin());
            } else if (isTabOpen(request.second)) {
                mTabManager.activateTab(request.second);
            }
        }

        @Subscribe
        public void onPushedContentCheck(PushedContentCheckEvent event) {
            startCheckingPushedContent();
        }

        /**
         * The splash has drawn: continueOnCreate(true) runs with its own tokens, then the splash
         * token is released so initialize can follow.
         */
        @Subscribe
        public void onDelayEvent(DelayedDrawLayout.DelayEvent evt) {
            mSplashHasDrawn = true;

            continueOnCreate(true);

            preInitializationJobFinished(mSplashInitJob);
            mSplashInitJob = null;

            setStartPageAsPortrait();
        }

        @Subscribe
        public void onSessionRestoreEvent(SessionChangedEvent event) {
            mSessionRestore.scheduleSave();
        }

        @Subscribe
        public void onOmniEditDoneEvent(OmniEditDoneEvent event) {
            onOmniEditDone();
        }

        @Subscribe
        public void onSavedPageAdd(final SavedPageAddEvent event) {
            saveForOffline(event.tab, event.tab != null ? event.tab.getUrl() : null);
        }

        @Subscribe
        public void onSpeedDialAdd(final AddToSpeedDialEvent event) {
            addToSpeedDial("", event.url, event.title);
        }

        /**
         * POPUP params make a tip placed by offsetY and the list rectangle; the fade-out animator
         * is passed as the tip id and offsetX as the timeout.
         */
        @Subscribe
        public void onDrarinoTipEvent(PopupParams params) {
            switch (params.type) {
                case POPUP:
                    TipPopup tip = TipPopup.create(getApplicationContext(),
                            R.layout.drarino_popup_tip, params.offsetY);
                    tip.setRectProvider(((ListPopupParams) params).position);
                    showDrarinoTip(tip, R.animator.drarino_tip_fade_in,
                            R.animator.drarino_tip_fade_out, params.offsetX);
                    break;
                default:
                    break;
            }
        }

        /**
         * Web page shares log a JSON object from type to host; an empty host or a JSON failure
         * logs nothing. Other types log the type.
         */
        @Subscribe
        public void onShareInvoke(final ShareTabEvent event) {
            String type = event.getType();

            if ("web_page".equals(type)) {
                String host;
                String url = event.getUrl();

                if (url == null) {
                    host = "";
                } else {
                    host = Uri.parse(url).getHost();
                }

                if (TextUtils.isEmpty(host)) {
                    return;
                }

                try {
                    JSONObject param = new JSONObject();
                    param.put(type, host);
                    EventLogger.logRecord(EventLogger.Scope.UI, true,
                            EventLogger.EventName.SHARE_INVOKE.getString(), param);
                } catch (JSONException e) {
                    return;
                }
            } else {
                EventLogger.logRecord(EventLogger.Scope.UI, true,
                        EventLogger.EventName.SHARE_INVOKE.getString(), type);
            }
        }

        @Subscribe
        public void onShareExport(final ShareExportEvent event) {
            String name = event.getName();
            EventLogger.logRecord(EventLogger.Scope.UI, true,
                    EventLogger.EventName.SHARE_EXPORT.getString(), name);
        }

        @Subscribe
        public void onPortraitRequest(PortraitRequestEvent event) {
            setStartPageAsPortrait();
        }

        /**
         * Reacts to changed settings by key; other keys are ignored.
         */
        @Subscribe
        public void onSettingChanged(SettingChangedEvent event) {
            switch (event.key) {
                case "compression":
                    // The browse duration is split at the compression change.
                    BrowseDurationTracker.reportBrowseDuration();
                    BrowseDurationTracker.startTracking();
                    DrarinoStatsReporter.logEvent(new SettingChangeEvent(
                            SettingChangeEvent.SettingName.SAVE_TRAFFIC, SettingsManager.getInstance()
                            .getBoolean("compression")));
                    break;
                case "screen_rotation":
                    // Applies the rotation and logs it as system, portrait or landscape.
                    handleScreenRotationRequest();
                    SettingsManager.ScreenRotation screenRotation = SettingsManager.getInstance().getScreenRotation();
                    String rotation = screenRotation == SettingsManager.ScreenRotation.SCREEN_ROTATION_FOLLOW_SYSTEM
                            ? "system"
                            : screenRotation == SettingsManager.ScreenRotation.SCREEN_ROTATION_FORCE_PORTRAIT
                            ? "portrait"
                            : "landscape";
                    EventLogger.logIdWithExtra(EventLogger.Scope.UI, R.id.settings_screen_rotation,
                            rotation);
                    break;
                case "image_mode":
                    SettingsManager.ImageMode mode = SettingsManager.getInstance().getImageMode();
                    if (mode == SettingsManager.ImageMode.LOW) {
                        EventLogger.logIdWithExtra(EventLogger.Scope.UI, R.id.settings_image_quality,
                                "normal");
                    } else if (mode == SettingsManager.ImageMode.MEDIUM) {
                        EventLogger.logIdWithExtra(EventLogger.Scope.UI, R.id.settings_image_quality,
                                "clarity");
                    } else if (mode == SettingsManager.ImageMode.HIGH) {
                        EventLogger.logIdWithExtra(EventLogger.Scope.UI, R.id.settings_image_quality,
                                "hd");
                    }
                    break;
                case "private_mode":
                    handlePrivateModeChange(SettingsManager.getInstance().isPrivateMode());
                    break;
                case "click_paging_up_down":
                    // The intro image shows once, the first time click paging is turned on.
                    if (SettingsManager.getInstance().getBoolean("click_paging_up_down")
                            && !SettingsManager.getInstance().getBoolean("click_paging_intro_shown")) {
                        View introduceImageView = ((ViewStub) findViewById(R.id.click_paging_introduce_image_stub)).inflate();
                        introduceImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                v.setVisibility(View.GONE);
                            }
                        });
                        introduceImageView.setVisibility(View.VISIBLE);
                        introduceImageView.requestFocus();
                        SettingsManager.getInstance().setBoolean("click_paging_intro_shown", true);
                    }
                    break;
                case "navigation_bar_placement":
                    updateActionBarPlacement();
                    EventLogger.logIdWithExtra(EventLogger.Scope.UI,
                            R.id.settings_navigation_bar_placement,
                            SettingsManager.getInstance().getBoolean("navigation_bar_at_bottom") ? "bottom" : "top");
                    break;
                case "user_agent":
                    // Pages opened from now on build the chosen user agent.
                    WebViewUtils.setUserAgent("");
                    EventLogger.logIdWithExtra(EventLogger.Scope.UI, R.id.settings_user_agent,
                            SettingsManager.getInstance().getUserAgent().name());
                    break;
                case "fullscreen":
                    onFullscreenModeChanged(SettingsManager.getInstance().isFullscreen());
                    break;
                case "download_tip":
                    if (SettingsManager.getInstance().getBoolean("download_tip")) {
                        NewDownloadTip.show();
                    }
                    break;
                case "smart_no_image":
                    if (SettingsManager.getInstance().getSmartNoImageMode() != SettingsManager.SmartNoImageMode.DISABLED) {
                        OpThemedToast.makeText(OperaMainActivity.this, R.string.settings_load_images_toast,
                                0).show();
                    }else {
                        OpThemedToast.makeText(OperaMainActivity.this, R.string.settings_block_images_toast,
                                0).show();
                    }
                    break;
                case "ad_filter_webpage_ads_and_block_popups":
                    DrarinoStatsReporter.logEvent(new SettingChangeEvent(
                            SettingChangeEvent.SettingName.AD_BLOCK, SettingsManager.getInstance()
                                    .getBoolean("ad_filter_webpage_ads_and_block_popups")));
                    break;
                case "ad_filter_notify":
                    DrarinoStatsReporter.logEvent(new SettingChangeEvent(
                            SettingChangeEvent.SettingName.AD_BLOCK_NOTICE, SettingsManager.getInstance()
                                    .getBoolean("ad_filter_notify")));
                    break;
                case "show_screenlock_message":
                    DrarinoStatsReporter.logEvent(new SettingChangeEvent(
                            SettingChangeEvent.SettingName.SCREENLOCK_NOTIF_TOGGLE, SettingsManager.getInstance()
                                    .getBoolean("show_screenlock_message")));
                    break;
                case "show_system_notification_bar_message":
                    DrarinoStatsReporter.logEvent(new SettingChangeEvent(
                            SettingChangeEvent.SettingName.NOTIF_BAR_TOGGLE, SettingsManager.getInstance()
                            .getBoolean("show_system_notification_bar_message")));
                    break;
                case "newsflow_auto_refresh_only_wifi":
                    DrarinoStatsReporter.logEvent(new SettingChangeEvent(
                            SettingChangeEvent.SettingName.REFRESH_NEWS_ONLY_WIFI, SettingsManager.getInstance()
                            .getBoolean("newsflow_auto_refresh_only_wifi")));
                    break;
                case "clipboard_search":
                    SearchServiceLauncher.setClipboardSearch(OperaMainActivity.this,
                            SettingsManager.getInstance().getBoolean("clipboard_search"));
                    break;
                default:
                    // Ignore other settings.
                    break;
            }
        }

        /**
         * Follows the requested fullscreen state only while the fullscreen
         * setting is off.
         */
        @Subscribe
        public void onFullscreenSetting(FullscreenRequestEvent event) {
            if (!SettingsManager.getInstance().isFullscreen()) {
                onFullscreenModeChanged(event.visible);
            }
        }

        private void handlePrivateModeChange(boolean enabled) {
            hideCurrentMenu();
            if (!enabled) {
                // exit private mode
                if (mTabManager.getTabCount() == 1
                        && mTabManager.getCurrentTab().getHistory() != null
                        && mTabManager.getCurrentTab().getHistory().size() == 1
                        && mTabManager.getCurrentTab().isPrivate()) {
                    // a single tab with a single history entry is reused
                    reactToPrivateModeChanged(false);
                } else {
                    onExitPrivateMode();
                }
            } else {
                // enter private mode
                reactToPrivateModeChanged(true);
            }
        }

        /**
         * Connected with info starts pings; disconnected clears the IP address; a connected state
         * without info does nothing.
         */
        @Subscribe
        public void onConnectivityChange(NetworkState state) {
            if (state.hasInfo && state.connected) {
                IPAddressPing.startPing();
                DevicePinger.getInstance().sendIfDue();
            } else if (!state.connected) {
                IPAddressPing.clearIpAddress();
            }
        }

        /**
         * Adds the content pages over the main container with a back stack entry.
         */
        @Subscribe
        public void onFragmentAddRequest(PrivacyOpenEvent event) {
            final FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            trans.setCustomAnimations(R.animator.fragment_enter, R.animator.fragment_exit,
                    R.animator.fragment_enter, R.animator.fragment_exit);
            trans.add(R.id.main_fragment_container, new ContentPages(event.page));
            trans.addToBackStack(null);
            trans.commit();
            getSupportFragmentManager().executePendingTransactions();
        }

        @Subscribe
        public void onShowDownloadSettings(ShowDownloadSettingsEvent event) {
            DownloadSettingsFragment f = new DownloadSettingsFragment();
            EventDispatcher.post(new ActionEvent(f, ActionEvent.EventType.Add));
        }

        @Subscribe
        public void onShowMessagesSettings(ShowMessagesSettingsEvent event) {
            MessagesSettingsFragment f = new MessagesSettingsFragment();
            EventDispatcher.post(new ActionEvent(f, ActionEvent.EventType.Add));
        }

        @Subscribe
        public void onShowAdFilterSettings(ShowAdFilterSettingsEvent event) {
            AdFilterSettingsFragment f = new AdFilterSettingsFragment();
            EventDispatcher.post(new ActionEvent(f, ActionEvent.EventType.Add));
        }

        @Subscribe
        public void onShowCompressionSettings(ShowCompressionSettingsEvent event) {
            CompressionSettingsFragment f = new CompressionSettingsFragment();
            EventDispatcher.post(new ActionEvent(f, ActionEvent.EventType.Add));
        }

        @Subscribe
        public void onSavedPageFolderConfig(SavedPageFolderConfigEvent event) {
            SavedPageFolderConfigDialog dialog = new SavedPageFolderConfigDialog();
            dialog.setListener(event.listener);
            EventDispatcher.post(new ActionEvent(dialog, ActionEvent.EventType.Add, 4099));
        }

        @Subscribe
        public void onSmartNoImageDialog(SmartNoImageDialogEvent event) {
            showSmartNoImageModeDialog();
        }

        @Subscribe
        public void onTrafficStatisticRequest(TrafficStatisticEvent event) {
            showFragment(new TrafficStatisticFragment(), ActionEvent.EventType.Add, "TrafficStatisticFragment");
        }

        @Subscribe
        public void onShowDefaultBrowser(ShowDefaultBrowserEvent event) {
            DefaultBrowserFragment f = new DefaultBrowserFragment();
            EventDispatcher.post(new ActionEvent(f, ActionEvent.EventType.Add));
        }

        /**
         * Ignored while stopped or for an empty URL; otherwise closes menus and shows the share
         * fragment in the top container.
         */
        @Subscribe
        public void onShareFavoriteRequest(FavoriteShareEvent evt) {
            if (mActivityLifecycleHandler.isStopped()) {
                return;
            }
            if (!TextUtils.isEmpty(evt.getUrl())) {
                hideCurrentMenu();
                mFavoriteShareFragment = ShareManager.getInstance().createFavoriteFragment(
                        evt.getTitle(), evt.getSummary(), evt.getUrl());
                showInTopContainer(mFavoriteShareFragment);
            }
        }

        /**
         * A one-key share (a page's drarino://share link, invites, traffic) opens the share panel
         * of its title, text and link.
         */
        @Subscribe
        public void onOneKeyShare(OneKeyShareEvent evt) {
            EventDispatcher.post(new ShareRequestEvent(evt.getShareEntity().getTitle(),
                    evt.getShareEntity().getText(), evt.getShareEntity().getUrl()));
        }

        @Subscribe
        public void onPlusRequest(PlusShareEvent evt) {
            if (mActivityLifecycleHandler.isStopped()) {
                return;
            }
            if (!TextUtils.isEmpty(evt.getUrl()))
            {
                hideCurrentMenu();
                ShareFragment currentFragment = ShareManager.getInstance().createMoreFragment(
                        evt.getTitle(), evt.getSummary(), evt.getUrl());
                showInTopContainer(currentFragment);
            }
        }

        /**
         * Posts a DefaultShareTarget ReplaceTopContainer event tagged with the layout name, then
         * logs PLUS.
         */
        private void showInTopContainer(ShareFragment fragment) {
            String name = fragment.getLayoutName();
            ActionEvent actionEvent = new DefaultShareTarget(fragment,
                    ActionEvent.EventType.ReplaceTopContainer);
            actionEvent.setTag(name);
            EventDispatcher.post(actionEvent);
            EventLogger.logScoped(EventLogger.Scope.UI, true,
                    EventLogger.EventName.PLUS.getString());
        }

        @Subscribe
        public void onFeedbackRequest(ShowFeedbackEvent event) {
            if (mFeedbackFragment == null) {
                mFeedbackFragment = new FeedbackFragment();
            } else if (mFeedbackFragment.isVisible()) {
                // already showing
                return;
            }

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.animator.fragment_enter, R.animator.fragment_exit,
                    R.animator.fragment_enter, R.animator.fragment_exit);
            ft.add(R.id.main_fragment_container, mFeedbackFragment);
            ft.addToBackStack(null);
            ft.commit();
            getSupportFragmentManager().executePendingTransactions();
        }

        @Subscribe
        public void onAboutSettingsRequest(ShowAboutSettingsEvent event) {
            showFragment(new AboutSettingsFragment(), ActionEvent.EventType.Add,
                    "AboutSettingsFragment");
        }

        @Subscribe
        public void onNewsChannelSettingsRequest(ShowNewsChannelSettingsEvent evt) {
            showFragment(new ChannelSettingsFragment(), ActionEvent.EventType.Add,
                    "NewsChannelSettingsFragment");
        }

        /**
         * The album view is added without animation (0), with the main activity receiving its
         * button presses.
         */
        @Subscribe
        public void onNewsAlbumDetailRequest(KeyTimestamp evt) {
            AlbumDetailFragment f = AlbumDetailFragment.newInstance(evt.key, evt.timestamp);
            f.setButtonPressReceiver(SystemUtil.getMainActivity());
            ActionEvent actionEvent = new ActionEvent(f, ActionEvent.EventType.Add, 0);
            actionEvent.setTag("NewsAlbumDetailFragment");
            EventDispatcher.post(actionEvent);
        }

        @Subscribe
        public void onStartPageFragmentRequest(ShowStartPageFragmentEvent evt) {
            showStartPageFragment(evt.getPage());
        }

        /**
         * Exits, then flags the relaunch for onDestroy; finish() returns before onDestroy runs, so
         * the flag is in place by then.
         */
        @Subscribe
        public void onExitRequest(RelaunchEvent evt) {
            onExit();
            mNeedRelaunch = true;
        }
        /**
         * Offline and logged out shows a toast. Logged out asks for login, then opens sync and
         * requests it, logging bookmark-origin syncs. Logged in opens sync directly, offline too.
         */
        @Subscribe
        public void onSyncRequest(final SyncRequestEvent event) {

            if (!DeviceInfoUtils.isConnected(getApplicationContext())) {
                if (!UserManager.getInstance().isLoggedIn()) {
                    OpThemedToast.makeText(OperaMainActivity.this,
                            getResources().getString(R.string.drarino_sync_network_not_available),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            if (!UserManager.getInstance().isLoggedIn()) {
                UserManager.getInstance().login(new Runnable() {

                    @Override
                    public void run() {
                        if (!UserManager.getInstance().isLoggedIn()) {
                            return;
                        }

                        EventDispatcher.post(
                                new AddContainerRequest(
                                        new SyncFragment(),
                                        AddContainerRequest.EventType.Add));
                        LinkSyncManager.getInstance().requestSync();

                        if (event.fromBookmark) {
                            EventLogger.logScoped(EventLogger.Scope.UI, true,
                                    EventLogger.EventName.TRY_SYNC_SUCCEED_IN_BOOKMARK.getString());
                        }
                    }
                });
            } else {
                EventDispatcher.post(new AddContainerRequest(new SyncFragment(),
                        AddContainerRequest.EventType.Add));
            }
        }

        @Subscribe
        public void onReloadRequest(ReloadEvent reloadEvent) {
            onReload();
        }

        /**
         * Only a tab reporting isSecure is stopped.
         */
        @Subscribe
        public void onStopLoadRequest(StopLoadEvent event) {
            Tab currentTab = mTabManager.getCurrentTab();
            if (currentTab.isSecure()) {
                onStopLoading();
            }
        }

        @Subscribe
        public void onTabTitleChanged(TextToggleEvent event) {
            if (event.tab.isLoading()) {
                updateVisibleTitle(event.tab);
            }
        }

        @Subscribe
        public void onTabExceedMax(TooManyTabsEvent event) {
            if (null == mTabExceedTost) {
                mTabExceedTost = OpThemedToast.makeText(OperaMainActivity.this, R.string.tab_exceeds_max_count,
                        Toast.LENGTH_SHORT);
            }
            mTabExceedTost.show();
        }

        /**
         * Adjusts the suggested stream by one step and shows the system volume UI.
         */
        @Subscribe
        public void onVolumeAdjust(VolumeAdjustEvent event) {
            ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).adjustSuggestedStreamVolume(
                    event.down ? AudioManager.ADJUST_LOWER : AudioManager.ADJUST_RAISE,
                    AudioManager.USE_DEFAULT_STREAM_TYPE, AudioManager.FLAG_SHOW_UI
            );
        }

        /**
         * Inflates the editor once, then shows it.
         */
        @Subscribe
        public void onLongTextEditShow(LongTextEditView.ShowEvent event) {
            if (mLongTextEditView == null) {
                ViewStub stub = (ViewStub) findViewById(R.id.long_text_edit_stub);
                mLongTextEditView = (LongTextEditView) stub.inflate();
            }
            mLongTextEditView.show();
        }

        @Subscribe
        public void onLongTextEditUpdate(LongTextEditView.UpdateEvent event) {
            if (mLongTextEditView != null && mLongTextEditView.getVisibility() == View.VISIBLE) {
                mLongTextEditView.update(event.text, event.selection);
            }
        }

        @Subscribe
        public void onImeToolbarVisibility(IMEToolBarVisibilityChangedEvent event) {
            mBrowserIMEToolBar.setVisibility(event.visible ? View.VISIBLE : View.GONE);
        }

        /**
         * Logs where a suggestion came from; app store items whose URL is their package name log
         * "rd" for READ, the subdomain for APP, else "appstore".
         */
        @Subscribe
        public void onSuggestionClicked(ItemSelectedEvent event) {
            if (event.item instanceof TopUrlSuggestion) {
                EventLogger.logRecord(EventLogger.Scope.UI, true,
                                EventLogger.EventName.SUGGESTION_RECORD.getString(),
                                "topurl");
            } else if (event.item instanceof AppStoreSuggestion) {
                String startPage = "appstore";
                AppStoreSuggestion item = (AppStoreSuggestion) event.item;
                String url = item.getUrl();

                if (url.equals(item.getPackageName())) {
                    AppStoreSuggestion.SourceType sourceType = item.getSource();
                    if (sourceType == AppStoreSuggestion.SourceType.READ) {
                        startPage = "rd";
                    } else if (sourceType == AppStoreSuggestion.SourceType.APP) {
                        startPage = DownloadUtils.getSubdomain(url);
                    }
                }
                EventLogger.logRecord(EventLogger.Scope.UI, true,
                        EventLogger.EventName.SUGGESTION_RECORD.getString(),
                        startPage);
            }
        }

        @Subscribe
        public void onAddToHomeScreen(AddToHomeScreenEvent event) {
            addToHomeScreen(event.title, event.url);
        }

        /**
         * The find bar's requests run on the current page's web view, which reports its matches
         * back to the find bar.
         */
        @Subscribe
        public void onVolumeKey(VolumeKeyEvent event) {
            // With volume key paging on, volume down turns to the next screen and up to the last.
            EventDispatcher.post(new PagingEvent(false, event.down, event.repeated));
        }

        /**
         * Scrolls the current web page by one screen or to its edge; the system browser view is
         * unwrapped to its WebView, and pages without one are ignored.
         */
        @Subscribe
        public void onPaging(PagingEvent event) {
            // The paging buttons scroll the current web page by one screen (or to its edge).
            Tab tab = mTabManager.getCurrentTab();
            if (tab == null) {
                return;
            }
            // The shown page's view; the system browser's is the frame around its WebView.
            View view = tab.getTabController().getWebView();
            if (view instanceof WebviewBrowserView) {
                view = ((WebviewBrowserView) view).getWebView2();
            }
            if (!(view instanceof WebView)) {
                return;
            }
            WebView webView = (WebView) view;
            if (event.down) {
                webView.pageDown(event.toEdge);
            } else {
                webView.pageUp(event.toEdge);
            }
        }

        /**
         * The find listener is set again for each operation and reports the count and a 1-based
         * ordinal when counting is done: 5 matches with active 0 give 5 and 1, no matches give 0
         * and 0.
         */
        @Subscribe
        public void onFindInPage(FindInPageOperation operation) {
            // The shown page's view, as for paging (a web page has no navigation state).
            View view = mTabManager.getCurrentTab().getTabController().getWebView();
            if (view instanceof WebviewBrowserView) {
                view = ((WebviewBrowserView) view).getWebView2();
            }
            if (!(view instanceof WebView)) {
                return;
            }
            WebView webView = (WebView) view;
            webView.setFindListener(new WebView.FindListener() {
                @Override
                public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches,
                        boolean isDoneCounting) {
                    if (isDoneCounting) {
                        EventDispatcher.post(new FindInPageResult(numberOfMatches,
                                numberOfMatches == 0 ? 0 : activeMatchOrdinal + 1));
                    }
                }
            });
            switch (operation.type) {
                case UPDATE:
                    webView.findAllAsync(operation.text);
                    break;
                case NEXT:
                    webView.findNext(true);
                    break;
                case PREVIOUS:
                    webView.findNext(false);
                    break;
                case CANCEL:
                    webView.clearMatches();
                    break;
                default:
                    break;
            }
        }

        /**
         * Built-in actions are handled by name. Any other action has its query stripped and is
         * offered to the plugin dispatcher; if that fails, the decoded "fallback" parameter opens
         * as a favorite.
         */
        @Subscribe
        public void onFunctionMenuItem(final ItemHolder holder) {
            String action = holder.item.getUrl();
            if (action == null) {
                return;
            }

            switch (action) {
                case "action://hab" :
                    onShowBookmarkHistory();
                    EventLogger.logEvent(EventLogger.Scope.UI, EventLogger.EventName.FUNCTION_MENU_BOOKMARK_HISTORY);
                    return;

                case "action://download" :
                    onShowDownloads();
                    EventLogger.logEventWithValue(EventLogger.Scope.UI, EventLogger.EventName.DOWNLOAD_OPEN, "dlSpdl");
                    return;

                case "action://savedpages" :
                    closeFolderPopupIfNeeded(false);
                    EventDispatcher.post(new AddContainerRequest(new BookmarkHistoryFragment(2), AddContainerRequest.EventType.Add));
                    EventLogger.logEvent(EventLogger.Scope.UI, EventLogger.EventName.FUNCTION_MENU_SAVED_PAGE);
                    return;

                case "action://feedback" :
                    EventDispatcher.post(new ShowFeedbackEvent());
                    return;

                case "action://headlines" :
                    DrarinoStatsReporter.logEvent(new GotoFunctionEvent(GotoFunctionEvent.GotoFeature.news_list,
                            GotoFunctionEvent.GotoWhere.spdl));
                    showHeadlineNews("tuijian");
                    return;

                case "action://video" :
                    showHeadlineNews("shipin");
                    return;

                case "action://meitu":
                    showHeadlineNews("meitu");
                    return;

                case "action://barcode":
                    EventDispatcher.post(new BarcodeEntry(BarcodeEntry.ScanEntryPoint.SpeedDial));
                    return;
            }

            Uri uri = Uri.parse(action);
            String url = uri.buildUpon().query("").build().toString();
            //first, try to open it as a plugin
            UrlDispatcher2 pm = UrlDispatcher2.getInstance();
            if(!pm.openUrl(url)) {
                //otherwise open the fallback url given in the query
                String fallback = Uri.decode(uri.getQueryParameter("fallback"));
                if(!TextUtils.isEmpty(fallback)) {
                    handleFavoriteActivate(fallback, holder.item);
                }
            }
        }

        /**
         * Unless a tab menu was requested, closes plugin tabs and pops the whole back stack. Then
         * closes find, optionally unfocuses, hides menus and popups, and runs the callback last,
         * on the cleared UI.
         */
        @Subscribe
        public void onCloseAllPopups(RunnableEvent event) {
            if (!mActivityLifecycleHandler.isTabMenuRequested()) {
                for (Tab tab : mTabManager.getTabs()) {
                    if (tab instanceof PluginTab) {
                        PluginTab pluginTab = (PluginTab) tab;
                        pluginTab.close();
                    }
                }
                getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            if (mFindInPage != null && mFindInPage.getVisibility() == View.VISIBLE) {
                mFindInPage.closeFind();
            }

            if (event.shouldUnfocusUrl()) {
                unfocusUrlField();
            }
            hideCurrentMenu();
            hidePopupMenu();

            if (event.callback != null) {
                event.callback.run();
            }
        }

        @Subscribe
        public void onActionBarAlignChanged(AnimationUpdateEvent event) {
            updateActionBarAlignView(event.type);
        }

        @Subscribe
        public void onOperaPageScroll(SelectableIcon event) {
            closePopupIfNeeded(false);
            if (SettingsManager.getInstance().isFullscreen() && event.selected && canScrollOnOperaPage(-1)) {
                EventDispatcher.post(new ScrollRequestEvent(null, true, true, true));
            }
        }

        @Subscribe
        public void onActionBarButtonSetChanged(ScrollStateEvent event) {
            updateActionBarButtonSet(event.enabled);
        }

        @Subscribe
        public void onActionBarHorizontalChanged(ActionBarHorizontalEvent event) {
            updateActionBarHorizontalPosition(event.position);
        }

        @Subscribe
        public void onActionBarPaddingChanged(HeaderScrollEvent event) {
            updateActionBarPadding(event.widthProportion, event.showPadding, event.animated);
        }

        @Subscribe
        public void onActionBarVerticalChanged(LayoutChangedEvent event) {
            updateActionBarVerticalPosition();
        }

        /**
         * Dims the main frame and the bottom bar; a tap closes the folder.
         */
        @Subscribe
        public void onFavoriteFolderOpened(FavoriteFolderOpenedEvent event) {
            mFavoriteFolderPopupDimmerListener = new Dimmer.Callback() {

                @Override
                public void onTapped(Dimmer dimmer) {
                    EventDispatcher.post(new FlagEvent(true));
                }
            };
            int color = getResources().getColor(R.color.dimmer);
            mMainFrameDimmer.showWithColor(mFavoriteFolderPopupDimmerListener, color);
            mBottomNavigationBarDimmer.showWithColor(mFavoriteFolderPopupDimmerListener, color);
        }

        @Subscribe
        public void onFavoriteFolderClosed(FavoriteFolderClosedEvent event) {
            mMainFrameDimmer.hide(mFavoriteFolderPopupDimmerListener);
            mBottomNavigationBarDimmer.hide(mFavoriteFolderPopupDimmerListener);
            mFavoriteFolderPopupDimmerListener = null;
        }

        /**
         * With the fullscreen setting on, a request with enabled false forces the fullscreen UI
         * back.
         */
        @Subscribe
        public void onFullscreenRequest(BooleanFlag event) {
            if (SettingsManager.getInstance().isFullscreen() && !event.enabled) {
                enterFullscreenModeUI(true, true, true);
            }
        }

        /**
         * Updates the fullscreen buttons without fading, hiding them on the start page.
         */
        @Subscribe
        public void onFullscreenButtonUpdate(SlideEvent event) {
            if (SettingsManager.getInstance().isFullscreen()) {
                updateFullscreenButton(mFullscreenMode && !event.startPageActive, false);
            }
        }
    }

    static class NoOpDimmerListener implements Dimmer.Callback {

        private NoOpDimmerListener() {
        }

        @Override
        public void onTapped(Dimmer origin) {
            // No-op
        }
    }

    /**
     * Restricts the permissions of the app's data directories to the owner.
     */
    static class ClearAppDataTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Root data directory; four fixed subdirectories under it are processed.
         */
        private final String baseDir;

        public ClearAppDataTask(String baseDir) {
            this.baseDir = baseDir;
        }

        /**
         * Runs off the main thread; an IOException from any path stops the walk and reports false.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                for (String name : new String[]{"app_libs", "app_opera", "cache", "files"}) {
                    clearPath(new File(baseDir, name));
                }
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        /**
         * Back on the main thread, stores the outcome under "app_data_protected".
         */
        @Override
        protected void onPostExecute(Boolean result) {
            SettingsManager.getInstance().setBoolean("app_data_protected", result);
        }

        /**
         * Depth first: children are set to 0700 before their directory. Missing paths are skipped.
         */
        private void clearPath(File dir) throws IOException {
            if (!dir.exists()) return;

            if (dir.isDirectory()) {
                String[] children = dir.list();
                if (children != null) for (String child : children)
                    clearPath(new File(dir, child));
            }

            AndroidNativeUtils.callChmod(dir.getAbsolutePath(), 0700);
        }
    }

    // Animates the page load progress bar, remembering the play time reached for each tab.
    class ProgressBarController {
        /**
         * Slow-phase play time per tab, so returning to a loading tab resumes the bar where it
         * was.
         */
        private final Map<Tab, Long> tabPlayTimes = new HashMap<>();
        private ValueAnimator progressAnimator;
        private ValueAnimator fadeAnimator;
        /**
         * Set while the finishing animation runs; it stops the fast phase from chaining and
         * updateProgressForTab from finishing twice.
         */
        private boolean finishing;

        private ProgressBarController() {}

        /**
         * Back to an empty, invisible bar with both animations cancelled.
         */
        private void resetProgress() {
            finishing = false;
            cancelFadeAnimation();
            cancelProgressAnimation();
            mProgressBar.setProgress(0);
            ViewUtils.setVisibility(mProgressBar, View.INVISIBLE);
        }

        /**
         * The bar only ever moves forward.
         */
        private void advanceProgress(int level) {
            if (level > mProgressBar.getProgress()) {
                mProgressBar.setProgress(level);
            }
        }

        /**
         * Builds the animator without starting it; finishLoadProgress starts it inside a set.
         */
        private void animateProgress(int startLevel, int endLevel, int duration, Interpolator interpolator) {
            progressAnimator = ValueAnimator.ofInt(startLevel, endLevel);
            progressAnimator.setDuration(duration);
            progressAnimator.setInterpolator(interpolator);
            progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    advanceProgress((Integer) animation.getAnimatedValue());
                }
            });
        }

        private void startProgressAnimation(int startLevel, int endLevel, int duration, Interpolator interpolator) {
            animateProgress(startLevel, endLevel, duration, interpolator);
            progressAnimator.start();
        }

        /**
         * Listeners are removed before cancel, because cancel also fires the end listeners, which
         * would chain into continueLoadProgress.
         */
        private void cancelProgressAnimation() {
            if (progressAnimator != null) {
                progressAnimator.setCurrentPlayTime(progressAnimator.getCurrentPlayTime());
                progressAnimator.removeAllListeners();
                progressAnimator.cancel();
                progressAnimator = null;
            }
        }

        private void cancelFadeAnimation() {
            if (fadeAnimator != null) {
                fadeAnimator.cancel();
                fadeAnimator = null;
                // Reset progress bar status
                mProgressBar.setAlpha(1.0f);
                mProgressBar.clearAnimation();
            }
        }

        // Accelerates from 0% to 50% in 300 ms
        private void startLoadProgress() {
            // With max 10000, goes 0 to 5000 in 300 ms; play time 0 is recorded so a switch back
            // continues in the slow phase.
            tabPlayTimes.remove(mTabManager.getCurrentTab());
            startProgressAnimation(0, mProgressBar.getMax() * 50 / 100, 300, new AccelerateInterpolator());
            progressAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!finishing) {
                        continueLoadProgress();
                    }
                }
            });
            tabPlayTimes.put(mTabManager.getCurrentTab(), 0L);
        }

        // Decelerates from 50% to 90% over 15 s, resuming from the play time saved for the current tab
        private void continueLoadProgress() {
            // Runs 5000 to 9000 over 15 s; each update stores the play time under the tab current
            // at that moment. A saved time seeks, so 6000 ms saved resumes 6 s in.
            final int end = mProgressBar.getMax() * 90 / 100;

            startProgressAnimation(mProgressBar.getMax() * 50 / 100, end, 15000, new DecelerateInterpolator(2.0f));
            progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    tabPlayTimes.put(mTabManager.getCurrentTab(), animation.getCurrentPlayTime());
                }
            });
            Long record = tabPlayTimes.get(mTabManager.getCurrentTab());
            if (record != null) {
                progressAnimator.setCurrentPlayTime(record);
            }
        }

        // Runs to 100% in 80 ms while fading out, then resets the bar.
        private void finishLoadProgress() {
            // Forgets this tab's time; an invisible bar resets directly, a visible one runs to max
            // in 80 ms while fading and resets afterwards.
            tabPlayTimes.remove(mTabManager.getCurrentTab());
            if (mProgressBar.getVisibility() != View.VISIBLE) {
                resetProgress();
                return;
            }
            finishing = true;
            animateProgress(mProgressBar.getProgress(), mProgressBar.getMax(), 80, new AccelerateInterpolator());
            prepareFadeAnimation();
            AnimatorSet set = new AnimatorSet();
            set.playTogether(progressAnimator, fadeAnimator);
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            resetProgress();
                        }
                    });
                }
            });
            set.start();
        }

        /**
         * Only a visible bar gets a fade.
         */
        private void prepareFadeAnimation() {
            if (mProgressBar.getVisibility() != View.VISIBLE) {
                // No fading for invisible progress bars
                return;
            }

            fadeAnimator = ValueAnimator.ofFloat(1.0f, 0.0f);
            fadeAnimator.setDuration(80);
            fadeAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mProgressBar.setAlpha((Float) animation.getAnimatedValue());
                }
            });
        }

        /**
         * A qualifying tab gets a visible bar: a fresh start when not animated and without saved
         * time, else the slow phase. A tab that does not qualify finishes the bar unless it is
         * already finishing.
         */
        private void updateProgressForTab(Tab tab, boolean animated) {
            if (shouldShowProgress(tab)) {
                resetProgress();
                ViewUtils.setVisibility(mProgressBar, View.VISIBLE);
                mProgressBar.setCompressed(false);
                if (!animated && tabPlayTimes.get(tab) == null) {
                    // No saved progress for this tab, start from 0%
                    startLoadProgress();
                } else {
                    // continue from previous progress
                    continueLoadProgress();
                }
            } else if (!finishing) {
                cancelProgressAnimation();
                finishLoadProgress();
            }
        }

        /**
         * Every condition must hold: loading, isSecure, not editing, not attached, and a non-empty
         * favicon URL that is not a saved page URL.
         */
        private boolean shouldShowProgress(Tab tab) {
            return tab.isLoading() && tab.isSecure() && !isEditing() && !tab.isAttached() &&
                    !TextUtils.isEmpty(tab.getFaviconUrl()) && !UrlUtils.isSavedPageUrl(tab.getFaviconUrl());
        }

        private void setProgressRatio(double ratio) {}
    }
}
