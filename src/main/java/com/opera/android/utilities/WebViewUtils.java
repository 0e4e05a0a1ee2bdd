/*
 * Static helpers that configure Android WebViews and hide version-dependent WebSettings calls
 * behind SDK checks. initialize() should run first: it creates the app-cache and database
 * directories that applyCachePaths() later gives each WebView, and it queues a startup task that
 * builds a hidden shared WebView. That shared view drives the global timer pause and resume, and
 * its provider class decides whether runJavascript() uses loadUrl or evaluateJavascript. Page
 * downloads go straight to the download service, or through a dialog for inline media, and
 * user-agent strings are built lazily from the engine's default agent and then cached.
 */
package com.opera.android.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;

import com.opera.android.R;
import com.opera.android.settings.SettingsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.opera.android.custom_views.OperaDialog;
import unnamed.DownloadServiceBridge;
import unnamed.GestureWebView;
import unnamed.PageBrowser;
import unnamed.StartupTaskQueue;
import unnamed.WebViewMenuProvider;

public class WebViewUtils {
    /**
     * True only on API 16 through 18.
     */
    public static final boolean isJellyBean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2;
    /**
     * True on API 15 and below.
     */
    public static final boolean isLegacyApi = Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
    /**
     * Whether the action bar lies over the page, so a page's container keeps the bar's height
     * free above the web view.
     */
    public static boolean actionBarOverlay;
    private static WebView sharedWebView;

    /**
     * First guess at startup: Chromium is assumed when its provider class can be loaded on API 19
     * or later. The startup task, or the first runJavascript call, replaces this with a check of
     * the actual provider.
     */
    public static boolean chromiumWebView = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && isChromiumAvailable();
    /**
     * Set once the real provider of a live WebView has been inspected, so runJavascript stops
     * re-checking.
     */
    private static boolean providerChecked = false;

    /**
     * Tracks the global timer state so that repeated pause or resume calls reach the shared
     * WebView only once.
     */
    private static boolean timersPaused = false;

    /**
     * The directory paths are recorded only when FileUtils.makeDirs reports success. If a
     * directory can't be made, its path stays null and applyCachePaths leaves that storage setting
     * alone.
     */
    public static void initialize(final Context context) {

        File cachePath = context.getCacheDir();
        if (cachePath != null) {
            final String basePath = cachePath.getAbsolutePath();

            File appCacheDir = new File(basePath + "/" + CACHE_WEBVIEW_APPCACHE);
            if (FileUtils.makeDirs(appCacheDir)) {
                appCachePath = appCacheDir.getAbsolutePath();
            }
            File databasesDir = new File(basePath + "/" + CACHE_WEBVIEW_DATABASES);
            if (FileUtils.makeDirs(databasesDir)) {
                databasePath = databasesDir.getAbsolutePath();
            }
        }

        // The shared WebView is created later by the startup queue rather than here. Until that
        // task runs, sharedWebView is null, and the timer and cache calls that need it do nothing.
        StartupTaskQueue.getInstance().enqueue(new StartupTaskQueue.Task(StartupTaskQueue.TaskType.WebViewAdjustRenderPriority) {
            @Override
            public void run() {
                sharedWebView = new WebView(context);
                setRenderPriority2(sharedWebView, WebSettings.RenderPriority.HIGH);

                chromiumWebView = isChromium(sharedWebView);
                providerChecked = true;
            }
        });

        // Mirrors the settings flag into the plain static flag read by isEnabled().
        setEnabled(SettingsManager.getInstance().isWebViewFlagEnabled());
    }

    private static final String CACHE_WEBVIEW_APPCACHE = "webviewAppCache";
    private static final String CACHE_WEBVIEW_DATABASES = "webviewDatabases";

    /**
     * Null until initialize() succeeds in creating the matching directory under the app cache dir.
     */
    private static String appCachePath;
    private static String databasePath;

    /**
     * Clears the shared view's cache including disk files (clearCache(true)), then passes the base
     * cache path and both WebView directories to FileUtils.deleteDirectory.
     */
    public static void clearCache(Context context) {
        if (sharedWebView != null) {
            sharedWebView.clearCache(true);
        }
        File cachePath = context.getCacheDir();
        if (cachePath != null) {
            final String basePath = cachePath.getAbsolutePath();
            FileUtils.deleteDirectory(basePath, new String[]{
                    basePath + "/" + CACHE_WEBVIEW_APPCACHE,
                    basePath + "/" + CACHE_WEBVIEW_DATABASES,
            });
        }
    }

    /**
     * Call after initialize(). Each storage feature is switched on only when its directory path
     * exists.
     */
    public static void applyCachePaths(WebView webView) {
        WebSettings webSettings = webView.getSettings();
        if (databasePath != null) {
            webSettings.setDatabasePath(databasePath);
            webSettings.setDatabaseEnabled(true);
        }
        if (appCachePath != null) {
            webSettings.setAppCachePath(appCachePath);
            webSettings.setAppCacheEnabled(true);
            // The cap is 50 * 1024 * 1024 = 52,428,800 bytes.
            webSettings.setAppCacheMaxSize(50 * 1024 * 1024);
        }
    }

    public static void setJavaScriptEnabled(WebView webView, boolean enabled) {
        if (webView != null) {
            setJavaScriptEnabledSafe(webView.getSettings(), enabled);
        }
    }

    /**
     * Calls WebSettings.setJavaScriptEnabled() and ignores any exception it throws.
     */
    public static void setJavaScriptEnabledSafe(WebSettings webSettings, boolean enabled) {
        try {
            webSettings.setJavaScriptEnabled(enabled);
        } catch (Exception e) {}
    }

    /**
     * On API levels below 21 the call is skipped, so the mode stays at the engine default there.
     */
    public static void setMixedContentMode2(WebView webView, int mode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            LollipopCompatLayer.setMixedContentMode(webView, mode);
        }
    }

    /**
     * Keeps the API 21 call in its own class, so it is only reached after the SDK check passes.
     */
    static class LollipopCompatLayer {
        public static void setMixedContentMode(WebView webView, int mode) {
            webView.getSettings().setMixedContentMode(mode);
        }
    }

    /**
     * Reads the hidden provider object by reflection and compares its exact class name. A null
     * result, or any API level below 19, counts as not Chromium.
     */
    private static boolean isChromium(WebView webView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Object webViewProvider = ReflectUtils.invokeMethod(webView, "getWebViewProvider", null, new Object[0]);
            if (webViewProvider != null) {
                return "com.android.webview.chromium.WebViewChromium".equals(webViewProvider.getClass().getName());
            }
        }
        return false;
    }

    private static boolean isChromiumAvailable() {
        return ReflectUtils.isClassAvailable("com.android.webview.chromium.WebViewChromium");
    }

    private static boolean enabled = false;

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setRenderPriority2(WebView webView, WebSettings.RenderPriority priority) {
        webView.getSettings().setRenderPriority(priority);
    }

    public static void clearUsernamePassword(WebViewDatabase webViewDatabase) {
        // This setter and the three after it act only below API 18; on API 18 and later they do
        // nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            webViewDatabase.clearUsernamePassword();
        }
    }

    public static void setSavePassword(WebSettings webSettings, Boolean save) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            webSettings.setSavePassword(save);
        }
    }

    public static void setPluginState(WebSettings webSettings, WebSettings.PluginState pluginState) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            webSettings.setPluginState(pluginState);
        }
    }

    public static void setLightTouchEnabled(WebSettings webSettings, boolean enabled) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            webSettings.setLightTouchEnabled(enabled);
        }
    }

    public static void setAllowUniversalAccess(WebSettings webSettings, boolean enabled) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            JellyBeanCompatLayer.setAllowUniversalAccess(webSettings, enabled);
        }
    }

    static class JellyBeanCompatLayer {
        public static void setAllowUniversalAccess(WebSettings webSettings, boolean enabled) {
            webSettings.setAllowUniversalAccessFromFileURLs(enabled);
        }
    }

    public static void pauseWebView(WebView webView) {
        webView.onPause();
    }

    public static void resumeWebView(WebView webView) {
        webView.onResume();
    }

    /**
     * On the first call, and before the startup task has run, the provider of the passed view
     * settles which path is used for all later calls. For example, "alert(1)" on a non-Chromium
     * view is loaded as "javascript:alert(1)", while on Chromium it is evaluated as given.
     */
    public static void runJavascript(WebView webViwe, String javascript) {
        if (!providerChecked) {
            chromiumWebView = isChromium(webViwe);
            providerChecked = true;
        }

        if (!chromiumWebView) {
            if (!javascript.startsWith("javascript:")) {
                javascript = "javascript:" + javascript;
            }

            webViwe.loadUrl(javascript);
        } else {
            // The result callback is null, so whatever the script returns is discarded.
            KitkatCompatLayer.evaluateJavascript(webViwe, javascript);
        }
    }

    static class KitkatCompatLayer {
        public static void evaluateJavascript(WebView webViwe, String javascript) {
            webViwe.evaluateJavascript(javascript, null);
        }
    }


    /**
     * Created lazily on the first addHandler. Handlers are kept in registration order, and
     * duplicates are not filtered.
     */
    private static List<WebViewMenuProvider> handlers;

    public static void addHandler(WebViewMenuProvider handler) {
        if (handlers == null) {
            handlers = new ArrayList<WebViewMenuProvider>();
        }
        handlers.add(handler);
    }

    /**
     * Hands the view to every registered handler whose action type equals type. With no handlers
     * registered, nothing happens.
     */
    public static void dispatchToHandlers(WebViewMenuProvider.ActionType type, WebView webView) {
        if (handlers != null) {
            for (WebViewMenuProvider handler : handlers) {
                if (handler.getActionType() == type) {
                    handler.setWebView(webView);
                }
            }
        }
    }

    /**
     * WebView.pauseTimers affects all WebViews in the process, so one shared instance is enough to
     * pause every page.
     */
    public static void pauseTimers() {
        if (!timersPaused && sharedWebView != null) {
            timersPaused = true;
            sharedWebView.pauseTimers();
        }
    }

    public static void resumeTimers() {
        if (timersPaused && sharedWebView != null) {
            timersPaused = false;
            sharedWebView.resumeTimers();
        }
    }

    /**
     * Once the view is destroyed, pauseTimers, resumeTimers and clearCache skip their shared-view
     * work until a new shared view exists.
     */
    public static void destroySharedWebView() {
        if (sharedWebView != null) {
            sharedWebView.destroy();
            sharedWebView = null;
        }
    }

    /**
     * Only computes the new value from the current zoom in steps of 5; the caller must pass it to
     * setTextZoom to apply it.
     */
    public static int adjustTextZoom(WebSettings webSettings, boolean increase) {
        int nextTextZoom;
        int currentTextZoom = webSettings.getTextZoom();

        if (increase) {
            nextTextZoom = currentTextZoom + 5;
        } else {
            nextTextZoom = currentTextZoom - 5;
        }

        // The result is kept within 50 to 200. For example, 198 increased gives 203, which is
        // clamped to 200.
        return MathUtils.clampInt(50, nextTextZoom, 200);
    }

    public static void setTextZoom(WebSettings webSettings, int textZoom) {
        webSettings.setTextZoom(textZoom);
    }

    /**
     * Only GestureWebView can answer this; any other view is logged and treated as outside the
     * domain.
     */
    public static boolean isCurrentUrlInVendorDomain(WebView webView) {
        if (webView instanceof GestureWebView) {
            return ((GestureWebView) webView).isVendorDomain();
        }
        OpLog.log("WebViewUtils", "isCurrentURLInVendorDomain(non-OpWebView)");
        return false;
    }

    public static boolean isCurrentUrlVendorInternalPage(WebView webView) {
        if (webView instanceof GestureWebView) {
            return ((GestureWebView) webView).isVendorInternalPage();
        }
        OpLog.log("WebViewUtils", "isCurrentURLVendorInternalPage(non-OpWebView)");
        return false;
    }

    /**
     * Each call returns the next integer, starting at 1000000 and then 1000001, and so on.
     */
    private static int idCounter = 1000000;
    public static int nextId() {
        return idCounter++;
    }

    /**
     * WebViewDownloadListener is an inner class, so a throwaway WebViewUtils instance is created
     * to own it and its dialog methods.
     */
    public static WebViewDownloadListener createDownloadListener(WebView view, PageBrowser.ViewCallback jsCallback) {
        return (new WebViewUtils()).new WebViewDownloadListener(view, jsCallback);
    }

    public class WebViewDownloadListener implements DownloadListener {
        private WebView webView;
        private PageBrowser.ViewCallback listener;

        public WebViewDownloadListener(WebView webView, PageBrowser.ViewCallback listener) {
            this.webView = webView;
            this.listener = listener;
        }

        /**
         * The callback is told about every download first, whichever branch handles it afterwards.
         */
        @Override
        public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {
            if (listener != null) {
                listener.onDownload(url);
            }

            // A download is queued directly when the disposition starts with "attachment"
            // (ignoring case), or when the MIME type mentions none of audio, video or ogg. For
            // example, inline "video/mp4" shows the dialog, while "application/pdf" or an
            // attachment video is queued.
            if ((contentDisposition != null && contentDisposition.regionMatches(true, 0, "attachment", 0, "attachment".length()))
                    || !(mimetype.contains("audio") || mimetype.contains("video") || mimetype.contains("ogg"))) {

                DownloadServiceBridge.getInstance().enqueueDownload(webView.getUrl(), url, userAgent, contentDisposition, mimetype, contentLength);
            } else {
                // The view's context is cast to Activity, so a view built on any other context
                // throws ClassCastException here.
                showDownloadDialog(url, userAgent, contentDisposition, mimetype, contentLength, webView, (Activity) webView.getContext());
            }
        }
    }

    /**
     * One listener serves both buttons. BUTTON1 is the positive "local download" button, and any
     * other button opens the media externally. The dialog is dismissed after either choice.
     */
    private void showDownloadDialog(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength,
                                    final WebView webView, final Activity activity) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON1) {
                    DownloadServiceBridge.getInstance().enqueueDownload(webView.getUrl(), url, userAgent, contentDisposition, mimetype, contentLength);
                } else {
                    openExternalApp(url, mimetype, webView, activity);
                }
                dialog.dismiss();
            }
        };

        OperaDialog confirmDialog = new OperaDialog(webView.getContext());
        confirmDialog.setTitle(R.string.confirmation_prompt);
        confirmDialog.setMessage(R.string.choose_action);
        confirmDialog.setPositiveButton(R.string.local_download, listener);
        confirmDialog.setNegativeButton(R.string.play_online, listener);
        confirmDialog.show();
    }

    // Opens the media with an external app if one can handle it.
    private void openExternalApp(String url, String mimetype, WebView webView, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), mimetype);
        PackageManager packageManager = webView.getContext().getApplicationContext().getPackageManager();

        // Starts the intent only if some activity resolves it. If none does, or starting it
        // throws, nothing happens and the user is not told.
        if (packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
            try {
                activity.startActivity(intent);
            } catch (Exception e) {}
        }
    }

    /**
     * A temporary WebView supplies the engine's default user agent, and it is destroyed in finally
     * even if building fails.
     */
    private static String buildUserAgent(SettingsManager.UserAgent userAgentType) {
        WebView webView = new WebView(SystemUtil.getContext());
        try {
            return buildUserAgent(userAgentType, webView);
        } finally {
            webView.destroy();
        }
    }

    /**
     * MOBILE and TABLET include the device locale, model and build. The MOBILE format also adds
     * "U;" and a Mobile token. DESKTOP, IPHONE and IPAD use fixed platform text. Any other type
     * returns null.
     */
    private static String buildUserAgent(SettingsManager.UserAgent userAgentType, WebView webView) {
        if (userAgentType == SettingsManager.UserAgent.MOBILE || userAgentType == SettingsManager.UserAgent.TABLET) {
            // Empty build or locale fields fall back to fixed values, so the format never receives
            // an empty field.
            String androidVersion = TextUtils.isEmpty(Build.VERSION.RELEASE) ? "2.2" : Build.VERSION.RELEASE;
            String languageCode = null;
            String countryCode = null;

            Locale defaultLocale = Locale.getDefault();
            if (defaultLocale != null) {
                languageCode = defaultLocale.getLanguage();
                countryCode = defaultLocale.getCountry();
            }
            if (TextUtils.isEmpty(languageCode)) {
                languageCode = "en";
            }
            if (TextUtils.isEmpty(countryCode)) {
                countryCode = "US";
            }
            String deviceModel = TextUtils.isEmpty(Build.MODEL) ? "Unknow" : Build.MODEL;
            String buildId = TextUtils.isEmpty(Build.ID) ? "Unknow" : Build.ID;
            String format;

            if (userAgentType == SettingsManager.UserAgent.MOBILE) {
                format = "Mozilla/5.0 (Linux; U; Android %s; %s-%s; %s Build/%s) " +
                         "AppleWebKit/%s (KHTML, like Gecko) Version/%s %s/%s Mobile Safari/%s";
            } else {
                format = "Mozilla/5.0 (Linux; Android %s; %s-%s; %s Build/%s) " +
                         "AppleWebKit/%s (KHTML, like Gecko) Version/%s %s/%s Safari/%s";
            }

            // The WebKit version fills two placeholders, the engine token and the trailing token.
            // Locale.US keeps the formatting independent of the device locale.
            return String.format(Locale.US, format, androidVersion, languageCode, countryCode, deviceModel, buildId,
                                 getWebKitVersion(webView), getBrowserVersion(webView), productToken, getAppVersion(webView), getWebKitVersion(webView));
        } else if (userAgentType == SettingsManager.UserAgent.DESKTOP) {
            return String.format(Locale.US,
                    "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/%s (KHTML, like Gecko) Version/%s %s/%s Safari/%s",
                    getWebKitVersion(webView), getBrowserVersion(webView), productToken, getAppVersion(webView), getWebKitVersion(webView));
        } else if (userAgentType == SettingsManager.UserAgent.IPHONE) {
            return String.format(Locale.US,
                    "Mozilla/5.0 (iPhone; CPU iPhone OS 5_1 like Mac OS X) AppleWebKit/%s (KHTML, like Gecko) Version/%s %s/%s Mobile Safari/%s",
                    getWebKitVersion(webView), getBrowserVersion(webView), productToken, getAppVersion(webView), getWebKitVersion(webView));
        } else if (userAgentType == SettingsManager.UserAgent.IPAD) {
            return String.format(Locale.US,
                    "Mozilla/5.0 (iPad; CPU OS 5_1 like Mac OS X) AppleWebKit/%s (KHTML, like Gecko) Version/%s %s/%s Mobile Safari/%s",
                    getWebKitVersion(webView), getBrowserVersion(webView), productToken, getAppVersion(webView), getWebKitVersion(webView));
        }
        return null;
    }

    /**
     * The pattern must have exactly two groups, and group 2 of the first match is returned. For
     * example, "AppleWebKit/537.36" yields "537.36". A missing agent string or no match gives
     * null.
     */
    private static String matchUserAgent(WebView webView, Pattern pattern) {
        String ua = webView.getSettings().getUserAgentString();
        if (ua != null) {
            Matcher matchWebkit = pattern.matcher(ua);
            if (matchWebkit != null) {
                if (matchWebkit.find() && matchWebkit.groupCount() == 2) {
                    return matchWebkit.group(2);
                }
            }
        }
        return null;
    }

    private static String getWebKitVersion(WebView webView) {
        String ua = matchUserAgent(webView, Pattern.compile("(AppleWebKit)/([\\d\\.]+)"));
        return ua == null ? "534.24" : ua;
    }

    private static String getBrowserVersion(WebView webView) {
        // The alternation takes whichever of Version, Release or Chrome appears first. For
        // example, "Version/4.0 Chrome/30.0" yields "4.0".
        String ua = matchUserAgent(webView, Pattern.compile("(Version|Release|Chrome)/([\\d\\.]+)"));
        return ua == null ? "4.01" : ua;
    }

    /**
     * Returns the package versionName, or "unknow" if the app's own package can't be found.
     */
    private static String getAppVersion(WebView webView) {
        String appVersion = "unknow";
        try {
            Context context = webView.getContext().getApplicationContext();
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return appVersion;
    }

    /**
     * Inserted as the product name before the app version in every built agent.
     */
    private static String productToken = "OPR";
    /**
     * Cache of the built or injected agent. getUserAgent rebuilds it while it is null or empty.
     */
    private static String userAgent;

    /**
     * Overrides the cached agent and returns the same string. Passing an empty value makes the
     * next getUserAgent build a fresh one.
     */
    public static String setUserAgent(String ua) {
        userAgent = ua;
        return ua;
    }

    /**
     * Builds on first use from the user-agent type in settings. Any exception during building is
     * swallowed, leaving the previous value (possibly null) to be returned.
     */
    public static String getUserAgent() {
        if (TextUtils.isEmpty(userAgent)) {
            try {
                userAgent = buildUserAgent(SettingsManager.getInstance().getUserAgent());
            } catch (Exception e) {}
        }
        return userAgent;
    }
}
