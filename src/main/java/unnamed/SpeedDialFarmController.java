/*
 * Hosts one shared WebView that shows the remote speed dial farm page and serves it to every tab
 * that opens the special speed dial URL. initialize() builds the view, registers the event
 * handler, starts the daily refresh timer and listens for favorite changes. Each
 * SpeedDialBrowserView returned by create() wraps the same container, so loading, error and script
 * flags are shared by all of them. Native events reach the page as JavaScript built by buildJsCall
 * and run by executeScript. The page calls back through three JavaScript bridges. Bitmap capture
 * requests are queued and handled one at a time.
 */
package unnamed;

import com.opera.android.OpThemedToast;
import com.opera.android.JsInterface;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.opera.android.EventDispatcher;
import com.opera.android.TabContainer;
import com.opera.android.settings.SettingsManager;
import com.opera.android.speeddialfarm.SpeedDialFarmWebView;
import com.opera.android.utilities.BitmapUtils;
import com.opera.android.utilities.CommandLine;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.IMEController;
import com.opera.android.utilities.DrarinoCustomizerUtils;
import com.opera.android.utilities.PreferenceManager;
import com.opera.android.utilities.SystemUtil;
import com.opera.android.utilities.UrlUtils;
import com.opera.android.utilities.WebViewUtils;
import com.opera.base.ThreadUtils;
import com.tencent.mtt.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeedDialFarmController implements BrowserViewFactory, ScriptCallback, FavoriteManager.FavoriteListener, SpeedDialFarmWebView.Callback {

    /**
     * Special URL to load the speed dial farm page.
     */
    private static ArrayList<String> startupUrls = new ArrayList<String>();

    static {
        // The class initializer puts the special speed dial URL into the static list.
        startupUrls.add(speedDialUrl());
    }

    /**
     * Used to inflate the layout, read resources and show toasts, and cast to Activity to reach
     * the window for keyboard mode changes.
     */
    private final Context context;

    // Speed dial farm UI widgets.
    private ViewGroup container;
    /**
     * Shown by loadSpeedDialPage only when the page has never finished without error, and hidden
     * in onPageFinished.
     */
    private View progressView;
    private SpeedDialFarmWebView webView;
    /**
     * Kept so that a new message replaces the text of a toast that is still showing instead of
     * stacking a second one.
     */
    private Toast toast;

    // State flags.
    private boolean firstShown = false;

    // State flags.
    private boolean initialized;

    // Speed dial farm specific members.
    private List<PendingRequest> pendingRequests;
    /**
     * Set in onPageFinished and cleared in onPageStarted; refreshSpeedDial and isActive read it to
     * tell whether the page is usable.
     */
    private boolean pageLoaded;
    /**
     * Set by load errors, by the page's onError bridge call, or by losing the network before the
     * page loaded; a set flag makes the next refresh reload the page instead of updating its
     * cache.
     */
    private boolean errorOccurred;
    /**
     * Boolean flags keyed by page URL, plus one host-level flag, that persist across launches.
     */
    private PreferenceManager prefs;
    /**
     * The browser views currently resumed; when it becomes empty the page is told to close its
     * input.
     */
    private final HashSet<SpeedDialBrowserView> browserViews = new HashSet<SpeedDialBrowserView>();
    /**
     * Last title received from the page; SpeedDialBrowserView.getUrl returns it.
     */
    private String title = "";
    private String speedDialUrl;
    private SpeedDialEventHandler eventHandler;
    private Long initTime;
    /**
     * Guards registerScripts so the script is requested once per page load; cleared on each page
     * start and each reload.
     */
    private boolean scriptsRegistered = false;

    // --- Speed Dial Farm specific

    static class PendingRequest {
        /**
         * One capture request: the view to snapshot and the callback that receives the bitmap.
         */
        public final SpeedDialBrowserView browserView;
        public final BrowserController.TabCallback source;

        private PendingRequest(SpeedDialBrowserView browserView, BrowserController.TabCallback source) {
            this.browserView = browserView;
            this.source = source;
        }
    }

    /**
     * Only stores the context; the heavy setup waits for the startup task queue or the first
     * create() call, whichever comes first.
     */
    public SpeedDialFarmController(Context context) {
        this.context = context;

        StartupTaskQueue.getInstance().enqueue(new StartupTaskQueue.Task(StartupTaskQueue.TaskType.InitSpeedDialFarmPage) {
            @Override
            public void run() {
                initialize();
            }
        });
    }

    private void addBrowserView(SpeedDialBrowserView view) {
        browserViews.add(view);
    }

    /**
     * Removing a view that is not in the set leaves it unchanged, but the set is still checked and
     * the close script runs again when it is empty.
     */
    private void removeBrowserView(SpeedDialBrowserView view) {
        browserViews.remove(view);
        if (browserViews.isEmpty()) {
            dispatchEvent(JsEventType.CLOSE_INPUT, null);
        }
    }

    /**
     * Idempotent: later calls return at once, so both the startup task and create() may call it.
     */
    private void initialize() {
        if (initialized) {
            return;
        }

        // Flags are reset here before setUpWebView, which may start a load right away.
        pendingRequests = new LinkedList<PendingRequest>();
        pageLoaded = false;
        errorOccurred = false;
        scriptsRegistered = false;

        // speed dial farm specific
        prefs = new PreferenceManager("SDFDataStore");
        // The page URL comes from a command line switch, with a built-in default, and is passed
        // through the URL customizer; it must be set before setUpWebView reads its page flag.
        speedDialUrl = DrarinoCustomizerUtils.customizeUrl(
                CommandLine.getInstance().getString("speeddial-farm-url", "http://sdfv2.vendor.example/"));

        // Internal operations
        eventHandler = new SpeedDialEventHandler();
        EventDispatcher.register(eventHandler);

        // Builds the view, installs the clients and bridges, and may post the first load.
        setUpWebView();

        // After the first run, refreshSpeedDial runs once a day.
        schedulePeriodicRefresh();
        FavoriteManager.getInstance().addListener(this);

        initialized = true;
        initTime = System.nanoTime();
    }

    /**
     * Every call returns a new view object over the same shared container and WebView.
     */
    @Override
    public BrowserView create(Uri uri) {
        initialize();
        return new SpeedDialBrowserView();
    }

    /**
     * Forwards only single-favorite additions, and only while the page can run scripts; folders
     * and other grid items are ignored.
     */
    @Override
    public void onAdded(final BaseGridItem item) {
        if (!(item instanceof SingleFavoriteItem)) {
            return;
        }
        if (!isActive()) {
            return;
        }

        final SingleFavoriteItem favItem = (SingleFavoriteItem) item;

        try {
            final JSONObject json = new JSONObject();
            json.put(JsonKey.URL.toString(), favItem.getUrl());
            // Posted to the WebView so the script runs on its thread; if building the JSON fails,
            // nothing is sent.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    dispatchEvent(JsEventType.SPEEDDIAL_ADDED, json);
                }
            });
        } catch (JSONException e) {
        }
    }

    @Override
    public void onRemoved(BaseGridItem item) {
    }

    @Override
    public void onChanged(BaseGridItem item) {
    }

    /**
     * Null scripts are dropped; anything else runs in the shared WebView.
     */
    @Override
    public void executeScript(final String script) {
        if (script == null) {
            return;
        }

        WebViewUtils.runJavascript(webView, script);
    }

    // The page is usable once loaded, or once scripts are registered while the speed dial farm tab is active.
    private boolean isActive() {
        // True once a load has finished, or earlier when the page script has been requested and
        // the current tab shows the special speed dial URL.
        return pageLoaded || (scriptsRegistered && speedDialUrl().equals(SystemUtil.getMainActivity().getTabManager().getCurrentTab().getUrl()));
    }

    private boolean isErrorOccurred() {
        return errorOccurred;
    }

    /**
     * Clears the error and script flags before loading, so the new load starts from a clean state.
     */
    private void loadSpeedDialPage() {
        errorOccurred = false;
        scriptsRegistered = false;
        // Writes a false flag for a URL seen for the first time, so onPageFinished finds a
        // preference and can hide the progress view and store the result.
        if (!hasPreference(speedDialUrl)) {
            setPageFlag(speedDialUrl, false);
        }

        webView.loadUrl(speedDialUrl);
        // The progress view is shown only while the page has never finished without error; once it
        // has, the cached page is shown without it.
        if (!isPageFlagSet(speedDialUrl)) {
            showProgress();
        }
    }

    /**
     * A URL counts as the farm when its host is the farm host, or when its host is the second
     * listed host and the URL text contains the farm host anywhere, such as in a query parameter.
     * A NullPointerException from a null URL leaves the result false.
     */
    private static boolean isSpeedDialHost(String url) {
        boolean isFarm = false;
        try {
            String host = UrlUtils.getHost(url);
            if (TextUtils.equals(host, "sdfv2.vendor.example"))
                isFarm = true;
            else if (TextUtils.equals(host, "ds.vendor.example"))
                isFarm = url.toLowerCase(Locale.US).contains("sdfv2.vendor.example");
        } catch (NullPointerException e) {
        }
        return isFarm;
    }

    private void setPageFlag(String page, boolean loaded) {
        putFlag(page, loaded);
    }

    /**
     * Missing keys read as false, so a page that has never loaded counts as not loaded.
     */
    private boolean isPageFlagSet(String page) {
        return prefs.getBoolean(page, false);
    }

    /**
     * Unlike the page flags, this host-level flag defaults to true when it has never been written.
     */
    private boolean isSpeedDialFlagSet() {
        return prefs.getBoolean("sdfv2.vendor.example", true);
    }

    private void setHostFlag(boolean loaded) {
        putFlag("sdfv2.vendor.example", loaded);
    }

    private void putFlag(String page, boolean loaded) {
        prefs.putBoolean(page, loaded);
    }

    /**
     * Tells a never-written key apart from one stored as false.
     */
    private boolean hasPreference(String page) {
        return prefs.contains(page);
    }

    enum JsEventType {
        SPEEDDIAL_ADDED, SPEEDDIAL_REMOVED, UPDATE_CACHE, CLOSE_INPUT, PAGE_ENTER
    }

    public enum JsonKey {
        URL("url"), URLS("urls");

        private final String mText;

        JsonKey(String val) {
            mText = val;
        }

        public String getString() {
            return mText;
        }
    }

    /**
     * Maps each event to a JavaScript snippet. A JSONException, a missing key or an unknown event
     * returns null, which dispatchEvent skips.
     */
    private String buildJsCall(JsEventType event, JSONObject param) {
        String js = null;
        try {
            switch (event) {
            case SPEEDDIAL_ADDED:
                if (param.has(JsonKey.URL.toString())) {
                    js = String.format(Locale.US, "speedDialAdded(%s);", JSONObject.quote(param.getString(JsonKey.URL.toString())));
                }
                break;

            case SPEEDDIAL_REMOVED:
                if (param.has(JsonKey.URL.toString())) {
                    js = String.format(Locale.US, "speedDialRemoved(%s);", JSONObject.quote(param.getString(JsonKey.URL.toString())));
                } else if (param.has(JsonKey.URLS.toString())) {
                    // A URL list becomes one call per entry, so two URLs give two speedDialRemoved
                    // calls joined in one script and an empty array gives an empty script.
                    JSONArray urls = param.getJSONArray(JsonKey.URLS.toString());
                    StringBuilder builder = new StringBuilder("");
                    for (int i = 0; i < urls.length(); i++) {
                        builder.append(String.format(Locale.US, "speedDialRemoved(%s);", JSONObject.quote(urls.getString(i))));
                    }
                    js = builder.toString();
                }
                break;

            case UPDATE_CACHE:
                js = "window.applicationCache.update();";
                break;

            case PAGE_ENTER:
                js = "if (typeof(pageReentered) == \"function\" ) { pageReentered(); }";
                break;

            case CLOSE_INPUT:
                js = "closeInput();";
                break;

            default:
                break;
            }
        } catch (JSONException e) {
        }
        return js;
    }

    /**
     * Null or empty scripts are not sent to the WebView.
     */
    private void dispatchEvent(JsEventType event, JSONObject param) {
        String js = buildJsCall(event, param);
        if (!TextUtils.isEmpty(js)) {
            executeScript(js);
        }
    }

    /**
     * Inflates the layout with no parent, so the container is attached later by whichever tab
     * shows it.
     */
    private void setUpWebView() {
        container = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.sdf_view, null, false);
        applyPadding();

        progressView = container.findViewById(R.id.sdf_progressbar);

        webView = (SpeedDialFarmWebView) container.findViewById(R.id.sdf_webview);

        webView.setVisibility(View.VISIBLE);

        WebSettings settings = webView.getSettings();
        settings.setLoadWithOverviewMode(true);

        // Enable JavaScript which is used in speed dial farm page.
        WebViewUtils.setJavaScriptEnabledSafe(settings, true);

        // Enable DOM storage.
        settings.setDomStorageEnabled(true);

        // With the Chromium WebView the cache mode is then switched by connectivity, at once and
        // on each network event.
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        if (WebViewUtils.chromiumWebView) {
            setCacheMode(DeviceInfoUtils.isConnected(context));
        }

        // Enable file access.
        settings.setAllowFileAccess(true);

        // Keeps the WebView from taking focus when the page loads.
        settings.setNeedInitialFocus(false);

        WebViewUtils.applyCachePaths(webView);

        webView.setCallback(this);
        // The bridges must be added before the first loadUrl, which may be posted below, so the
        // page can see them.
        addJavascriptInterfaces();

        // The client tracks load and error state and keeps every non-farm link out of the shared
        // view.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Marks the error first, so the onPageFinished that follows stores a false page
                // flag and skips clearing the host flag.
                errorOccurred = true;
                EventLogger.logScoped(EventLogger.Scope.UI, true, EventLogger.EventName.SDF_ERROR.getString());

                // The error event is posted only when the failing URL is the one the view shows,
                // so failed subresources do not trigger it.
                if (failingUrl != null && failingUrl.equalsIgnoreCase(view.getUrl())) {
                    EventDispatcher.post(new ResourceErrorEvent(view, errorCode, description, failingUrl));
                }
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            // Returning false lets the WebView load the URL itself; returning true means the URL
            // was handed off.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Let WebView handle "data:" URLs
                if (URLUtil.isDataUrl(url)) {
                    return false;
                }
                // Stop loading URL except speed dial host
                if (!isSpeedDialHost(url)) {
                    // URLs outside the web, about, file and internal schemes are offered first to
                    // the URL interceptor and then to an external app.
                    if (!URLUtil.isHttpUrl(url) && !URLUtil.isHttpsUrl(url) && !URLUtil.isAboutUrl(url)
                            && !URLUtil.isFileUrl(url) && !UrlUtils.isInternalUrl(url)) {
                        // Try to offer some other ways to handle non-http urls.
                        if (UrlInterceptor.getInstance().handleWebUrl(view, url)) {
                            return true;
                        }

                        if (ExternalUrlHandler.tryOpenUrl(url, BrowserController.OpenSource.UiLink, false)) {
                            return true;
                        }
                    }

                    // Anything not handled there is opened as a normal navigation, and the speed
                    // dial page stays in place.
                    EventDispatcher.post(new NavigationRequest(url, BrowserController.OpenSource.UiLink));
                    return true;
                }
                return false;
            }

            // A new load makes the page unusable for scripts until it finishes or the script is
            // registered again.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                pageLoaded = false;
                scriptsRegistered = false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                pageLoaded = true;
                // Only URLs with a stored flag are updated: the flag becomes true when no error
                // occurred during the load.
                if (hasPreference(url)) {
                    setPageFlag(url, !errorOccurred);
                    hideProgress();
                }
                // Called again here in case neither the title nor the progress callback registered
                // the script.
                registerScripts();
                // The host flag is cleared only after an error-free load while at least one view
                // is resumed.
                if (isSpeedDialFlagSet() && !errorOccurred && !browserViews.isEmpty()) {
                    disableSpeedDialFlag();
                }
            }
        });

        // Each of these callbacks may register the script, so it is requested as early as the page
        // allows.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String receivedTitle) {
                title = receivedTitle;
                registerScripts();
            }

            // Progress above 20 percent is taken as early enough to register the script; the flag
            // stops repeats.
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress > 20) {
                    registerScripts();
                }
            }

            // Returning true marks console messages as handled, so the WebView does not log them.
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return true;
            }
        });

        // Sets the background to the current night mode before anything is drawn.
        applyBackground(SettingsManager.getInstance().isNightModeOn());

        // A page that loaded without error in an earlier run is loaded right away; otherwise the
        // load waits until the first view resumes.
        if (isPageFlagSet(speedDialUrl)) {
            // Load page if it was loaded before
            webView.post(new Runnable() {
                @Override
                public void run() {
                    loadSpeedDialPage();
                }
            });
        }

        // Writes the flag back as true when it already reads true, which turns a default value
        // into a stored one; this is posted to the UI thread.
        if (isSpeedDialFlagSet()) {
            ThreadUtils.postOnUiThread(new Runnable() {
                @Override
                public void run() {
                    enableSpeedDialFlag();
                }
            });
        }
    }

    /**
     * When fullscreen is on, the top padding is 0; otherwise it is the action bar height. The
     * other three paddings are kept.
     */
    private void applyPadding() {
        boolean landscape = SettingsManager.getInstance().isFullscreen();
        View removedTabBar = container.findViewById(R.id.sdf_container);
        removedTabBar.setPadding(removedTabBar.getPaddingLeft(),
                landscape ? 0 : removedTabBar.getResources().getDimensionPixelSize(R.dimen.action_bar_height),
                removedTabBar.getPaddingRight(), removedTabBar.getPaddingBottom());
    }

    /**
     * Reuses one toast object, changing only its text after the first call.
     */
    private void showToast(String message) {
        if (toast == null) {
            toast = OpThemedToast.makeText(context, message, Toast.LENGTH_SHORT);
        } else {
            toast.setText(message);
        }
        toast.show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    private void showProgress() {
        progressView.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        progressView.setVisibility(View.GONE);
    }

    /**
     * Requests are queued in arrival order. Only the request that finds the queue empty starts a
     * capture; the others run one by one from dequeueAndRefresh.
     */
    private synchronized void addBrowserViewRequest(SpeedDialBrowserView browserView, BrowserController.TabCallback source, int scale, BrowserController.ViewSizeMode sizeMode) {
        int index = pendingRequests.size();
        // Add pending request.
        PendingRequest request = new PendingRequest(browserView, source);
        pendingRequests.add(index, request);
        // A size above one means an earlier capture has not finished yet.
        if (pendingRequests.size() > 1) {
            // Another request is in progress; this one waits in the queue.
            return;
        }
        // Process the head of queue.
        captureAndRefresh(request, scale, sizeMode);
    }

    // Called after a requested bitmap has been captured.
    private synchronized boolean dequeueAndRefresh(int scale, BrowserController.ViewSizeMode sizeMode) {
        // Remove the request that was just completed from the queue.
        pendingRequests.remove(0);
        if (pendingRequests.isEmpty()) {
            return false;
        }
        // The next request is captured with the scale and size mode passed in, which come from the
        // request that just finished.
        captureAndRefresh(pendingRequests.get(0), scale, sizeMode);
        return true;
    }

    /**
     * Runs on the UI thread, since the view has to be drawn there, and starts the next queued
     * request once the bitmap has been handed to the callback.
     */
    private void captureAndRefresh(final PendingRequest pending, final int scale, final BrowserController.ViewSizeMode sizeMode) {
        ThreadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Capture a bitmap of the browserView.
                float aspectScale = 1;
                View view = pending.browserView.getView();

                // Use the tab menu's ratio for TabMenuSize requests.
                if (sizeMode == BrowserController.ViewSizeMode.TabMenuSize) {
                    // For tab menu captures the scale value is taken from the view height before
                    // the ratio is found: a 1080 by 1920 view with scale 100 gives
                    // computeAspectScale(1080, 1820).
                    aspectScale = TabContainer.computeAspectScale(view.getWidth(), view.getHeight() - scale);
                }

                BitmapUtils.captureViewScaled(view, pending.source, scale, aspectScale, Bitmap.Config.ARGB_8888);

                dequeueAndRefresh(scale, sizeMode);
            }

        });
    }

    /**
     * Does nothing before a load has finished. After an error the whole page is reloaded;
     * otherwise the page is asked to update its application cache.
     */
    private void refreshSpeedDial() {
        if (!pageLoaded) {
            return; // Page was not loaded yet
        }

        if (errorOccurred) {
            loadSpeedDialPage();
        } else {
            dispatchEvent(JsEventType.UPDATE_CACHE, null);
        }
    }

    /**
     * Null-safe so it may run before the WebView exists.
     */
    private void setCacheMode(boolean online) {
        if (webView != null) {
            // When online, fetch the latest content from the network
            // otherwise, only load content from AppCache and browser cache.
            webView.getSettings().setCacheMode(online ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
    }

    private void scrollToTop() {
        webView.scrollTo(0, 0);
    }

    /**
     * A background Timer posts each refresh to the UI thread, since refreshSpeedDial touches the
     * WebView.
     */
    private void schedulePeriodicRefresh() {
        final Timer timer = new Timer();
        try {
            // The first refresh runs after 3000 ms and then every 24 * 60 * 60 * 1000 = 86,400,000
            // ms, which is once a day.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    ThreadUtils.postOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshSpeedDial();
                        }
                    });
                }
            }, 3000, 24 * 60 * 60 * 1000);
        } catch (IllegalArgumentException e) {
            // If scheduling throws, the timer is cancelled so its thread does not stay alive with
            // no task.
            timer.cancel();
        } catch (IllegalStateException e) {
            timer.cancel();
        }
    }

    private void enableSpeedDialFlag() {
        setHostFlag(true);
    }

    private void disableSpeedDialFlag() {
        setHostFlag(false);
    }

    /**
     * The names given here are the global JavaScript objects the page calls.
     */
    private void addJavascriptInterfaces() {
        webView.addJavascriptInterface(new SpeedDialJsBridge(), "SpeedDialFarm");
        webView.addJavascriptInterface(new TouchCallbackBridge(), "OperaCallback");
        webView.addJavascriptInterface(new BackgroundRequestBridge(), "DrarinoBrowser");
    }

    // --- State view related

    class SpeedDialBrowserView implements BrowserView {
        /**
         * resumed is set by resume and cleared by hide; shown is set by show and cleared by pause.
         * Each pair guards against repeat calls.
         */
        boolean resumed;
        boolean shown;
        BrowserView.Listener listener;
        private IMEController.KeyboardMode keyboardMode;

        /**
         * Every instance returns the same container.
         */
        @Override
        public View getView() {
            return container;
        }

        /**
         * Night mode is synced on each show, so a change made while the tab was away reaches the
         * page.
         */
        @Override
        public void show() {
            if (shown) {
                return;
            }

            // Resync the night mode status so that the
            // speed dial farm web page has the correct status.
            syncNightMode();

            applyPadding();

            if (listener != null) {
                listener.onTitleChanged(getUrl());
            }

            shown = true;
        }

        @Override
        public void pause() {
            if (!shown) {
                return;
            }
            shown = false;
        }

        /**
         * The first resume of any view loads the page when setup did not already load it. Every
         * resume sends PAGE_ENTER, joins the resumed set and scrolls to the top.
         */
        @Override
        public void resume() {
            if (resumed) {
                return;
            }

            if (!firstShown) {
                firstShown = true;
                if (!isPageFlagSet(speedDialUrl)) {
                    loadSpeedDialPage();
                }
            }

            // Always notify the opened page.
            dispatchEvent(JsEventType.PAGE_ENTER, null);

            addBrowserView(this);

            scrollToTop();

            // The host flag is also cleared here when the page has already loaded without error.
            if (isSpeedDialFlagSet() && pageLoaded && !errorOccurred) {
                disableSpeedDialFlag();
            }

            resumed = true;

            // Temporarily change the keyboard mode; restored in hide().
            keyboardMode = IMEController.getKeyboardMode();
            // The current keyboard mode is saved before switching to non-resize mode, so hide()
            // can restore it.
            IMEController.applyNonResizeMode(((Activity) context).getWindow());
        }

        /**
         * Rewinds the history, refreshes, leaves the resumed set and restores the saved keyboard
         * mode.
         */
        @Override
        public void hide() {
            if (!resumed) {
                return;
            }

            // Rewinds to the first history entry: at index 3, goBackOrForward(-3) goes back to
            // index 0, so the next tab to show it sees the start page.
            final WebBackForwardList list = webView.copyBackForwardList();
            int currentIndex = list.getCurrentIndex();
            if (currentIndex > 0) {
                webView.goBackOrForward(-currentIndex);
            }
            refreshSpeedDial();
            removeBrowserView(this);

            resumed = false;

            if (keyboardMode != null)
                IMEController.setKeyboardMode(((Activity) context).getWindow(), keyboardMode);
        }

        /**
         * Pauses the shared WebView.
         */
        @Override
        public void goBack() {
            WebViewUtils.pauseWebView(webView);
        }

        /**
         * Resumes the shared WebView.
         */
        @Override
        public void goForward() {
            WebViewUtils.resumeWebView(webView);
        }

        /**
         * Queues a bitmap capture of the shared container for the given callback.
         */
        @Override
        public void loadPage(BrowserController.TabCallback source, int scale, BrowserController.ViewSizeMode sizeMode) {
            addBrowserViewRequest(this, source, scale, sizeMode);
        }

        @Override
        public void loadUrl(String url)
        {
        }

        @Override
        public void loadPageLazy(BrowserController.TabCallback source, int scale, BrowserController.ViewSizeMode sizeMode)
        {
        }

        /**
         * Returns the page title received last, not a URL; show() passes it to the listener's
         * onTitleChanged.
         */
        @Override
        public String getUrl() {
            return title;
        }

        @Override
        public int getTabId() {
            return 0;
        }

        @Override
        public int getProgress() {
            return webView.getProgress();
        }

        @Override
        public void release()
        {
        }

        @Override
        public void setListener(Listener listener) {
            this.listener = listener;
        }

        /**
         * Returns true when the page can scroll no further horizontally in that direction, 1 for
         * forward and -1 for back, so the swipe goes to the browser and not the page.
         */
        @Override
        public boolean handleBack(boolean forward) {
            return !webView.canScrollHorizontally(forward ? 1 : -1);
        }

        @Override
        public int getTouchSlop() {
            return context.getResources().getDimensionPixelSize(R.dimen.webview_swipe_gesture_min_movement);
        }
    }

    /**
     * Sends the script that switches the page's night mode; if the page's night mode object is not
     * there yet, a window flag asks for night mode to be turned on later.
     */
    private void syncNightMode() {
        boolean nightModeOn = SettingsManager.getInstance().isNightModeOn();

        // Switch the page's night mode, or mark it to be turned on once the page script is present.
        executeScript("if ('__opera_nightmode' in window)" + (nightModeOn ? "{__opera_nightmode.open(false);}else {window.__opera_TurnNightOn = true;}" : "{__opera_nightmode.close();}"));

        applyBackground(nightModeOn);
    }

    /**
     * Sets the view background to the night mode color or white.
     */
    private void applyBackground(boolean nightmode) {
        // Apply the initial background color for faster transitions.
        int webColor = (nightmode ? webView.getResources().getColor(R.color.night_mode_background_color) : Color.WHITE);
        webView.setBackgroundColor(webColor);
    }

    /**
     * Requests the injected script for the farm host at most once per load, then syncs night mode
     * so the new script sees the current state.
     */
    private void registerScripts() {
        if (scriptsRegistered) {
            return;
        }

        ScriptLoader.getInstance().requestScript(SpeedDialFarmController.this, "http://sdfv2.vendor.example/");
        scriptsRegistered = true;
        syncNightMode();
    }

    class SpeedDialJsBridge extends JsInterface {
        /**
         * The lock and the two volatile fields let hasSpeedDial wait on its JavaScript thread for
         * an answer computed on the UI thread.
         */
        final Object lock = new Object();
        volatile boolean result = false;
        volatile boolean waiting = true;

        @SuppressWarnings("unused")
        @JavascriptInterface
        public boolean isValidUrl(String url) {
            return UrlUtils.isValidUrl(url);
        }

        /**
         * Blocks the calling JavaScript thread until the favorite lookup on the UI thread has
         * finished.
         */
        @SuppressWarnings("unused")
        @JavascriptInterface
        public boolean hasSpeedDial(final String url) {
            // Set before posting, so the wait loop cannot see the flag left over from the last
            // call.
            waiting = true;
            ThreadUtils.postOnUiThread(new Runnable() {
                @Override
                public void run() {
                    result = hasSpeedDialFor(url);

                    synchronized (lock) {
                        waiting = false;
                        lock.notifyAll();
                    }
                }
            });

            // Waits in steps of up to one second until the UI runnable clears waiting; if the wait
            // throws, false is returned.
            try {
                synchronized (lock) {
                    while (waiting)
                        lock.wait(1000);
                }
            } catch (Exception ex) {
                result = false;
            }

            return result;
        }

        private boolean hasSpeedDialFor(String url) {
            return FavoriteManager.getInstance().findByUrl(url) != null;
        }

        /**
         * Checks run on the UI thread. An invalid URL only shows a toast; a URL that is already a
         * favorite is not added again but still gets the added toast.
         */
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void addSpeedDial(final String title, final String url) {
            ThreadUtils.postOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isValidUrl(url)) {
                        showToast(title + " " + context.getString(R.string.tooltip_invalid_url));
                        return;
                    }
                    if (!hasSpeedDialFor(url)) {
                        String newTitle = title;
                        if (TextUtils.isEmpty(newTitle)) {
                            Uri uri = Uri.parse(url);
                            String host = uri.getHost();
                            if (host != null)
                                newTitle = host.startsWith("www.") ? host.substring(4) : host;
                        }

                        // The new favorite's id is handed to the notification manager and the
                        // addition is logged.
                        int id = FavoriteManager.getInstance().addFavorite(newTitle, url, null);
                        // Mark the notification handled or
                        // not need a
                        // notification.
                        NotificationManager2.getInstance().addNotificationId(id);
                        EventLogger.logEvent(EventLogger.Scope.UI, EventLogger.EventName.FAV_FROM_SDF);
                    }

                    // The toast uses the title the page sent, not the title built from the host.
                    showToast(title + " " + context.getString(R.string.tooltip_added_to_speed_dial));
                }
            });
        }

        /**
         * Removes each favorite matching the URL on the UI thread, then shows a toast with the
         * given title.
         */
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void removeSpeedDial(final String title, final String url) {
            ThreadUtils.postOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FavoriteManager.getInstance().removeMatching(url);
                    showToast(title + " " + context.getString(R.string.tooltip_removed_from_speed_dial));
                }
            });
        }

        /**
         * Runs on the JavaScript bridge thread and returns the favorite URLs gathered from the
         * root folder as a JSON array string.
         */
        @SuppressWarnings("unused")
        @JavascriptInterface
        public String getAllSpeedDials() {
            JSONArray out = new JSONArray();
            FavoriteManager.collectUrls(FavoriteManager.getInstance().getRootFolder(), out);
            return out.toString();
        }

        /**
         * Only sets the error flag; the next refresh or network event then reloads the page.
         */
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void onError(String error) {
            errorOccurred = true;
        }

        /**
         * The page reports a finished cache update; the host flag is set on the UI thread.
         */
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void onCacheUpdated() {
            ThreadUtils.postOnUiThread(new Runnable() {
                @Override
                public void run() {
                    enableSpeedDialFlag();
                }
            });
        }
    }

    /**
     * Passes JSON request descriptions from the page to the request runner on the UI thread.
     */
    class BackgroundRequestBridge extends JsInterface {
        @JavascriptInterface
        public void backgroundRequest(final String json) {
            // Returns early when there is no activity or the JSON is empty.
            if (SystemUtil.getActivity() == null ||TextUtils.isEmpty(json)) {
                return;
            }

            ThreadUtils.postOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JsonRequestRunner.sendRequestFromJson(json);
                }
            });
        }
    }

    class TouchCallbackBridge extends JsInterface {
        @JavascriptInterface
        public void webTouchStart(final boolean disallow, boolean isHorizontal) {
            // Lets the page stop the container's parent from taking the touch, so the page gets
            // its own gestures.
            ThreadUtils.postOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((ViewGroup) container.getParent()).requestDisallowInterceptTouchEvent(disallow);
                }
            });
        }

        @JavascriptInterface
        public void webTouchOver() {
        }
    }

    /**
     * Subscribes to dispatcher events once initialize registers it, and turns them into page
     * updates.
     */
    class SpeedDialEventHandler {
        /**
         * Forwards the event's JSON as a removal, with one URL or a list of URLs, only while the
         * page can run scripts.
         */
        @Subscribe
        public void onJsonEvent(final JsonEvent event) {
            if (!isActive()) {
                return;
            }

            webView.post(new Runnable() {
                @Override
                public void run() {
                    dispatchEvent(JsEventType.SPEEDDIAL_REMOVED, event.json);
                }
            });
        }

        /**
         * Sets the cache mode by connectivity, then reloads after an error once the network is
         * back.
         */
        @Subscribe
        public void onNetworkState(NetworkState state) {
            if (WebViewUtils.chromiumWebView) {
                setCacheMode(state.connected);
            }
            if (state.hasInfo && state.connected) {
                // If has error and network connected, try to refresh speed dial
                if (isErrorOccurred()) {
                    loadSpeedDialPage();
                }
            } else {
                // Losing the network, or getting a state without info, before any load has
                // finished marks an error, so the page reloads once the network returns.
                if (!pageLoaded) {
                    // Webpage currently not loaded while network not connected
                    errorOccurred = true;
                }
            }
        }

        /**
         * Reloads the page after a completed sync.
         */
        @Subscribe
        public void onSyncCompleted(SyncCompletedEvent event) {
            loadSpeedDialPage();
        }

        @Subscribe
        public void onNightModeChanged(NightModeState state) {
            syncNightMode();
        }

        @Subscribe
        public void onFullscreenChanged(FullscreenEvent event) {
            applyPadding();
        }
    }

    /**
     * The special URL that opens the speed dial farm in a tab.
     */
    public static String speedDialUrl() {
        return "operaui://speeddialfarm";
    }

    /** Url of the grid's fixed "add" tile, which opens the add favorite page. */
    public static String getAddItemUrl() {
        // Builds the add tile URL by appending "?add" to the speed dial URL.
        return speedDialUrl() + "?add";
    }
}
