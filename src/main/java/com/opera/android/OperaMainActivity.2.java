package com.opera.android;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.opera.android.actionbar.ActionBar;
import com.opera.android.browser.BrowserFragment;
import com.opera.android.custom_views.LoadingProgressBar;
import com.opera.android.daemon.DrarinoDaemonService;
import com.opera.android.downloads.NewDownloadTip;
import com.opera.android.library_manager.LibraryManager;
import com.opera.android.pushedcontent.DrarinoPushedContentManager;
import com.opera.android.savedpages.SavedPageManager;
import com.opera.android.settings.SettingsManager;
import com.opera.android.splash.SplashUI;
import com.opera.android.utilities.ClipboardUtils;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.GenericGraphicsCache;
import com.opera.android.utilities.IMEController;
import com.opera.android.utilities.DrarinoCustomizerUtils;
import com.opera.android.utilities.ReflectUtils;
import com.opera.android.utilities.SystemUtil;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import unnamed.AddFavAdapter;
import unnamed.AddressBarView;
import unnamed.AnimationUpdateEvent;
import unnamed.AnimationUpdateEvent.UpdateType;
import unnamed.BarcodeLauncher;
import unnamed.BaseAdapter2;
import unnamed.BaseFragment2;
import unnamed.BaseGridItem;
import unnamed.BookmarkManager2;
import unnamed.BottomTipManager;
import unnamed.ButtonPressHost;
import unnamed.CompressionStats;
import unnamed.DayChangedEvent;
import unnamed.DeepLinkHandler;
import unnamed.DiskStorage;
import unnamed.DomainManager;
import unnamed.DownloadItem3;
import unnamed.DownloadManager2;
import unnamed.DownloadsFragment;
import unnamed.ErrorPageLinks;
import unnamed.EventLogger;
import unnamed.ExtensionRegistry;
import unnamed.ExternalUrlHandler;
import unnamed.FavoriteEntryTracker;
import unnamed.FavoriteManager;
import unnamed.FavoritesManager;
import unnamed.FocusEvent;
import unnamed.HotWordsPushListener;
import unnamed.IntentHandler;
import unnamed.LinkSyncManager;
import unnamed.MiniMigrationHelper;
import unnamed.Navigation.OpenSource;
import unnamed.NavigationRequest;
import unnamed.NetworkState;
import unnamed.PluginManager2;
import unnamed.PushedContentEvent;
import unnamed.RecentTitleList;
import unnamed.RecordFacade;
import unnamed.ResultAdapter;
import unnamed.ScriptLoader;
import unnamed.SearchEngineManager;
import unnamed.SearchSuggestionManager;
import unnamed.ServiceConfigParser;
import unnamed.SessionRestoreManager;
import unnamed.ShareUrlHandler;
import unnamed.SplashContentManager;
import unnamed.StartPageController;
import unnamed.StartupCompleteEvent;
import unnamed.StartupTaskQueue;
import unnamed.Suggestion;
import unnamed.SwipeGestureHandler;
import unnamed.Tab;
import unnamed.TabManager;
import unnamed.TabMenuView;
import unnamed.ThumbnailCacheController;
import unnamed.TypedHistoryManager;
import unnamed.UpgradeManager;
import unnamed.UrlHistory;
import unnamed.UrlIndex;
import unnamed.UrlProvider;
import unnamed.UserAgentProvider;
import unnamed.UserScriptManager;

public class OperaMainActivity extends FragmentActivity implements TabMenuView.TabMenuListener,
        AddressBarView.AddressBarListener, Suggestion.SuggestionClickListener, DownloadsFragment.Listener,
        OperaFunctionMenu.MenuListener, ButtonPressHost {
    private SlidingMenuManager mTabMenuSlidingMenuManager;

    private final Handler mHandler = new Handler();
    private TabManager mTabManager;
    private TextView mOfflineStorageLoading;
    private boolean mIsFirstStart;
    private boolean mIsInitializeFinish;
    private View mBrowserIMEToolBar;
    private UrlProvider mSpeedDialFarmPage;
    private StartPageController mStartPage;
    private BottomTipManager.BottomTip mSessionRestoreTip;

    private boolean mApplicationReady;

    private AddressBarView mOmniBar;
    private LoadingProgressBar mProgressBar;
    private ActionBar mActionBar;

    private View mActionBarWrapper;
    private int mActionBarHeight;
    private Dimmer mMainFrameDimmer;
    private Dimmer mMainFrameDimmerWithoutActionBar;
    private boolean mEarlyFinish;

    private boolean mStartedWithIntent;

    private final SessionRestoreManager mSessionRestore = new SessionRestoreManager();

    private final IntentHandler mIntentResolver = new IntentHandler();
    private final List<Intent> mPendingIntentList = new LinkedList<Intent>();
    private final List<BaseFragment2> mPendingFragmentOperation = new LinkedList<>();
    private final ArrayList<Object> mPreInitializationJobs = new ArrayList<Object>();

    private final ActivityLifecycleHandler mActivityLifecycleHandler = new ActivityLifecycleHandler();

    final List<Runnable> mOnInitializeFinishRunnables = new ArrayList<Runnable>();
    private boolean mActionBarAlignToStartPagePlaceholder = true;

    private void onCreatePhase2(Bundle savedInstanceState) {
        Context context = getApplicationContext();

        DrarinoCustomizerUtils.init(context);
        UserAgentProvider.init();

        scheduleUploadClientInfo();

        UpgradeManager.getInstance().init(this);
        initExternalProtocolManager();
        ExternalUrlHandler.registerHandler(new DeepLinkHandler());
        ExternalUrlHandler.registerHandler(ShareUrlHandler.getInstance());

        SettingsManager settings = SettingsManager.getInstance();
        if (settings.isVersionTrackingEnabled(this)) {
            // The stored version key is the previous install's code. The package info gives the
            // running one.
            int oldVersionCode = settings.getVersionKey();
            int newVersionCode = SystemUtil.getPackageInfo(this).versionCode;

            RecordFacade.getInstance().recordVersion(oldVersionCode, newVersionCode);
        }

        new ThumbnailCacheController().start();

        BookmarkManager2.getInstance().load();
        FavoriteManager.getInstance().init(context);

        UrlHistory.getInstance().load();
        RecentTitleList.getInstance().register();
        ExtensionRegistry.getInstance().register();
        ScriptLoader.setInstance(new UserScriptManager().load(context));

        BaseAdapter2.register(new ResultAdapter());

        // startCheckingPushedContent always returns false, so a PushedContentEvent is always
        // posted here.
        if (!startCheckingPushedContent()) {
            EventDispatcher.post(new PushedContentEvent());
        }

        // On the first run there is no saved favorite order to load.
        if(!settings.isFirstRun()) {
            FavoriteManager.getInstance().loadOrder();
        }

        updateBatterySaveMode(this);

        PluginManager2.getInstance().init();
    }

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
        // Measuring with 0 (MeasureSpec.UNSPECIFIED) lets the wrap_content popup size itself
        // before it is shown.
        layout.measure(0, 0);

        int bottomOffset;
        if (SettingsManager.getInstance().isActionBarAtBottom()) {
            bottomOffset = mActionBarHeight;
        } else {
            bottomOffset = 0;
        }
        // On KitKat and later the tip sits 10 px higher. With the action bar at the bottom, it
        // also clears the bar's height.
        popupWindow.showAtLocation(mainFrame, Gravity.BOTTOM, 0,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? bottomOffset + 10 : bottomOffset);
        popupWindow.update();
        // Auto-dismiss runs after 5 s even if the tip was already closed by a tap.
        mHandler.postDelayed(createPopupDismissRunnable(popupWindow), 5000L);
    }

    /**
     * This is static and captures only the popup, not the activity.
     */
    private static Runnable createPopupDismissRunnable(final PopupWindow popupWindow) {
        return new Runnable() {
            public void run() {
                popupWindow.dismiss();
            }
        };
    }

    /**
     * LOADING is returned only for a URL-bearing intent not launched from history. PUSHED is
     * returned when pushed content is pending. AD is never returned here.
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

    private void configSplashView(PageLoadState  pageLoadState) {
        switch (pageLoadState) {
            case PUSHED:
                View pushedSplashView = findViewById(R.id.splash_pushed_stub);
                // Making a ViewStub visible inflates it in place. Calling this a second time finds
                // no stub by that id.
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

    private void  updateSplashUIPortrait() {
        View splashView = findViewById(R.id.splash_ui);
        // The instanceof test also covers a null result, for example when the stub was not
        // inflated.
        if (splashView instanceof SplashUI) {
            ((SplashUI)splashView).setHidden(DeviceInfoUtils.isPortrait(this));
        }
    }

    private void registerOperaPageFactories(TabManager tabMgr) {
        mStartPage = new StartPageController(tabMgr, this);
        mStartPage.setScrollListener(new StartPageController.PageScrollListener() {

            // These fields are read once, when the listener is created, so resource changes after
            // that are not picked up.
            private final int favoriteContainerHeight = getResources().
                    getDimensionPixelSize(R.dimen.drarino_favorite_container_height);
            private final int newsflowTabHeight = getResources().
                    getDimensionPixelSize(R.dimen.newsflow_tab_height);
            private final int scrollRange = favoriteContainerHeight - newsflowTabHeight;
            private final int actionBarHeight = getResources().
                    getDimensionPixelOffset(R.dimen.action_bar_height);

            @Override
            public void onScroll(int firstRowVisibleTop, boolean tabsVisible, boolean firstRowVisible) {
                // y grows as the first row scrolls up: y = scrollRange - firstRowVisibleTop. For
                // example, with a 200 px favorite container, 40 px newsflow tabs and a 48 px
                // action bar, scrollRange is 160. firstRowVisibleTop 140 gives y 20, which is the
                // first band (no shift). firstRowVisibleTop 100 gives y 60, which is below 2*40+48
                // = 128, so the bar shifts by 40-60 = -20.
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
        mSpeedDialFarmPage = new UrlProvider(this);
        tabMgr.openUrlWithListener("speeddialfarm", mSpeedDialFarmPage);

        // Barcode
        BarcodeLauncher.init(this);
    }

    /**
     * initialize() runs whenever a removal leaves the list empty, even when the job was never
     * added. List.remove drops one occurrence, so a job added twice must finish twice.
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

    private void hideSplashView() {
        View splashUI = findViewById(R.id.splash_ui);
        if (splashUI != null) {
            splashUI.setVisibility(View.GONE);
            ViewGroup parent = (ViewGroup) splashUI.getParent();
            parent.removeView(splashUI);
        }
    }

    /**
     * Before initialize() completes, runnables are queued in call order. After that they run
     * synchronously on the caller's thread.
     */
    private void executeAfterInitializeFinish(Runnable runnable) {
        if (mIsInitializeFinish) {
            runnable.run();
        } else {
            mOnInitializeFinishRunnables.add(runnable);
        }
    }

    /**
     * The flag is set before the queued runnables run. A runnable that calls
     * executeAfterInitializeFinish then runs at once, instead of adding to the list while it is
     * being iterated.
     */
    private void onInitializeFinish() {
        mIsInitializeFinish = true;
        for (Runnable runnable : mOnInitializeFinishRunnables) {
            runnable.run();
        }

        AddFavAdapter adapter = new AddFavAdapter(this, false);
        adapter.refreshFromServer();
    }

    private void initialize() {
        final Resources res = getResources();
        mActionBarHeight = res.getDimensionPixelSize(R.dimen.action_bar_height);

        IMEController.init(this);

        if (LibraryManager.getInstance().isReady()) {
            initializeChromiumUi();
        } else {
            // Set a default mode, when libraries aren't initialized.
            SystemUtil.setMode("light");
        }

        ClipboardUtils.init(this);

        EventLogger.initialize();

        SavedPageManager.getInstance().initialize(this);

        // The splash must leave the hierarchy and the stub must be inflated before any
        // findViewById below. The dimmers, bars and progress bar all come from the inflated
        // layout.
        hideSplashView();
        ViewStub stubToInflate = (ViewStub) findViewById(R.id.stub);
        stubToInflate.inflate();
        SystemUtil.AndroidFullscreenBugWorkaround.apply(this);

        long availableMemory = SystemUtil.getMemoryHelper().getTotalMemory((ActivityManager)
                getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE));
        // A quarter-share of an eighth of total memory goes to the graphics cache. For example, 2
        // GiB gives 256 MiB. The result is cast to int, so it must stay below 2^31 bytes.
        GenericGraphicsCache.getInstance().setCacheSize((int) (availableMemory / 8));

        BrowserFragment fragment = getBrowserFragment();
        fragment.setSessionEnabled(true);
        // mTabManager must be set before registerOperaPageFactories and handleStartIntent, which
        // reads isPrivateMode from it.
        mTabManager = fragment;
        registerOperaPageFactories(mTabManager);
        SwipeGestureHandler.init(fragment);

        mMainFrameDimmer = (Dimmer) findViewById(R.id.main_frame_dimmer);
        mMainFrameDimmerWithoutActionBar = (Dimmer) findViewById(R.id.main_frame_dimmer_without_action_bar);

        final View dragAreaView = findViewById(R.id.drag_area);
        dragAreaView.setBackgroundResource(0);

        mOmniBar = (AddressBarView) findViewById(R.id.omni_bar);
        mOmniBar.setup(this);

        mActionBar = (ActionBar) findViewById(R.id.action_bar);
        mActionBar.setup();
        mActionBar.setSnapController(mTabManager);

        SearchEngineManager.getInstance().addListener(mActionBar);

        mProgressBar = (LoadingProgressBar) findViewById(R.id.loading_progressbar);
        // Progress is expressed in units of 0..10000.
        mProgressBar.setMax(10000);

        mOfflineStorageLoading = (TextView) findViewById(R.id.offline_storage_loading);

        initFullscreenButton();

        StartupTaskQueue.getInstance().enqueue(new StartupTaskQueue.Task(StartupTaskQueue.TaskType.TabMenu) {
            @Override
            public void run() {
                if (mTabMenuSlidingMenuManager == null) {
                    createTabsMenu();
                }
            }
        });

        DomainManager.getInstance().init(this);

        NewDownloadTip.attach();
        DownloadManager2.getInstance().init();

        final String initialTabUrl = getInitialTabUrl();
        final String initialTabTitle = getInitialTabTitle();

        final boolean shouldRestore = mSessionRestore.beginRestore(
                mTabManager, initialTabUrl, initialTabTitle);

        // Restoring quietly requires both a restorable session and a URL in the launch intent.
        // Otherwise the user is asked through the tip.
        final boolean shouldRestoreQuietly = shouldRestore && shouldRestoreSessionQuietly();

        if (shouldRestoreQuietly) {
            mSessionRestore.restoreLastState();
        } else if (shouldRestore) {
            final Intent intent = getIntent();
            boolean showSessionRestoreUI = true;
            if (IntentHandler.matchesStrict(IntentHandler.LaunchType.ENTER_NEWSFLOW_MODE, intent,
                    false, false)) {
                String from = intent.getStringExtra("from");
                // A newsflow shortcut launch discards the old session without offering it.
                if ("shortcut".equals(from)) {
                    mSessionRestore.clearPendingState();
                    showSessionRestoreUI = false;
                }
            }

            if (showSessionRestoreUI) {
                showSessionRestoreTip();
            }
        }

        // This runs after the restore has begun and before the empty-tab check, so an intent URL
        // or a restored session prevents the default start page tab.
        handleStartIntent();

        if (mTabManager.getTabCount() == 0) {
            String defaultUrl = StartPageController.buildPageUrl(
                    SettingsManager.getInstance().getStartPageChannel());
            addTab(defaultUrl, OpenSource.UiLink);
        }

        // The intents queued by handleStartIntent are consumed here. The flag must be final before
        // setApplicationReady posts it in a FocusEvent.
        mStartedWithIntent |= handlePendingIntents(shouldRestoreQuietly);
        checkVersionChange();

        screenOrientationChanged();
        updateActionBarPlacement();
        filePermissionsCheck();

        mActivityLifecycleHandler.markInitialized();

        EventDispatcher.post(new StartupCompleteEvent());

        setApplicationReady();

        UrlIndex.getInstance().scheduleLoading();

        ErrorPageLinks.getInstance().load();

        SearchSuggestionManager.getInstance().setContext(getApplicationContext());

        CompressionStats.getInstance().init();

        FavoriteEntryTracker.getInstance().setDataSource(mTabManager);

        DiskStorage.getInstance().init(this);

        TypedHistoryManager.getInstance().attach(this);
        LinkSyncManager.getInstance().onStart();
        getSuggestionListAdapter().setSuggestions(TypedHistoryManager.getInstance().getProvider());

        SplashContentManager.getInstance().register();
        ServiceConfigParser.getInstance().register();

        mBrowserIMEToolBar = findViewById(R.id.browser_ime_tool_bar);
        openWebIconDatabase(this);

        updateActionBarAlignView(UpdateType.UPDATE);
        // This listener fires on every layout pass, including the relayouts that the position
        // update itself triggers.
        mActionBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updateActionBarVerticalPosition();
            }
        });

        onFullscreenModeChanged(SettingsManager.getInstance().isFullscreenEnabled());

        StartupTaskQueue.getInstance().enqueue(new StartupTaskQueue.Task(StartupTaskQueue.TaskType.LoadPushContentConfig) {
            @Override
            public void run() {
                HotWordsPushListener.register();
                DrarinoPushedContentManager.getInstance().checkPushedContent();
                DrarinoDaemonService.getInstance().preloadIfStale();
            }
        });
        if (mIsFirstStart) {
            if (MiniMigrationHelper.getInstance().isMigrationAvailable(this))
                MiniMigrationHelper.getInstance().startLoading(this);
        }

        onInitializeFinish();
    }

    private boolean shouldRestoreSessionQuietly() {
        final Intent intent = getIntent();
        if (!TextUtils.isEmpty(IntentHandler.getUrlFromIntent(intent))) {
            return true;
        }

        return false;
    }

    private void showSessionRestoreTip() {
        final View view = LayoutInflater.from(this).inflate(R.layout.session_restore_tip, null);

        mSessionRestoreTip = new BottomTipManager.BottomTip(BottomTipManager.TipType.SESSION_RESTORE,
                view, SystemUtil.getCurrentActivity().getResources().getDimensionPixelSize(R.dimen.bottom_navigation_bar_height_portrait)) {
            @Override
            public void onHide() {
                // This is cleared when hidden, so the button handlers and hideBottomTip do not
                // dismiss a tip that is already gone.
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
     * Dismissing the tip from outside also drops the pending session, the same as tapping close.
     */
    public void hideBottomTip() {
        if (mSessionRestoreTip != null) {
            BottomTipManager.dismiss(mSessionRestoreTip);
            mSessionRestore.clearPendingState();
        }
    }

    /**
     * The recorded default replaces the item's own URL unless it is an empty string.
     */
    private String getOpenUrl(BaseGridItem gridItem) {
        String url = gridItem.getUrl();
        String deafultUrl = RecordFacade.getInstance().getDefault(gridItem.getId(), url);
        if (!"".equals(deafultUrl)) {
            url = deafultUrl;
        }

        return url;
    }

    /**
     * The FocusEvent is posted at most once per activity instance.
     */
    private void setApplicationReady() {
        if (!mApplicationReady) {
            mApplicationReady = true;
            EventDispatcher.post(new FocusEvent(mStartedWithIntent));
        }
    }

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
            // These launch types are flagged and queued at the front of the list.
            // handlePendingIntents then handles them after the tab setup in initialize().
            IntentHandler.addFlag(intent, 1);
            mPendingIntentList.add(0, intent);
            return;
        }

        final String url = IntentHandler.getUrlFromIntent(intent);
        intent.getAction();
        if (TextUtils.isEmpty(url)) {
            // Intents without a URL are still queued, because IntentHandler may act on them in
            // other ways.
            mPendingIntentList.add(0, intent);
            return;
        }

        // APK view intents always use the current window. In private mode, other URLs open after a
        // new start page tab.
        final boolean useTabInCurrentWindow = IntentHandler.isApkViewIntent(intent)
                || !mTabManager.isPrivateMode();

        if (useTabInCurrentWindow) {
            EventDispatcher.post(new NavigationRequest(url, OpenSource.External));
        } else {
            // Index 1 is passed straight to buildPageUrl.
            addTab(StartPageController.buildPageUrl(1), OpenSource.External);
            EventDispatcher.post(new NavigationRequest(url, OpenSource.External));
        }

        mStartedWithIntent = true;
    }

    private void showStartPageFragment(final int index) {
        final String pageUrl = StartPageController.buildPageUrl(index);
        final Tab tab = mTabManager.getCurrentTab();
        // With no current tab, no navigation state yet, or a secure page, a new tab is added on a
        // later loop turn. Otherwise the existing start page switches to the page in place.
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
        boolean result = false;
        // Intents are handled in list order. Front insertions therefore put the latest one first.
        // The result is true if any intent was handled, and the list is emptied either way.
        for (Intent intent : mPendingIntentList) {
            result |= mIntentResolver.handleIntent(intent, restoredState);
        }
        mPendingIntentList.clear();
        return result;
    }

    private void handlePendingFragmentOperations() {
        // Call this only once the activity is no longer paused. Each entry goes back through
        // handleFragmentOperation, which adds to this same list while paused.
        for (BaseFragment2 operation : mPendingFragmentOperation) {
            handleFragmentOperation(operation);
        }
        mPendingFragmentOperation.clear();
    }

    private void handleFragmentOperation(BaseFragment2 operation) {
        // While the activity is paused, queue the operation; urgent ones go first.
        if (mActivityLifecycleHandler.isPaused2()) {
            if (operation.isUrgent()) {
                mPendingFragmentOperation.add(0, operation);
            } else {
                mPendingFragmentOperation.add(operation);
            }
        } else {
            // Menus are hidden before the commit so they do not stay over the new fragment.
            if (operation.hidesMenus()) {
                hideCurrentMenu();
                hidePopupMenu();
            }

            operation.commit(getFragmentManager());
        }
    }

    private boolean startCheckingPushedContent() {
        FavoritesManager.getInstance().importPreinstalled(this);
        return false;
    }

    private OperaApplication getOperaApplication() {
        return (OperaApplication) getApplication();
    }

    private void filePermissionsCheck() {
        final SettingsManager settings = SettingsManager.getInstance();
        // The data directory is processed only until the settings record that the check is done.
        if (settings.isFilePermissionsChecked()) {
            return;
        }

        final String dataDir = getApplicationInfo().dataDir;
        new ClearAppDataTask(dataDir).execute();
    }

    /**
     * This applies only on API 16 exactly. The framework field mIsEnabled is written by
     * reflection.
     */
    static class AccessibilityWorkaround {
        private static boolean accessibilityWasEnabled;

        public static void disableAccessibilityFlag(Context context) {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
                AccessibilityManager manager = (AccessibilityManager)
                        context.getSystemService(Context.ACCESSIBILITY_SERVICE);
                ReflectUtils.setField(manager, "mIsEnabled", Boolean.FALSE);
            }
        }
        public static void saveAccessibilityState(Context context) {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
                AccessibilityManager manager = (AccessibilityManager)
                        context.getSystemService(Context.ACCESSIBILITY_SERVICE);
                accessibilityWasEnabled = manager.isEnabled();
            }
        }
        public static void restoreAccessibilityState(Context context) {
            // This restores only when accessibility was enabled at save time, so it writes true or
            // does nothing.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN && accessibilityWasEnabled) {
                AccessibilityManager manager = (AccessibilityManager)
                        context.getSystemService(Context.ACCESSIBILITY_SERVICE);
                ReflectUtils.setField(manager, "mIsEnabled", accessibilityWasEnabled);
            }
        }
    }

    /**
     * Every broadcast delivered here becomes a DayChangedEvent, whatever its action.
     */
    static class IntentEventReceiver extends BroadcastReceiver {
        private IntentEventReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            EventDispatcher.post(new DayChangedEvent(context, intent));
        }
    }

    static class ContextEventReceiver extends BroadcastReceiver {
        private ContextEventReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            EventDispatcher.post(NetworkState.fromContext(context));
        }
    }

    enum PageLoadState {
        NONE,
        PUSHED,
        LOADING,
        AD
    }
}
