package com.opera.android;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.webkit.CookieSyncManager;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.opera.android.actionbar.ActionBar;
import com.opera.android.browser.ChromiumBrowserProxy;
import com.opera.android.crashhandler.CrashExtrasProvider;
import com.opera.android.custom_views.LoadingProgressBar;
import com.opera.android.ime.LongTextEditView;
import com.opera.android.library_manager.LibraryManager;
import com.opera.android.onlineconfig.OnlineConfiguration;
import com.opera.android.pushedcontent.DrarinoPushedContentManager;
import com.opera.android.savedpages.SavedPageFragment;
import com.opera.android.settings.SettingsManager;
import com.opera.android.statistics.DrarinoStatsReporter;
import com.opera.android.utilities.AnimatableMenu;
import com.opera.android.utilities.DaysLimitedTasks;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.DisplayUtil;
import com.opera.android.utilities.PermissionUtils;
import com.opera.android.utilities.ReflectUtils;
import com.opera.android.utilities.StrictModeHelper;
import com.opera.android.utilities.SystemUtil;
import com.opera.android.utilities.TimeSpan;
import com.opera.android.utilities.UrlUtils;
import com.opera.android.utilities.UserFeedbackUtils;
import com.opera.android.utilities.WebViewUtils;
import com.umeng.message.PushAgent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import unnamed.TabMenuView;
import unnamed.ThreadEventBus;
import unnamed.AddressBarView;
import unnamed.Suggestion;
import unnamed.SessionRestoreManager;
import unnamed.TabManager;
import unnamed.WebViewJsProvider;
import unnamed.WebviewBrowserView;
import unnamed.AnchoredPopup;
import unnamed.MenuPopup;
import unnamed.DevicePinger;
import unnamed.DownloadsFragment;
import unnamed.FavoriteManageModeEvent;
import unnamed.FavoritesManager;
import unnamed.FeedbackSettings;
import unnamed.LzmaLoader;
import unnamed.UserCenterManager;
import unnamed.UserCenterLoginFragment;
import unnamed.ShareFragment;
import unnamed.NativeShareHandler;
import unnamed.StartPageController;
import unnamed.UserInteractionEvent;
import unnamed.BottomTipManager;
import unnamed.DrarinoTip;
import unnamed.NewsFlowPager;
import unnamed.Subscribe;
import unnamed.StatusListener;
import unnamed.ButtonPressHost;
import unnamed.ButtonReceiverSet;
import unnamed.ClassLoaderHolder;
import unnamed.NetworkState;
import unnamed.StartupTaskQueue;
import unnamed.FragmentOperation;
import unnamed.IntentHandler;
import unnamed.ErrorPageHandler;
import unnamed.NetworkInfoInjector;
import unnamed.PushedContentHandler;
import unnamed.UrlProvider;
import unnamed.ActivityLaunchRequest;
import unnamed.SuggestionController;
import unnamed.SuggestionPopup;

public class OperaMainActivity extends FragmentActivity implements TabMenuView.TabMenuListener,
        AddressBarView.SuggestionClickListener, Suggestion.Listener, DownloadsFragment.DownloadsHost,
        OperaFunctionMenu.Listener, ButtonPressHost {
    private static final String TAG = "OperaMainActivity";
    private static final int Build_VERSION_CODES_M = 23;
    private static final int MAX_PROGRESS = 10000;
    private static final String SOGOU_SEARCH_KEYWORD = "keyword";
    private static final String NATIVE_LIBRARY_LIGHT = "light";
    private static final int VIEW_SYSTEM_UI_FLAG_LIGHT_STATUS_BAR = 8192;
    private boolean mExitEnabled = false;
    private TabManager mTabManager;
    private TabMenuView mTabMenu;
    private BottomNavigationBar mBottomNavigationBar;
    private SlidingMenuManager mTabMenuSlidingMenuManager; 
    private View mBrowserIMEToolBar;
    private boolean mIsTabNavigationAnimating;
    private int mTabMenuOperationCount;

    private boolean mEarlyFinish;

    private AddressBarView mOmniBar;
    private OperaFunctionMenu mOperaMenu;
    private UrlProvider mSpeedDialFarmPage;
    private MenuPopup mOmniDashboard;

    private LoadingProgressBar mProgressBar;

    private float mActionBarWidthProportion;
    private FindInPage mFindInPage;

    enum PageLoadState {
        NONE,
        PUSHED,
        LOADING,
        AD,
    };

    private static final int NOTIFICATION_FROM_SERVER_ID = 1;
    private boolean mExitPrivateModeDialogShowing;

    private ClassLoaderHolder mClassLoader;

    private final MenuDimmerListener mMenuDimmerListener = new MenuDimmerListener();

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread.
     */
    private final Handler mHandler = new Handler();

    private final SessionRestoreManager mSessionRestore = new SessionRestoreManager();

    private final List<Intent> mPendingIntentList = new LinkedList<Intent>();

    private final List<FragmentOperation> mPendingFragmentOperation = new LinkedList<FragmentOperation>();

    private final List<Runnable> mPendingRunnable = new LinkedList<Runnable>();

    private Dimmer mMainFrameDimmer;

    private Dimmer mMainFrameDimmerWithoutActionBar;

    private AnimatableMenu mCurrentMenu;

    private Runnable mDisableExitTask;

    private static final int DISABLE_EXIT_TASK_DELAY_MS = 2000;
    private Dialog mRedPackDialog;
    private Toast mTabExceedTost;

    public static final String NOTIFICATION_KEY = "openNotification_key";
    private DownloadsFragment mDownloadsFragment;

    private static final NullActionDimmerListener sNullActionDimmerListener = new NullActionDimmerListener();
    private ActionBar mActionBar;
    private View mActionBarAlignView;
    private int mActionBarHeight;
    private View mActionBarWrapper;
    private Toast mAddToSpeedDialToast;
    private boolean mApplicationReady;
    private Dimmer mBottomNavigationBarDimmer;
    private Dimmer.Listener mFavoriteFolderPopupDimmerListener;
    private ShareFragment mFavoriteShareFragment;
    private Fragment mFeedbackFragment;
    private AnimatorSet mFullscreenButtonAnimation;
    private Runnable mFullscreenChangeDelayedRunnable;
    private boolean mFullscreenMode;
    private boolean mIsFavoriteManageMode;
    private boolean mIsFirstStart;
    private boolean mIsInitializeFinish;
    private long mLastOrientationChangedTime;
    private LongTextEditView mLongTextEditView;
    private TextView mOfflineStorageLoading;
    private DrarinoTip mDrarinoTip;
    private PushedContentHandler mPushedContentHandler;
    private Bundle mSavedInstanceState;
    private SavedPageFragment mSavedPageFragment;
    private Animator mSearchViewAnimation;
    private BottomTipManager.Tip mSessionRestoreTip;
    private boolean mShouldShowUserGuide;
    private int mShownFullScreenFragmentCount;
    private boolean mSplashHasDrawn;
    private Object mSplashInitJob;
    private StartPageController mStartPage;
    private SuggestionController mSuggestionController;
    private SuggestionPopup mSuggestionPopup;
    private boolean mSuggestionViewAnimationCancelled;
    private Dimmer.Listener mTabLoadingBlocker;
    private boolean mUnpackingOperaLibDone;
    private final FavoriteManageDimmerListener mFavoriteManageDimmerListener = new FavoriteManageDimmerListener();
    private final FullscreenDimmerListener mFullscreenDimmerListener = new FullscreenDimmerListener();
    private final IntentHandler mIntentResolver = new IntentHandler();
    private final ArrayList<Object> mPreInitializationJobs = new ArrayList<Object>();
    private final ButtonReceiverSet mButtonReceivers = new ButtonReceiverSet();
    private final ActivityLifecycleHandler mActivityLifecycleHandler = new ActivityLifecycleHandler();
    private final Set<BroadcastReceiver> mBroadcastReceiverSet = new HashSet<BroadcastReceiver>();
    private boolean mInBackground = true;
    private boolean mNeedRelaunch = false;
    final List<Runnable> mOnInitializeFinishRunnables = new ArrayList<Runnable>();
    private boolean mPortrait = true;
    private AnchoredPopup mVisiblePopup = null;
    private final Runnable mEnterFullscreenModeRunnable = new Runnable() {
        @Override
        public void run() {
            updateFullscreenUI();
        }
    };
    private final List<StatusListener> mStatusListeners = new LinkedList<StatusListener>();
    private boolean mActionBarAlignToStartPagePlaceholder = true;
    private int mPageNavigatedCount = 0;

    /**
     * If the news view does not exist yet, the selection is queued in mPendingRunnable and retried
     * later with a fresh lookup.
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

    private void setStartPageAsPortrait() {
        // This assumes the tab manager, once set, always has an active tab.
        if (mTabManager == null) {
            return;
        }
        final String url = mTabManager.getActiveTab()
                .getUrl();

        if (UrlUtils.isStartPageUrl(url)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    private boolean mStartedWithIntent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        updateLaunchTime();
        userInteraction();

        StrictModeHelper.init();

        mSavedInstanceState = savedInstanceState;
        mIsFirstStart = SettingsManager.getInstance().isFirstRun();
        if (mIsFirstStart) {
            UserCenterManager.getInstance().reset();
        }
        mShouldShowUserGuide = SettingsManager.getInstance().shouldShowUserGuide();

        SystemUtil.init(this);

        // It's important to hold an up-to-date value of display metrics
        DisplayUtil.updateDisplayMetrics(this);

        super.onCreate(savedInstanceState);

        OperaApplication.setMainActivityRunning();

        IntentHandler.handleLaunchIntent(this, getIntent());

        preInitialize();

        if (DeviceInfoUtils.isFullScreenDevice()) {
            // Window features have to be requested before content is added, so this must stay
            // ahead of setContentView below.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }

        // Until the EULA is accepted, this activity copies its launch intent (extras included) to
        // the start activity, finishes, and returns before setContentView. mEarlyFinish records
        // that setup stopped here.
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

        StartupTaskQueue.getInstance().start(this);

        onCreatePhase1(savedInstanceState);

        CrashExtrasProvider.setLifecycleStatus("Creating");
        // An installation id is generated only when none is stored, meaning an empty string.
        if (SettingsManager.getInstance().getInstallationId().equals("")) {
            CrashExtrasProvider.generateInstallationId();
        }
        CrashExtrasProvider.registerEventHandler();

        mSessionRestore.attach(this);
        EventDispatcher.register(new EventSubscriber(), EventDispatcher.ThreadMode.Main);

        ThreadEventBus.subscribe(new ActivityLaunchHandler(), ThreadEventBus.ThreadType.Main);

        setContentView(R.layout.activity_drarino_main);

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
        // With a splash, the rest of creation waits on mSplashInitJob. Without one, it continues
        // right away.
        if ((pageLoad = shouldShowSplash()) != PageLoadState.NONE) {
            mSplashInitJob = new Object();
            addPreInitJob(mSplashInitJob);

            configSplashView(pageLoad);
        } else {
            continueOnCreate(false);
        }

        //start SDK
        String adsChannel = DeviceInfoUtils.getChannel(this);
        // The channel comes from the device info before the stats and push SDKs start.
        StatService.setAppChannel(this, adsChannel, false);
        StatService.start(this);
        PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.onAppStart();

    }
    /**
     * LIGHT_STATUS_BAR asks for dark icons on a light bar. Only that bit is changed, and other
     * system UI flags are kept. It has no effect below M.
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
    private void userInteraction(){
        // This reports at most once per day as judged by TimeSpan.isToday. The stored time is
        // updated before the event is sent.
        if(!userHadInteractionToday()){
            SettingsManager.getInstance().setLastInteractionTime(System.currentTimeMillis());
            DrarinoStatsReporter.a(new UserInteractionEvent());
        }
    }
    private boolean userHadInteractionToday(){
        long lastInteractionTime = SettingsManager.getInstance().getLastInteractionTime();
        if (TimeSpan.isToday(lastInteractionTime))
            return true;
        return false;
    }

    private void preInitialize() {
        DevicePinger.getInstance().start(getOperaApplication());

        // Read uid in background
        Thread initUidTask = new Thread("initUid") {
            @Override
            public void run() {
                DeviceInfoUtils.initUid(getApplicationContext());
            }

        };

        initUidTask.setPriority(Thread.MIN_PRIORITY);

        initUidTask.start();
    }


    public DownloadsFragment getDownloadsFragment() {
        return mDownloadsFragment;
    }

    private void deployPushedContentInBackground() {
        // A fresh Object serves as an identity token, so only this task can release its own
        // pre-init job.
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

                // The release is posted through mHandler so that preInitializationJobFinished runs
                // on the main thread, not on this worker.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        preInitializationJobFinished(job);
                    }

                });
            }

        }.start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        PermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void continueOnCreate(boolean shouldShowSplashView) {
        CookieSyncManager.createInstance(this);

        if (mShouldShowUserGuide) {
            deployPushedContentInBackground();
        }

        // This token keeps the pre-init job list non-empty until onCreatePhase2 has run. It is
        // released below.
        final Object job = new Object();
        addPreInitJob(job);

        final boolean libraryExist = LibraryManager
                .getInstance().isLibraryReady();

        if (libraryExist) {
            initializeChromiumLibrary();
        }

        CrashExtrasProvider.setLifecycleStatus("Created");

        registerBroadcastReceivers();

        mPushedContentHandler = createPushedContentHandler();

        onCreatePhase2(mSavedInstanceState);

        if (FeedbackSettings.isEnabled()) {
            UserFeedbackUtils.init();
        }

        preInitializationJobFinished(job);

        // This only applies from KitKat on, without a splash, and while other pre-init jobs are
        // still pending after this one's release.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && !shouldShowSplashView && !mPreInitializationJobs.isEmpty()) {
            findViewById(R.id.drag_area).setBackgroundColor(0xFF000000);
        }

        UserCenterManager.getInstance().updateUserInfo();

        PermissionUtils.addPermissionListener(new PermissionUtils.ChangeHmgListener() {
            @Override
            public void onGranted() {
                requestNotificationPermissions();
            }

            @Override
            public void onDenied() {

            }
        });

        // Runtime permissions start at M, so older releases ask straight away. From M on, the
        // request waits for the listener's onGranted above.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            requestNotificationPermissions();
        }

    }

    private void shouldShowRedPacK(boolean shouldshow) {
        // Logged-in users return before anything else, so an open dialog is not dismissed for them
        // even when shouldshow is false.
        if (UserCenterManager.getInstance().isLoggedIn())
            return;
        long lastShowTime = SettingsManager.getInstance().getLastRedPackShowTime();
        long currentTime = System.currentTimeMillis();
        if (!shouldshow) {
            if (mRedPackDialog != null) {
                mRedPackDialog.dismiss();
                mRedPackDialog = null;
            }
            return;
        }
        // redPackInterval is taken as seconds and scaled to milliseconds. For example, 3600
        // becomes 3,600,000 ms, so the dialog shows again only after one hour has passed since the
        // stored time.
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
                    // The show time is stored only when one of the two views is tapped. Cancelling
                    // by back or by touching outside leaves the interval unchanged.
                    SettingsManager.getInstance().setLastRedPackShowTime(System.currentTimeMillis());
                    new UserCenterLoginFragment(UserCenterLoginFragment.EntrySource.RED_PACKET).postAddEvent();
                }
            });
            View viewClose = v.findViewById(R.id.red_packet_view);
            viewClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mRedPackDialog.dismiss();
                    mRedPackDialog = null;
                    SettingsManager.getInstance().setLastRedPackShowTime(System.currentTimeMillis());
                }
            });
            mRedPackDialog.show();
        }
    }

    private void requestNotificationPermissions() {
        // Gated by a 7-day window keyed by NOTIFICATION_KEY. Granted and denied both mark it done,
        // so a denial does not bring the check back sooner.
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

    private void initializeChromiumLibrary() {
        final Runnable initTask = new Runnable() {
            @Override
            public void run() {
                // Inside the anonymous Runnable, this is initTask itself, so the job token handed
                // on is the same object that was registered as a pre-init job just below.
                startChromiumBrowserProcessAsync(this);
            }

        };

        addPreInitJob(initTask);

        final LzmaLoader lzmaLoader = ChromiumBrowserProxy.getInstance().getSettings();

        // A loader that is present but not yet successful delays the Chromium start until it
        // reports back; a null or already successful loader starts it at once in the else branch.
        if (lzmaLoader != null && !lzmaLoader.isSuccessful()) {
            addPreInitJob(lzmaLoader);

            // On success the start task runs before the loader's job is released. On failure the
            // loader's job is never released and a start-failed dialog is shown instead.
            // mUnpackingOperaLibDone is set in both cases.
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

                        // The splash is hidden here only when the user guide is due on a first
                        // start with the library ready, and only once the splash has drawn.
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

            // The upgrade placeholder is shown only on later runs, never on the first start, while
            // unpacking is still pending.
            if (!mIsFirstStart) {
                View viewStub = findViewById(R.id.upgrade_container_stub);
                viewStub.setVisibility(View.VISIBLE);
            }
        } else {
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
     * True on any later start, or when the library is not ready yet. In those cases hiding is left
     * to the drawn event.
     */
    private boolean shouldHideSplashViewAfterDrawnEvent() {
        return !mIsFirstStart || !LibraryManager.getInstance().isLibraryReady();
    }

    private void startChromiumBrowserProcessAsync(final Object job) {
        ChromiumBrowserProxy.getInstance().setCallback(getApplicationContext(), new ChromiumBrowserProxy.ProxyCallback() {

        });
    }

    private void onCreatePhase1(Bundle savedInstanceState) {
        SettingsManager.getInstance().isFirstRun();

        EventDispatcher.register(new ErrorPageHandler(), EventDispatcher.ThreadMode.Main);

        WebViewUtils.init(getApplicationContext());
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

    /**
     * Every method acts only on API 16. It writes the private mIsEnabled field of
     * AccessibilityManager by reflection.
     */
    @SuppressWarnings("deprecation")
    static class AccessibilityWorkaround {

        /**
         * This is static, so the saved state is shared by all activity instances.
         */
        private static boolean accessibilityWasEnabled;

        public static void disableAccessibilityFlag(Context context) {
            if (Build.VERSION.SDK_INT == 16) {
                AccessibilityManager accessibilityManager = (AccessibilityManager) context
                        .getSystemService(Context.ACCESSIBILITY_SERVICE);
                ReflectUtils.setField(accessibilityManager, "mIsEnabled", Boolean.FALSE);
            }
        }

        public static void saveAccessibilityState(Context context) {
            if (Build.VERSION.SDK_INT == 16) {
                AccessibilityManager accessibilityManager = (AccessibilityManager) context
                        .getSystemService(Context.ACCESSIBILITY_SERVICE);
                accessibilityWasEnabled = accessibilityManager.isEnabled();
            }
        }

        public static void restoreAccessibilityState(Context context) {
            // This restores only when the saved state was enabled, so it never turns the flag off.
            if (Build.VERSION.SDK_INT == 16 && accessibilityWasEnabled) {
                AccessibilityManager accessibilityManager = (AccessibilityManager) context
                        .getSystemService(Context.ACCESSIBILITY_SERVICE);
                ReflectUtils.setField(accessibilityManager, "mIsEnabled", accessibilityWasEnabled);
            }
        }

    }

    static class ContextEventReceiver extends BroadcastReceiver {
        private ContextEventReceiver() {}

        @Override
        public void onReceive(Context ctx, Intent intent) {
            // Every broadcast posts a fresh NetworkState read from the receiving context.
            EventDispatcher.post(NetworkState.fromContext(ctx));
        }

    }

    @ThreadEventBus.ThreadSubscriber
    class ActivityLaunchHandler {
        private ActivityLaunchHandler() {}

        @Subscribe
        public void onActivityLaunchRequest(ActivityLaunchRequest request) {
            PackageManager packageManager = getPackageManager();
            // The intent is resolved first. handled is set only after startActivity returns, so a
            // thrown ActivityNotFoundException leaves it false.
            if (request.intent.resolveActivity(packageManager) != null) {
                try {
                    startActivity(request.intent);
                    request.handled = true;
                } catch (ActivityNotFoundException e) {}
            }
        }
    }

    class FullscreenDimmerListener implements Dimmer.Listener {
        private FullscreenDimmerListener() {}

        @Override
        public void onDimmerClicked(Dimmer dimmer) {
            // This re-enters fullscreen only if the tab is still fullscreen. The listener removes
            // itself either way, so it fires once per registration.
            if (mTabManager.getActiveTab().isInFullscreenMode()) {
                enterFullscreenModeUI(true, false, false);
            }
            mMainFrameDimmerWithoutActionBar.removeListener(this);
        }
    }

    static class FavoriteManageDimmerListener implements Dimmer.Listener {
        private FavoriteManageDimmerListener() {}

        @Override
        public void onDimmerClicked(Dimmer dimmer) {
            EventDispatcher.post(new FavoriteManageModeEvent(false));
        }
    }

    static class NullActionDimmerListener implements Dimmer.Listener {
        private NullActionDimmerListener() {}

        @Override
        public void onDimmerClicked(Dimmer dimmer) {}
    }

    class MenuDimmerListener implements Dimmer.Listener {
        private MenuDimmerListener() {}

        @Override
        public void onDimmerClicked(Dimmer dimmer) {
            hideCurrentMenu();
        }
    }

}
