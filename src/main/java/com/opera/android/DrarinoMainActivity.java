/*
 * Specializes BrowserActivity into the browser's main screen. It picks the start page, menu, tab,
 * search and settings implementations, then wires app-wide services during the staged startup
 * callbacks initAppServices, initBrowserModules, onBrowserReady and onStartupComplete. Entering
 * and leaving search is animated by drawing the main UI or the action bar into overlay ImageViews.
 * While that animation runs, the searchTransitioning and searchActive flags, together with
 * backEnabled, decide what a back press does. Tips and a download popup are placed over the layout
 * and removed by tasks posted to the handler, and lifecycle callbacks fan out to trackers, the
 * message bus, activity hooks and registered resume listeners.
 */
package com.opera.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nineoldandroids.animation.ObjectAnimator;
import com.opera.android.brightness.UserActivityTracker;
import com.opera.android.browser.BrowserHooks;
import com.opera.android.browser.NavigationSource;
import com.opera.android.browser.ProtocolHandlerSetup;
import com.opera.android.browser.TabManager;
import com.opera.android.browser.WebTab;
import com.opera.android.browser.integration.BrowserConfig;
import com.opera.android.browser.integration.IntegrationRegistry;
import com.opera.android.browser.obml.ObmlBridge;
import com.opera.android.browser.webview.WebViewConfig;
import com.opera.android.downloads.DownloadInitializer;
import com.opera.android.downloads.DownloadItem;
import com.opera.android.downloads.DownloadManager;
import com.opera.android.events.Event;
import com.opera.android.events.EventType;
import com.opera.android.events.LifecycleTracker;
import com.opera.android.events.SessionMonitor;
import com.opera.android.favorites.Favorite;
import com.opera.android.favorites.FavoriteManager;
import com.opera.android.favorites.FavoritesSync;
import com.opera.android.invite.AnalyticsTracker;
import com.opera.android.invite.InviteManager;
import com.opera.android.lifecycle.ServiceStopper;
import com.opera.android.marketing.MarketingManager;
import com.opera.android.marketing.MarketingReporter;
import com.opera.android.marketing.WeixinHandler;
import com.opera.android.network.NetworkManager;
import com.opera.android.omnibar.DefaultSearchPresenter;
import com.opera.android.omnibar.NavigationEvent;
import com.opera.android.omnibar.SearchContext;
import com.opera.android.pay.Payment;
import com.opera.android.pay.browser.BrowserPaymentUri;
import com.opera.android.pay.core.PaymentManager;
import com.opera.android.process.ProcessMonitor;
import com.opera.android.pushednotification.PushNotificationUtils;
import com.opera.android.pushednotification.PushedNotificationManager;
import com.opera.android.resources.ResourceLoader;
import com.opera.android.search.SearchEngineManager;
import com.opera.android.search.SearchEvent;
import com.opera.android.search.SearchMode;
import com.opera.android.services.ServiceRegistry;
import com.opera.android.settings.DefaultSettingsStore;
import com.opera.android.settings.DrarinoSettings;
import com.opera.android.settings.SettingsManager;
import com.opera.android.settings.SettingsStore;
import com.opera.android.startpage.StartPage;
import com.opera.android.startpage.StartPageImpl;
import com.opera.android.stats.StatsHolder;
import com.opera.android.storage.StorageManager;
import com.opera.android.tips.ConfigManager;
import com.opera.android.tips.Tip;
import com.opera.android.utilities.AppStateUtils;
import com.opera.android.utilities.CleanupUtils;
import com.opera.android.utilities.DeviceUtils;
import com.opera.android.utilities.IMEController;
import com.opera.android.utilities.PackageUtils;
import com.opera.android.utilities.StartupUtils;
import com.opera.android.video.VideoFullscreen;
import com.opera.android.video.VideoManager;
import com.opera.android.video.VideoProxy;
import com.drarino.browser.R;

import java.util.LinkedList;
import java.util.List;

public class DrarinoMainActivity extends BrowserActivity {
    /**
     * When false, onKeyUp swallows a short back key press; startSearchAnimation and
     * enterSearchMode clear it.
     */
    boolean backEnabled = true;

    /**
     * If still true when onDestroy runs, CleanupUtils.cleanup is called; resetCleanupFlag clears
     * it.
     */
    boolean needsCleanup = false;

    /**
     * The single tip currently attached to the drag area, or null; showTip replaces it and
     * dismissTip removes it.
     */
    private Tip tip;

    private SpeedDialHandler speedDialHandler;

    /**
     * Notified in insertion order at the very end of onResume and onPause, after the activity's
     * own trackers and hooks have run.
     */
    private final List<ResumeListener> resumeListeners = new LinkedList<ResumeListener>();

    /**
     * Cleared as the first step of onResume and set as the last step of onPause, so it is false
     * while either callback's work runs.
     */
    private boolean paused = true;

    /**
     * Created lazily by getSearchPresenter, which createTabManager calls.
     */
    protected SearchPresenter searchPresenter;
    
    /**
     * True once enterSearchMode has run; while it is true, handleBack does nothing.
     */
    boolean searchActive;
    /**
     * True from startSearchAnimation until enterSearchMode; a back press in that window finishes
     * entering search mode at once instead of navigating back.
     */
    private boolean searchTransitioning;

    private final UserActivityTracker userActivityTracker = new UserActivityTracker();

    /**
     * Set when search starts with the only-omnibar setting on; from then on isActionBarEnabled
     * returns false.
     */
    boolean omnibarOnly;

    /**
     * Neither tracker is assigned in this class; the null check on sessionMonitor in onPause and
     * onResume decides whether both are driven.
     */
    LifecycleTracker lifecycleTracker;
    SessionMonitor sessionMonitor;

    /**
     * One FocusTask per activity, reused by every enterSearchMode call as the task handed to
     * IMEController.hideKeyboard.
     */
    private final Runnable pendingFocusTask = new FocusTask(this);

    static {
        // Preload the bspatch native library when running on platform 7
        if (DeviceUtils.getPlatform() == 7) {
            if (PackageUtils.hasLibrary("bspatch")) {
                PackageUtils.loadLibrary("bspatch");
            }
        }
    }

    /**
     * The delegate created here is cast back to MainActivityDelegate in handleLaunchIntent to
     * recognize launch intents.
     */
    public DrarinoMainActivity() {
        super(new MainActivityDelegate());
    }

    @Override
    protected boolean isStartPageEnabled() {
        return true;
    }

    @Override
    protected boolean isActionBarEnabled() {
        // The action bar stays enabled only while the base class allows it and search has not
        // switched the screen to omnibar-only mode.
        return super.isActionBarEnabled() && !omnibarOnly;
    }

    @Override
    protected void onSessionStart() {
        super.onSessionStart();
        MessageBus.post(new Event(EventType.STAR));
    }

    @Override
    protected StartPage createStartPage(TabManager tm, Context context) {
        return new StartPageImpl(tm, context);
    }

    @Override
    protected boolean isNavigationHidden() {
        return false;
    }

    @Override
    protected boolean shouldOverrideUrl(WebTab tab) {
        return false;
    }

    @Override
    protected Class getStartActivityClass() {
        return DrarinoStartActivity.class;
    }

    @Override
    protected boolean isSplashBlocked() {
        // The splash is never blocked when SplashPolicy asks to skip it; otherwise the base class
        // decides.
        if (SplashPolicy.shouldSkipSplash(this)) {
            return false;
        } else {
            return super.isSplashBlocked();
        }
    }

    @Override
    protected void onMainUiShown() {
        super.onMainUiShown();
        // Deferred initialization runs 500 ms after the main UI appears, on a Handler bound to the
        // calling thread's looper.
        new Handler().postDelayed(new DelayedInitTask(this), 500L);
    }

    @Override
    protected MenuFactory createMenuFactory() {
        return new DefaultMenuFactory();
    }

    @Override
    protected TabViewManager createTabManager() {
        // The last argument is the inverse of isStartPageEnabled, which returns true in this
        // class, so false is passed.
        return new DefaultTabViewManager(actionBar, getSearchPresenter(),
                !isStartPageEnabled());
    }

    @Override
    public SettingsStore createSettingsStore() {
        return new DefaultSettingsStore();
    }

    @Override
    protected void initBrowserIntegration(Context applicationContext) {
        BrowserConfig config = new BrowserConfig();
        IntegrationRegistry.install(config.createModules(applicationContext));
    }

    @Override
    protected void initAppServices(Bundle savedInstanceState) {
        super.initAppServices(savedInstanceState);

        // Push notifications start only when enabled in settings, and the hasStarted flag is
        // recorded before the manager starts.
        if (SettingsManager.getInstance().isPushEnabled()) {
            PushNotificationUtils.setFlag(this, "hasStarted", true);
            PushedNotificationManager.start(this);
        }

        MessageBus.post(new StartupMessage(), ExecutionThread.Main);
        AppStateUtils.init(getApplicationContext());
        AppStateUtils.addListener(new AnalyticsTracker());
        AppStateUtils.addListener(new DiagnosticsLogger());
        WebViewConfig.setBrandName("Nimbus");
        // Orientation is forced from the display settings unless the user chose to ignore screen
        // orientation.
        boolean ignoreScreenOrientation = SettingsManager.getInstance().getIgnoreScreenOrientation();
        if (!ignoreScreenOrientation) {
            applyOrientationSetting();
        }
        DownloadInitializer.init(this);
    }

    @Override
    protected SearchPresenter createSearchPresenter(SearchContext context,
                                                    SearchMode mode) {
        return new DefaultSearchPresenter(context, mode);
    }

    /**
     * Builds the presenter on first use with the search engine current at that moment; later
     * engine changes do not rebuild it here.
     */
    private SearchPresenter getSearchPresenter() {
        if (searchPresenter == null) {
            searchPresenter = createSearchPresenter(this,
                    SearchEngineManager.getCurrent());
        }
        return searchPresenter;
    }

    private boolean isSearchEnginePopupVisible() {
        return isFragmentShown(R.id.search_engine_popup);
    }

    final void updateSearchPopup(boolean isOpening) {
        // A SearchEvent carrying isOpening is posted only while the search engine popup fragment
        // is shown; otherwise nothing is sent.
        if (isSearchEnginePopupVisible()) {
            SearchEvent ev = new SearchEvent(isOpening);
            MessageBus.post(ev);
        }
    }

    private void dispatchLifecycleEvent(LifecycleEvent event) {
        MessageBus.post(new LifecycleChangedEvent(event));
    }

    /**
     * Routes payment callbacks from the WebView, the Payment API and the OBML bridge to the one
     * PaymentManager instance, which also receives the browser payment URI handler.
     */
    private void initPayment() {
        PaymentManager.getInstance().setUriHandler(BrowserPaymentUri.getInstance());
        WebViewConfig.setPaymentDelegate(PaymentManager.getInstance());
        Payment.setDelegate(PaymentManager.getInstance());
        ObmlBridge.setPaymentDelegate(PaymentManager.getInstance());
    }

    private void notifyListenersResume() {
        for (ResumeListener listener : resumeListeners) {
            listener.onResume(this);
        }
    }

    private void notifyListenersPause() {
        for (ResumeListener listener : resumeListeners) {
            listener.onPause(this);
        }
    }

    /**
     * Any earlier tip is dismissed first, so at most one tip view sits in the drag area. When the
     * entry animation loads, a TipInAnimationListener receives the timeout and delay; when loading
     * returns null, a TipDelayTask carrying the timeout is posted after delay milliseconds
     * instead.
     */
    public void showTip(Tip t, int enterResId, int timeout, int delay) {
        dismissTip();

        tip = t;
        View tipView = tip.getTipView();

        assert tipView != null;

        FrameLayout layout = (FrameLayout) findViewById(R.id.drag_area);
        layout.addView(tipView);
        tipView.setVisibility(View.VISIBLE);

        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(),
                enterResId);
        if (anim != null) {
            anim.setAnimationListener(new TipInAnimationListener(this, timeout,
                    delay));
            tipView.clearAnimation();
            tipView.startAnimation(anim);
        } else {
            handler.postDelayed(new TipDelayTask(this, timeout), delay);
        }
    }

    final void dismissTip() {
        if (tip != null) {
            tip.dismiss();
            tip = null;
        }
    }

    /**
     * The exit animation plays only while the tip view is visible, so an invisible tip stays
     * attached. Without an animation the tip is dismissed at once.
     */
    private void hideTip(int exitResId) {
        if (tip != null) {
            View tipView = tip.getTipView();

            assert tipView != null;

            if (tipView.getVisibility() == View.VISIBLE) {
                Animation anim = AnimationUtils.loadAnimation(getApplicationContext(),
                        exitResId);
                if (anim != null) {
                    anim.setAnimationListener(new TipOutAnimationListener(this));
                    tipView.clearAnimation();
                    tipView.startAnimation(anim);
                } else {
                    dismissTip();
                }
            }
        }
    }

    /**
     * Gives the search input's height minus its top edge in window coordinates; for example, a 120
     * px tall input at y = 40 gives 80. startSearchAnimation uses it as the final y of the
     * snapshot, and exitSearchMode hands it to its animation task.
     */
    private int getSearchInputOffset() {
        View searchInput = findViewById(R.id.search_input);
        int[] location = new int[2];
        searchInput.getLocationInWindow(location);
        return searchInput.getHeight() - location[1];
    }

    @Override
    protected void onBrowserReady(TabManager tm) {
        super.onBrowserReady(tm);
        speedDialHandler = new SpeedDialHandler(this);
        // The SpeedDialHandler is registered under the speeddialfarm key only once the tab manager
        // exists.
        tm.addHandler("speeddialfarm", speedDialHandler);
    }

    @Override
    public void onNavigationStarted(NavigationEvent eventData) {
        // The URL field is read before super runs, so the posted UrlChangeEvent carries the text
        // present when navigation started.
        String newUrl = toolbar.getUrlField().getText().toString();
        MessageBus.post(new UrlChangeEvent(eventData, newUrl));
        super.onNavigationStarted(eventData);
    }

    @Override
    public void onNavigationStopped(NavigationEvent eventData) {
        IMEController.hideKeyboard(getCurrentFocus());
        super.onNavigationStopped(eventData);
    }

    @Override
    protected String getFavoriteTitle(Favorite bookmark) {
        String localTitle = bookmark.getTitle();
        String remoteTitle = StatsHolder.Native.instance.getRemoteTitle(bookmark.getUrl(),
                localTitle);
        // An empty remote title falls back to the bookmark's own title; any other remote value,
        // null included, is returned.
        if (!"".equals(remoteTitle)) {
            return remoteTitle;
        }
        return localTitle;
    }

    @Override
    protected void onVideoStateChanged(boolean active) {
        super.onVideoStateChanged(active);

        VideoManager.getInstance().setActive(active);
    }

    @Override
    public void onStartPageVisibilityChanged(boolean visible) {
        // On hide, the saved toolbar state is reapplied only when isNavigationHidden is true. It
        // returns false in this class, so that step acts only in a subclass that overrides it. A
        // StartPageVisibilityEvent is posted on hide only, and a refreshLayout happens on show
        // only.
        if (visible) {
            super.onStartPageVisibilityChanged(true);
            refreshLayout();
        } else {
            super.onStartPageVisibilityChanged(false);
            if (isNavigationHidden()) {
                toolbarHelper.applyState(toolbarState);
            }
            MessageBus.post(new StartPageVisibilityEvent(this, false));
        }
    }

    private void openStartPageItem(int position) {
        String url = startPage.getItemUrl(position);
        WebTab tab = tabManager.getActiveTab();
        // With no active tab, a tab without a URL, or a tab still loading, the item's URL opens as
        // a UI link. Otherwise search is closed and the start page opens the item itself.
        if (tab == null || tab.getUrl() == null || tab.isLoading()) {
            openUrl(url, NavigationSource.UiLink);
        } else {
            onSearchVisibilityChanged(false);
            ((StartPageImpl) startPage).openItem(position);
        }
    }

    @Override
    protected void onSearchVisibilityChanged(boolean visible) {
        super.onSearchVisibilityChanged(visible);
        updateSearchPopup(visible);
    }

    @Override
    protected void onTabViewCreated(TabViewManager tabManager) {
        super.onTabViewCreated(tabManager);
        tabManager.getListView().setOnScrollListener(new TabScrollListener(this));
    }

    @Override
    public void onLoadUrl(String url) {
        // The event names the engine current at load time and is posted before the base class
        // loads the URL.
        LoadUrlEvent ev = new LoadUrlEvent(url, SearchEngineManager.getCurrent()
                .getEngine().getName());
        MessageBus.post(ev);
        super.onLoadUrl(url);
    }

    @Override
    protected void showWelcomeSplash(boolean showStartButton) {
        Intent intent = getIntent();
        if (intent != null) {
            // Only a MAIN-action launch switches the splash stub to the welcome layout, and the
            // layout is set on the stub before the base class runs.
            if (Intent.ACTION_MAIN.equals(intent.getAction())) {
                ViewStub stub = (ViewStub) findViewById(R.id.splash_ui_stub);
                stub.setLayoutResource(R.layout.splash_welcome);
            }
        }
        super.showWelcomeSplash(showStartButton);
    }

    @Override
    protected void showDownloadPrompt(DownloadItem item) {
        View root = findViewById(R.id.main_frame);
        LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.clickable_tip, (ViewGroup) root, false);

        // A non-focusable popup that takes touches but ignores touches outside it.
        PopupWindow localVersionTip = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);

        TextView tipView = (TextView) layout.findViewById(R.id.tip_message);
        tipView.setText(R.string.download_starting_clickable);
        tipView.setOnClickListener(new DownloadPromptClickListener(this, localVersionTip, item));

        localVersionTip.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        localVersionTip.setAnimationStyle(android.R.style.Animation_Toast);
        localVersionTip.setTouchable(true);
        localVersionTip.setOutsideTouchable(false);
        
        // Measuring with UNSPECIFIED gives the popup's natural size, which the position below
        // needs.
        layout.measure(View.MeasureSpec.UNSPECIFIED,
                View.MeasureSpec.UNSPECIFIED);
        // The popup is centred horizontally and its top sits one and a half popup heights above
        // the action bar height, counted up from the screen bottom. For a 1080x1920 screen, a
        // 600x100 popup and a 144 px action bar: x = (1080-600)/2 = 240 and y = 1920-144-100*3/2 =
        // 1626. The multiply comes before the divide, so an odd height such as 101 gives 151.
        localVersionTip.showAtLocation(root, Gravity.LEFT
                | Gravity.TOP, (getBaseContext().getResources()
                .getDisplayMetrics().widthPixels - layout
                .getMeasuredWidth()) / 2, getBaseContext().getResources()
                .getDisplayMetrics().heightPixels - actionBar.getHeight()
                - layout.getMeasuredHeight() * 3 / 2);
        localVersionTip.update();
        // The popup is removed by a DismissTipTask posted 5000 ms later.
        handler.postDelayed(new DismissTipTask(this, localVersionTip), 5000);
    }

    @Override
    protected void onDownloadFinished(DownloadItem item) {
        // The download list is refreshed before the base class handles the finished item.
        DownloadManager.getInstance().refresh();
        super.onDownloadFinished(item);
    }

    /**
     * Overridden with an empty body, so the base class's handling of a cancelled download does not
     * run.
     */
    @Override
    protected void onDownloadCancelled(DownloadItem item) {
    }

    @Override
    protected void initBrowserModules() {
        // The protocol handler is installed before the base modules initialize. The remaining
        // services start after them, in order, ending with the WebView proxy configuration on a
        // background task and fullscreen video setup.
        ProtocolHandlerSetup.setHandler(new DefaultProtocolHandler());

        super.initBrowserModules();

        ProcessMonitor.getInstance().start();
        NetworkManager.getInstance().init(getApplicationContext());
        ConfigManager.init(this);
        Payment.init(this);
        FavoriteManager.getInstance().setTabManager(tabManager);
        ResourceLoader.load();
        StatsHolder.Native.instance.setDeviceInfo(DeviceUtils.getDeviceId(this),
                DeviceUtils.getModel(this), DeviceUtils.getSystemVersion(this),
                DeviceUtils.getChannelId(this));

        VideoProxy.init();
        BackgroundTasks.getInstance().execute(new WebViewProxyTask(this, TaskType.WevViewProxyConfig));

        VideoFullscreen.getInstance().init(this);
    }

    @Override
    protected void handleLaunchIntent() {
        final Intent intent = getIntent();
        // A launch intent is handled here only when the activity was not launched from history and
        // the delegate recognizes it; it then opens start page item 3 through openStartPageItem.
        // Any other intent goes to the base class.
        if (intent != null
                && (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0
                && ((MainActivityDelegate) delegate).isLaunchIntent(intent)) {
            openStartPageItem(3);
        } else {
            super.handleLaunchIntent();
        }
    }

    @Override
    protected void onStartupComplete(Bundle savedInstanceState) {
        // Runs after base startup. App init is posted to the main thread, and startup pings and
        // the client info upload run as background tasks. Services, payment, marketing and browser
        // hooks are set up next. A version upgrade is reported with the previous version and the
        // installed versionCode, and favourites sync starts last.
        super.onStartupComplete(savedInstanceState);
        StartupUtils.init(getApplicationContext());
        MessageBus.post(new AppInitTask(this), ExecutionThread.Main);
        BackgroundTasks.getInstance().execute(new StartupTask(this, TaskType.InitStartupAndStatisticPings));
        StorageManager.getInstance().init();
        uploadClientInfo();
        ServiceRegistry.getInstance().start(this);
        userActivityTracker.start(this);

        initPayment();

        WeixinHandler.getInstance().init(this);
        InviteManager.getInstance().init(this);

        MarketingManager.getInstance().init(this);
        BrowserHooks.addHook(new MarketingReporter());
        BrowserHooks.addHook(VideoManager.getInstance().getBrowserHook());

        SettingsManager m = SettingsManager.getInstance();
        if (m.isNewVersion(this)) {
            StatsHolder.Native.instance.onVersionUpgrade(m.getPreviousVersion(), PackageUtils.getPackageInfo(this).versionCode);
        }

        new FavoritesSync().start();
    }

    private void uploadClientInfo() {
        BackgroundTasks.getInstance().execute(new UploadClientInfoTask(this, TaskType.UploadClientInfo));
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        userActivityTracker.onUserInteraction();
    }

    @Override
    public void onDestroy() {
        // Lifecycle listeners hear DESTROY before anything is torn down.
        dispatchLifecycleEvent(LifecycleEvent.DESTROY);

        userActivityTracker.stop();

        // App-wide state and services are shut down only when the activity is not restarting, so a
        // restart keeps them running.
        if (!isRestarting()) {
            AppStateUtils.shutdown();
            ServiceRegistry.getInstance().stop();
        }

        if (needsCleanup) {
            CleanupUtils.cleanup(this);
        }

        super.onDestroy();
    }

    /**
     * Draws the main UI into an overlay image and animates it. The fade starts at 128 ms and lasts
     * 130 ms, ending at 258 ms. The slide to the search input offset starts at 260 ms, just after
     * the fade ends. SearchAnimationListener receives both overlay views and their layout. Back
     * presses stay disabled for the whole transition.
     */
    protected void startSearchAnimation() {
        if (SettingsManager.getInstance().isOnlyOmniBar()) {
            barController.setVisible(false);
            omnibarOnly = true;
        }

        backEnabled = false;

        searchTransitioning = true;

        int offset = getSearchInputOffset();
        View mainUi = findViewById(R.id.main_ui);
        ImageView v1 = ((ImageView) findViewById(R.id.search_animation_view));
        v1.setImageDrawable(captureView(mainUi));
        v1.setVisibility(View.VISIBLE);
        View animationLayout = findViewById(R.id.search_animation_layout);
        animationLayout.setVisibility(View.VISIBLE);
        ImageView v2 = (ImageView) findViewById(R.id.search_animation_helper_view);

        ((DrarinoActionBar) actionBar).setMode(ActionBarMode.SearchEngine);

        // Fade out the captured main UI while sliding it down to the search input
        ObjectAnimator a1 = ObjectAnimator.ofFloat(v1, "alpha", 1F, 0F);
        a1.setStartDelay(128L);
        a1.setInterpolator(new AccelerateInterpolator());
        a1.setDuration(130L);
        a1.start();

        ObjectAnimator a2 = ObjectAnimator.ofFloat(v1, "y", 0F, offset);
        a2.setStartDelay(260L);
        a2.addListener(new SearchAnimationListener(this, v1, v2, animationLayout));
        a2.start();
    }

    @Override
    protected void resetCleanupFlag() {
        needsCleanup = false;
    }

    /**
     * While search is active the press is ignored; during the entry animation it jumps straight
     * into search mode; otherwise the base class handles it.
     */
    @Override
    public void handleBack() {
        if (!searchActive) {
            if (!searchTransitioning) {
                super.handleBack();
            } else {
                enterSearchMode();
            }
        }
    }

    /**
     * Draws the view into a new ARGB_8888 bitmap of its current size. A view not yet laid out has
     * width or height 0, for which Bitmap.createBitmap throws.
     */
    private BitmapDrawable captureView(View v) {
        Bitmap b = Bitmap
                .createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return new BitmapDrawable(getResources(), b);
    }

    /**
     * Marks the transition finished and search active, ORs the URI variation into the URL field's
     * current input type, and hides the keyboard with the shared focus task.
     */
    protected void enterSearchMode() {
        searchActive = true;
        searchTransitioning = false;
        
        backEnabled = false;

        ((DrarinoActionBar)actionBar).setUrlInputType(((DrarinoActionBar)actionBar).getUrlInputType() | InputType.TYPE_TEXT_VARIATION_URI);

        IMEController.hideKeyboard(getCurrentFocus(), pendingFocusTask);
    }

    /**
     * Both overlay views are made visible, with the action bar drawn into the helper view, before
     * the omnibar is hidden and the action bar mode changes. The mode is OnlyOmniBar when that
     * setting is on, otherwise TabsAndOperaMenu. ExitSearchAnimationTask is posted, so the
     * animation starts on a later pass of the message loop, after this method returns.
     */
    protected void exitSearchMode() {
        int offset = getSearchInputOffset();

        View animationLayout = findViewById(R.id.search_animation_layout);
        animationLayout.setVisibility(View.VISIBLE);
        View mainUi = findViewById(R.id.main_ui);
        ImageView v2 = (ImageView) animationLayout
                .findViewById(R.id.search_animation_helper_view);
        v2.setImageDrawable(captureView(actionBar));
        v2.setVisibility(View.VISIBLE);
        ImageView v = (ImageView) animationLayout
                .findViewById(R.id.search_animation_view);
        v.setVisibility(View.VISIBLE);
        hideOmniBar();

        ActionBarMode actionBarMode = ActionBarMode.TabsAndOperaMenu;
        if (SettingsManager.getInstance().isOnlyOmniBar()) {
            actionBarMode = ActionBarMode.OnlyOmniBar;
        }
        ((DrarinoActionBar)actionBar).setMode(actionBarMode);
        handler.post(new ExitSearchAnimationTask(
                this, v, mainUi, offset, v2, animationLayout));
    }

    @Override
    protected void onSearchDismissed() {
        dismissTip();
        super.onSearchDismissed();
    }

    final void applyOrientationSetting() {
        // The cast requires the settings manager instance to be a DrarinoSettings.
        setRequestedOrientation(((DrarinoSettings) SettingsManager.getInstance()).getDisplaySettings().orientation);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Fullscreen video gets the first chance at every key-up.
        if (VideoFullscreen.getInstance().onKeyUp(keyCode)) {
            return true;
        }

        // A short back press is swallowed while backEnabled is false. It closes the search engine
        // popup through the support fragment manager when that popup is shown. Every other key
        // goes to the base class.
        if (!event.isLongPress() && keyCode == KeyEvent.KEYCODE_BACK) {
            if (!backEnabled) {
                return true;
            }
            if (isSearchEnginePopupVisible()) {
                getSupportFragmentManager().c();
                return true;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The base pause runs first, and the paused flag is set last.
        if (sessionMonitor != null) {
            lifecycleTracker.onPause();
            sessionMonitor.onPause();
        }
        AppStateUtils.onPause();
        dispatchLifecycleEvent(LifecycleEvent.PAUSE);
        ActivityHooks.onPause(this);
        notifyListenersPause();
        paused = true;
    }

    @Override
    public void onResume() {
        paused = false;

        // Downloads are resumed, when the policy allows, before the base class resumes.
        // ResumeEvent and the activity hooks follow, and the resume listeners are notified last.
        if (downloadPolicy.shouldResumeDownloads()) {
            DownloadManager.getInstance().resume();
        }

        super.onResume();

        if (sessionMonitor != null) {
            lifecycleTracker.onResume();
            sessionMonitor.onResume();
        }
        AppStateUtils.onResume();
        dispatchLifecycleEvent(LifecycleEvent.RESUME);
        MessageBus.post(new ResumeEvent());
        ActivityHooks.onResume(this);
        ActivityHooks.refresh(this);
        notifyListenersResume();
    }

    public OperaMenu getMenu() {
        return menu;
    }

    @Override
    protected void onStop() {
        ServiceStopper.stopAll();
        super.onStop();
    }
}
