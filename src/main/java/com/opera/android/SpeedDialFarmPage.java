/*
 * Owns the single farm WebView that every tab page shares, and builds those pages as a page
 * factory. Setup happens once in init, called from either the delayed-initialization task or the
 * first createPage; it creates the handler, preferences, event subscriber, view and a daily cache
 * timer. Load state lives in pageFinished and loadError, which the WebView clients and bridges
 * set. A SharedPreferences store keeps a cached flag per URL plus a new-data flag. Page scripts
 * reach the app through three JS bridges, and the app reaches them through runJs and evaluate,
 * which load javascript: URLs.
 */
package com.opera.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.Toast;

import com.opera.android.browser.Browser;
import com.opera.android.browser.OperaPage;
import com.opera.android.browser.OperaPageFactory;
import com.opera.android.browser.userjs.JsLoader;
import com.opera.android.browser.userjs.UserJsManager;
import com.opera.android.favorites.BreamFavorite;
import com.opera.android.favorites.Favorite;
import com.opera.android.favorites.FavoriteManager;
import com.opera.android.favorites.FavoriteManager$Listener;
import com.opera.android.settings.SettingsManager;
import com.opera.android.speeddialfarm.SpeedDialFarmCacheEvent;
import com.opera.android.speeddialfarm.SpeedDialFarmWebView;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.DrarinoCustomizerUtils;
import com.opera.android.utilities.UrlUtils;
import com.opera.android.utilities.WebViewUtils;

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

public class SpeedDialFarmPage implements OperaPageFactory, JsLoader, FavoriteManager$Listener,
        SpeedDialFarmWebView.Callback {
    final Context context;

    private static ArrayList<String> registeredUrls = new ArrayList<String>();
    static {
        registeredUrls.add(getDefaultUrl());
    }

    /**
     * Guards init so that the delayed task and createPage can both call it safely in either order.
     */
    private boolean initialized;
    SpeedDialFarmWebView webView;
    ViewGroup container;
    private View progressBar;

    /**
     * FIFO of BitmapRequest whose head is the request being rendered. It is created in init, so
     * requestBitmap needs init to have run, which createPage ensures.
     */
    private List bitmapRequests;

    /**
     * onPageStarted clears pageFinished; reload and a good reconnect clear loadError.
     */
    boolean pageFinished;
    boolean loadError;
    private SharedPreferences prefs;
    String url;

    String title = "";

    private Toast toast;

    /**
     * Nanosecond timestamp from init, against which onPageFinished measures the night-mode reveal
     * delay.
     */
    Long startTime;

    private SpeedDialFarmPage$Subscriber subscriber;

    Handler handler;

    boolean attached = false;

    /**
     * Page instances that are currently activated; removePage closes the page input when this set
     * becomes empty.
     */
    final HashSet pages = new HashSet<SpeedDialFarmPage$OperaPageImpl>();

    /**
     * Set once injectUserJs has run for the current load; cleared on reload and on page start.
     */
    boolean userJsLoaded = false;

    /**
     * Only queues init; nothing is built until that task runs or createPage is called.
     */
    public SpeedDialFarmPage(Context context) {
        this.context = context;

        DelayedInitializationManager.getInstance().addTask(new SpeedDialFarmPage$1(this,
                DelayedInitializationManager.TaskType.InitSpeedDialFarmPage));
    }

    public static String getDefaultUrl() {
        return "operaui://speeddialfarm";
    }

    /**
     * Returns a javascript: URL for the operation, or null when a needed argument is missing or
     * unreadable, in which case runJs sends nothing. For example, ADDED with the URL a.com gives
     * javascript:speedDialAdded("a.com");.
     */
    private String buildJsCall(SpeedDialFarmPage$JS_FUNCTION jsFunction, JSONObject arguments) {
        String call = null;
        try {
            switch (jsFunction) {
                case SPEEDDIAL_ADDED:
                    if (arguments.has(SpeedDialFarmPage$JS_FUNCTION_ARGUMENT.URL.toString())) {
                        call = String.format(Locale.US, "javascript:%s(%s);",
                                "speedDialAdded", toJsString(arguments.getString(SpeedDialFarmPage$JS_FUNCTION_ARGUMENT.URL.toString())));
                    }
                    break;
                case SPEEDDIAL_REMOVED:
                    if (arguments.has(SpeedDialFarmPage$JS_FUNCTION_ARGUMENT.URL.toString())) {
                        call = String.format(Locale.US, "javascript:%s(%s);",
                                "speedDialRemoved", toJsString(arguments.getString(SpeedDialFarmPage$JS_FUNCTION_ARGUMENT.URL.toString())));
                    } else if (arguments.has(SpeedDialFarmPage$JS_FUNCTION_ARGUMENT.URLS.toString())) {
                        // A URL list becomes one call per entry in a single script, so two URLs
                        // give javascript:speedDialRemoved("a");speedDialRemoved("b");.
                        JSONArray urls = arguments.getJSONArray(SpeedDialFarmPage$JS_FUNCTION_ARGUMENT.URLS.toString());
                        StringBuilder sb = new StringBuilder();
                        sb.append("javascript:");
                        for (int i = 0; i < urls.length(); i++) {
                            sb.append(String.format(Locale.US, "speedDialRemoved(%s);",
                                    toJsString(urls.getString(i))));
                        }
                        call = sb.toString();
                    }
                    break;
                // These two operations read no arguments, so callers pass null.
                case UPDATE_CACHE:
                    call = "javascript:window.applicationCache.update();";
                    break;
                case CLOSE_INPUT:
                    call = "javascript:closeInput();";
                    break;
                default:
            }
        } catch (JSONException e) {
        }

        return call;
    }

    private static String toJsString(String value) {
        return JSONObject.quote(value)
                .replace("%", "\\u0025")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

    private void scheduleBitmap(final SpeedDialFarmPage$BitmapRequest bitmapRequest,
            final int page_location) {
        // Rendering always runs later on the main handler, never inline in the caller.
        handler.post(new SpeedDialFarmPage$7(this, bitmapRequest, page_location));
    }

    void addPage(SpeedDialFarmPage$OperaPageImpl page) {
        pages.add(page);
    }

    /**
     * Appends to the queue and starts rendering only when the queue was empty, meaning its size is
     * now 1; otherwise onBitmapDone starts the request after earlier ones finish. Synchronized
     * with onBitmapDone so that the size check and the removal cannot interleave.
     */
    final synchronized void requestBitmap(SpeedDialFarmPage$OperaPageImpl page,
            Browser.BitmapRequester requester,
            int thumb_type) {
        SpeedDialFarmPage$BitmapRequest bitmapRequest = new SpeedDialFarmPage$BitmapRequest(page, requester);
        bitmapRequests.add(bitmapRequests.size(), bitmapRequest);

        if (bitmapRequests.size() <= 1) scheduleBitmap(bitmapRequest, thumb_type);
    }

    void setPref(String key, boolean value) {
        putPref(key, value);
    }

    private void setDefaultHostPref(boolean value) {
        putPref("sdf.drarino.com", value);
    }

    /**
     * Drops the finished head and schedules the next request with the same index that was passed
     * in; returns whether another request was started.
     */
    synchronized boolean onBitmapDone(int page_location) {
        assert !bitmapRequests.isEmpty();
        bitmapRequests.remove(0);
        if (!bitmapRequests.isEmpty()) {
            scheduleBitmap((SpeedDialFarmPage$BitmapRequest) bitmapRequests.get(0), page_location);
            return true;
        } else return false;
    }

    final void init() {
        if (!initialized) {
            bitmapRequests = new LinkedList();
            // The handler must exist before createView, which posts to it.
            handler = new Handler(Looper.getMainLooper());
            pageFinished = false;
            loadError = false;
            userJsLoaded = false;

            // Preferences and url must be set before createView, which checks whether url is
            // cached.
            prefs = context.getSharedPreferences("SDFDataStore", Context.MODE_PRIVATE);
            url = DrarinoCustomizerUtils.customizeUrl("http://sdf.browser.example/");

            subscriber = new SpeedDialFarmPage$Subscriber(this);
            EventDispatcher.register(subscriber);

            createView();
            startTimer();
            FavoriteManager.getInstance().addListener(this);

            initialized = true;
            startTime = System.nanoTime();
        }
    }

    void runJs(SpeedDialFarmPage$JS_FUNCTION jsFunction, JSONObject arguments) {
        String call = buildJsCall(jsFunction, arguments);
        // A null or empty call from buildJsCall is skipped.
        if (!TextUtils.isEmpty(call)) webView.loadUrl(call);
    }

    final boolean hasLoadError() {
        return loadError;
    }

    final void reload() {
        loadError = false;
        userJsLoaded = false;

        // The first time a URL is seen it is stored as tracked but not cached, so that
        // onPageFinished records its outcome. The progress bar appears only when no cached copy is
        // expected.
        if (!isUrlStored(url)) setPref(url, false);

        webView.loadUrl(url);
        if (!isUrlCached(url)) showProgress();
    }

    void removePage(SpeedDialFarmPage$OperaPageImpl page) {
        pages.remove(page);

        // When the last visible page leaves, the page script is told to close its input.
        if (pages.size() == 0) {
            runJs(SpeedDialFarmPage$JS_FUNCTION.CLOSE_INPUT, null);
        }
    }

    /**
     * True only after a clean load of that key; a missing key reads as false.
     */
    final boolean isUrlCached(String key) {
        return prefs.getBoolean(key, false);
    }

    /**
     * New-data flag. A missing key reads as true, so the flag starts set until a clean visible
     * load clears it.
     */
    final boolean isDefaultHostEnabled() {
        return prefs.getBoolean("sdf.drarino.com", true);
    }

    /**
     * Checks only whether the key is present, whatever its value; reload uses this to register a
     * URL for tracking.
     */
    final boolean isUrlStored(String key) {
        return prefs.contains(key);
    }

    private void putPref(String key, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void createView() {
        container = (ViewGroup) LayoutInflater.from(context).inflate(
                com.drarino.browser.R.layout.sdf_view, null, false);
        progressBar = container.findViewById(com.drarino.browser.R.id.sdf_progressbar);
        webView = (SpeedDialFarmWebView) container.findViewById(com.drarino.browser.R.id.sdf_webview);

        webView.setVisibility(View.VISIBLE);
        WebSettings webSettings = webView.getSettings();

        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Chromium WebViews start in cache-first mode when there is no network.
        if (WebViewUtils.chromiumWebView) {
            setCacheEnabled(DeviceInfoUtils.isNetworkConnected(context));
        }
        webSettings.setAllowFileAccess(true);
        webSettings.setNeedInitialFocus(false);
        WebViewUtils.applyCachePaths(webView);

        webView.setCallback(this);
        addJsInterfaces();

        webView.setWebViewClient(new SpeedDialFarmPage$3(this));

        webView.setWebChromeClient(new SpeedDialFarmPage$4(this));

        applyNightBackground(SettingsManager.getInstance().isNightMode());

        // A URL cached in an earlier run is reloaded right away; otherwise the first activation
        // loads it.
        if (isUrlCached(url)) {
            webView.post(new SpeedDialFarmPage$5(this));
        }

        // A new-data flag still set from earlier is announced again once the main looper runs.
        if (isDefaultHostEnabled()) {
            handler.post(new SpeedDialFarmPage$6(this));
        }
    }

    /**
     * Online, normal caching is used. Offline, cached content is served even when stale, and the
     * network is used only as a fallback.
     */
    void setCacheEnabled(boolean enabled) {
        assert WebViewUtils.chromiumWebView;
        if (webView != null) {
            webView.getSettings().setCacheMode(enabled
                    ? WebSettings.LOAD_DEFAULT
                    : WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
    }

    /**
     * True for the farm host. For the second host it is true only when the whole lower-cased URL
     * contains the farm host name. Any other host, or a NullPointerException during the check,
     * gives false.
     */
    static boolean isSdfUrl(String url) {
        try {
            String host = UrlUtils.getHost(url);
            if (TextUtils.equals(host, "sdf.browser.example")) {
                return true;
            } else if (TextUtils.equals(host, "ds.browser.example")) {
                return url.toLowerCase(Locale.US).contains("sdf.browser.example");
            }
        } catch (NullPointerException e) {
            // Return false
        }

        return false;
    }

    /**
     * One Toast is reused, so a new message replaces the text instead of stacking another toast.
     */
    final void showToast(String text) {
        if (toast == null) toast = OpThemedToast.makeText(context, text, Toast.LENGTH_SHORT);
        else toast.setText(text);
        toast.show();
    }

    private void applyNightBackground(boolean isNightMode) {
        int nightBackgroundColor = webView.getResources().getColor(com.drarino.browser.R.color.night_mode_background_color);
        int backgroundColor = isNightMode ? nightBackgroundColor : Color.WHITE;
        webView.setBackgroundColor(backgroundColor);
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    final void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Does nothing while a load is in progress. After a clean load on API 11 or later, it asks the
     * page's application cache to update. After a failed load, or on older APIs, it reloads
     * instead.
     */
    final void updateCache() {
        if (pageFinished) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !loadError) {
                runJs(SpeedDialFarmPage$JS_FUNCTION.UPDATE_CACHE, null);
            } else reload();
        }
    }

    final void scrollToTop() {
        webView.scrollTo(0, 0);
    }

    private void startTimer() {
        // The first tick comes after 3000 ms, then every 24*60*60*1000 = 86,400,000 ms, which is
        // one day. If scheduling throws, the timer is cancelled so that its thread does not
        // linger.
        Timer timer = new Timer();
        try {
            TimerTask task = new SpeedDialFarmPage$8(this);
            long delay = 3000;
            long interval = 24 * 60 * 60 * 1000;
            timer.schedule(task, delay, interval);
        } catch (IllegalArgumentException | IllegalStateException e) {
            timer.cancel();
        }
    }

    /**
     * onNewDataDetected and onNewDataLoaded flip the new-data flag in opposite directions and post
     * the matching cache event. Detection comes from the page's cache-updated callback and from
     * createView; loading comes from a clean visible load.
     */
    final void onNewDataDetected() {
        setDefaultHostPref(true);
        EventDispatcher.post(new SpeedDialFarmCacheEvent(
                SpeedDialFarmCacheEvent.Type.NEW_DATA_DETECTED));
    }

    final void onNewDataLoaded() {
        setDefaultHostPref(false);
        EventDispatcher.post(new SpeedDialFarmCacheEvent(
                SpeedDialFarmCacheEvent.Type.NEW_DATA_LOADED));
    }

    /**
     * Registers three bridges under the names the page script calls; all of them share this page.
     */
    private void addJsInterfaces() {
        webView.addJavascriptInterface(
                new SpeedDialFarmPage$SpeedDialFarmJsInterface(this), "SpeedDialFarm");
        webView.addJavascriptInterface(
                new SpeedDialFarmPage$DraggableDetectorJsInterface(this), "OperaCallback");
        webView.addJavascriptInterface(
                new SpeedDialFarmPage$DrarinoBrowserJsInterface(this), "DrarinoBrowser");
    }

    final void updateNightMode() {
        boolean isNightMode = SettingsManager.getInstance().isNightMode();
        // If the page's night-mode object exists, it is opened or closed. When turning night mode
        // on without that object, a window flag is set instead; turning it off without the object
        // does nothing. The WebView background follows the setting either way.
        String onoff_script = "javascript: if ('__opera_nightmode' in window)"
                + (isNightMode
                ? "{__opera_nightmode.open(false);}else {window.__opera_TurnNightOn = true;}"
                : "{__opera_nightmode.close();}");
        evaluate(onoff_script);
        applyNightBackground(isNightMode);
    }

    final void injectUserJs() {
        assert UserJsManager.getInstance() != null;
        // Runs at most once per load, triggered by whichever comes first: progress above 20, a
        // received title or page finish. It also reapplies night mode.
        if (!userJsLoaded) {
            UserJsManager.getInstance().injectScript(this, "http://sdf.browser.example/");
            userJsLoaded = true;
            updateNightMode();
        }
    }

    @Override
    public OperaPage createPage(Uri url) {
        // Ensures init has run, then hands out a new view onto the same shared WebView; the URL
        // argument is not consulted.
        init();
        return new SpeedDialFarmPage$OperaPageImpl(this);
    }

    @Override
    public void evaluate(String js) {
        if (js != null) {
            assert js != null;
            // A null script is ignored, and a script without the scheme gets it prefixed, so f()
            // becomes javascript:f().
            String script = !js.startsWith("javascript:") ? "javascript:"+js : js;
            webView.loadUrl(script);
        }
    }

    @Override
    public void onFavoriteAdded(Favorite favorite) {
        // Only the favorite subtype tested here is forwarded, and only once the page has finished
        // loading; the call goes through the WebView's message queue.
        if (favorite instanceof BreamFavorite && pageFinished) {
            BreamFavorite breamFavorite = (BreamFavorite) favorite;
            try {
                JSONObject args = new JSONObject();
                args.put(SpeedDialFarmPage$JS_FUNCTION_ARGUMENT.URL.toString(), breamFavorite.getUrl());
                webView.post(new SpeedDialFarmPage$2(this, args));
            } catch (JSONException e) {
                // do nothing
            }
        }
    }

    @Override
    public void onFavoriteRemoved(Favorite favorite) {
    }

    @Override
    public void onFavoriteUpdated(Favorite favorite) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }
}
