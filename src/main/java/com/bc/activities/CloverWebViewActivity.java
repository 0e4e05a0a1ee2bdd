/*
 * Shows an ad's detail page in a WebView whose URL and listeners come from binders in the
 * launching intent. onCreate builds the views and configures the WebView, then posts the intent to
 * a main-thread handler, which reads the listeners and uuid, asks the web-view listener for the
 * URL and loads it. A delayed message reports action 34 after TIMEOUT unless onStop cancels it
 * first. WebViewCallback feeds page events back into showContent, showError, showTitle and
 * setPageLoaded, while page JavaScript reaches the activity through the "androidApk" bridge and
 * gets its replies through the handler. onResume and onPause add up visible time, which onDestroy
 * reports before tearing the WebView down.
 */
package com.bc.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bc.action.ActionManager;
import com.bc.activities.details.JsAndroidTrans.AndroidCallJsUtils;
import com.bc.activities.details.JsAndroidTrans.JsCallAndroidInfo;
import com.bc.activities.details.cache.AdInfoCache;
import com.bc.aidl.IAdActionListener;
import com.bc.aidl.IWebViewListener;
import com.bc.cache.downloader.AdCacheFileDownloadManager;
import com.bc.common.util.AdStateUtils;
import com.bc.common.util.DeviceUtil;
import com.bc.common.util.Logger;
import com.bc.loader.AdInfo;
import com.bc.loader.R;
import com.bc.utils.BundleUtil;
import com.bc.utils.MiniProUtil;
import com.bc.webview.ErrorView;
import com.bc.webview.RetryListener;
import com.bc.webview.WeakWebView;

import java.util.HashMap;

public class CloverWebViewActivity extends Activity {
    private static final String TAG = "CloverWebViewActivity";
    /**
     * Milliseconds, used twice: as the delay of the LAUNCH_TIMEOUT message and as the visible-time
     * threshold checked in onDestroy.
     */
    private static final long TIMEOUT = 40000;
    private static final int LAUNCH_INTENT = 0;
    private static final int LAUNCH_TIMEOUT = 1;
    private static final int MSG_JS_CALLBACK = 3001;
    private static final int MSG_JS_INIT_PARAMS = 3006;
    private final int baseValue = 0x0;
    private final int stepValue = 0x1;
    /**
     * Set from the "binder_listener" binder once the posted LAUNCH_INTENT message runs; while it
     * is null no URL is loaded.
     */
    IWebViewListener webViewListener;
    IAdActionListener adActionListener;
    ProgressBar progressBar;
    WeakWebView webView;
    /**
     * startTime is set in onCreate; resumeTime is non-zero only between onResume and onPause;
     * totalVisibleTime sums those spans, e.g. resumed at 1000 ms and paused at 6000 ms adds 5000.
     */
    private long startTime;
    private long resumeTime;
    private long totalVisibleTime;
    /**
     * Ensures btnClick(3) is reported only for the first back action.
     */
    private boolean backClickSent = false;
    private TextView titleView;
    private ImageView backButton;
    private ImageView closeButton;
    private ErrorView errorView;
    private WebSettings webSettings;
    private WebViewCallback webViewCallback;
    /**
     * Zero means no baseline height yet, so the first layout pass only records one.
     */
    int mLastVisibleHeight;
    Rect visibleRect = new Rect();
    /**
     * Computed lazily as 160dp in pixels on the first layout pass that has a baseline.
     */
    int keyboardThreshold = 0;
    /**
     * Once true the layout listener does nothing more, so showInput is sent at most once.
     */
    boolean inputShown = false;
    /**
     * Shared by the handler timeout and onDestroy so that action 34 is reported at most once.
     */
    boolean timeoutReported = false;

    /**
     * Key into AdInfoCache; bundle.getString may replace this empty default with null.
     */
    private String uuid = "";

    /**
     * Bound to the main looper so intent handling and JavaScript replies, which arrive on the
     * bridge's own thread, reach the WebView on the UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case LAUNCH_INTENT: {
                    Intent intent = (Intent) message.obj;
                    if (intent != null) {
                        try {
                            handleIntent(intent);
                        } catch (Exception ignored) {
                            // Only the exception's class name is logged; the activity stays open
                            // with nothing loaded.
                            Logger.debug(TAG, "handleIntent exception : " + ignored.getClass().getName());
                        }
                    }
                }
                break;
                case LAUNCH_TIMEOUT: {
                    // Runs TIMEOUT ms after onCreate unless onStop removed the message first.
                    if (webViewListener != null && !timeoutReported) {
                        try {
                            // The flag is set before the remote call, so a RemoteException still
                            // counts as reported.
                            timeoutReported = true;
                            webViewListener.action(34, null);
                        } catch (RemoteException e) {
                            Logger.debug(TAG, "action exception : " + e);
                        }
                    }
                }
                break;
                case MSG_JS_CALLBACK: {
                    JsCallbackData extra = (JsCallbackData) message.obj;
                    // extraValue defaults to "" in JsCallbackData, so the shorter overload is used
                    // unless a caller stored a non-empty extra.
                    if (TextUtils.isEmpty(extra.extraValue)) {
                        AndroidCallJsUtils.jsCallback(webView, extra.callbackName, extra.callbackResult);
                    } else {
                        AndroidCallJsUtils.jsCallback(webView, extra.callbackName, extra.callbackResult, extra.extraValue);
                    }
                }
                break;
                case MSG_JS_INIT_PARAMS: {
                    AndroidCallJsUtils.jsInitParams(webView, (AndroidCallJsUtils.InitConfig) message.obj);
                }
                default:
                    break;
            }
        }
    };

    /**
     * Detects the soft keyboard by comparing successive heights of the window's visible frame.
     */
    ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        public void onGlobalLayout() {
            if (!inputShown) {
                try {
                    if (webView != null) {
                        webView.getWindowVisibleDisplayFrame(visibleRect);
                        int visibleHeight = visibleRect.height();
                        if (mLastVisibleHeight == 0) {
                            mLastVisibleHeight = visibleHeight;
                            return;
                        }
                        // Positive when the visible area shrank; e.g. 1800 to 1100 px gives 700,
                        // which exceeds a 480 px threshold (160dp at density 3), so the keyboard
                        // counts as shown.
                        int offsetY = mLastVisibleHeight - visibleHeight;
                        mLastVisibleHeight = visibleHeight;

                        Logger.debug(TAG, "visibleHeight = " + visibleHeight + ", mLastVisibleHeight = " + mLastVisibleHeight);

                        if (keyboardThreshold <= 0) {
                            keyboardThreshold = DeviceUtil.dpToPx(CloverWebViewActivity.this, 160.0F);
                        }
                        Logger.debug(TAG, "offsetY = " + offsetY);
                        if (offsetY > keyboardThreshold) {
                            Logger.error(TAG, "show input ");
                            if (!inputShown) {
                                inputShown = true;
                                if (adActionListener != null) {
                                    try {
                                        adActionListener.showInput();
                                    } catch (Exception e) {
                                        Logger.error(TAG, "btnClick Exception:" + e);
                                    }
                                }
                            }
                        } else if (offsetY < (0 - keyboardThreshold)) {
                            Logger.error(TAG, "hide input ");
                        }
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "onGlobalLayout Exception : " + e);
                }
            }
        }
    };

    /**
     * Each binder and the uuid are read in their own try, so a failure in one does not stop the
     * others from being read.
     */
    private void handleIntent(Intent intent) {
        String url = null;
        try {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                try {
                    IBinder binder = BundleUtil.getBinder(bundle, "binder_listener");
                    if (binder != null) {
                        webViewListener = IWebViewListener.Stub.asInterface(binder);
                    }
                } catch (Exception ignored) {
                }

                try {
                    IBinder binder = BundleUtil.getBinder(bundle, "binder_ad_action_listener");
                    if (binder != null) {
                        adActionListener = IAdActionListener.Stub.asInterface(binder);
                    }
                } catch (Exception ignored) {
                }

                try {
                    uuid = bundle.getString("uuid");
                } catch (Exception ignored) {
                }

                // Marks the cached ad as showing its detail page; onDestroy sets the flag back to
                // false.
                AdInfo adInfo = AdInfoCache.getInstance().getAdInfo(uuid);
                if (adInfo != null) {
                    adInfo.setExtra("current_page_is_detail", true);
                }
                if (webViewListener != null) {
                    // Remote call; if it throws, the outer catch leaves url null and nothing
                    // loads, though setListener below still runs.
                    url = webViewListener.getUrl();
                } else {
                    Logger.error(TAG, " mInterface == NULL");
                    return;
                }
            } else {
                Logger.error(TAG, " getExtras == NULL");
                return;
            }
        } catch (Exception e) {
            Logger.error(TAG, "handleIntent getExtras Exception:" + e);
        }

        try {
            // webViewCallback already exists because onCreate creates it before posting the
            // intent.
            webViewCallback.setListener(webViewListener);
        } catch (Exception e) {
            Logger.error(TAG, "handleIntent getStringExtra Exception:" + e);
        }

        // showDetail is reported only when there is a URL to load.
        if (!TextUtils.isEmpty(url)) {
            loadUrl(url);
            if (adActionListener != null) {
                try {
                    adActionListener.showDetail();
                } catch (Exception e) {
                    Logger.error(TAG, "showDetail Exception:" + e);
                }
            }
        }
    }

    /**
     * Shades the icon on press and turns it white on release; returning false lets the click
     * listener still receive the events.
     */
    private void bindTouchFeedback(final ImageView view) {
        if (view != null) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            view.setBackgroundColor(Color.parseColor("#14000000"));
                            break;
                        case MotionEvent.ACTION_UP:
                            view.setBackgroundColor(Color.WHITE);
                            break;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Posted to the handler because getInitParams arrives on the JavaScript bridge thread.
     */
    private void sendInitParams(AndroidCallJsUtils.InitConfig initConfig) {
        Message msg = handler.obtainMessage(MSG_JS_INIT_PARAMS);
        msg.obj = initConfig;
        handler.sendMessage(msg);
    }

    void showTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Must run after setContentView; back and close buttons are used without null checks, so the
     * layout must contain them.
     */
    private void initViews() {
        setLightStatusBar(true);
        int color = Color.parseColor("#f5f5f5");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(color);
        }

        backButton = (ImageView) findViewById(R.id.btn_back);
        bindTouchFeedback(backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });

        closeButton = (ImageView) findViewById(R.id.btn_close);
        bindTouchFeedback(closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (adActionListener != null) {
                    try {
                        // Reports button code 10 when a listener exists; the activity finishes
                        // either way.
                        adActionListener.btnClick(10);
                    } catch (Exception e) {
                        Logger.error(TAG, "btnClick Exception:" + e);
                    }
                }
                finish();
            }
        });

        titleView = (TextView) findViewById(R.id.title_text_view);
        progressBar = (ProgressBar) findViewById(R.id.id_progress_bar);
        webView = (WeakWebView) findViewById(R.id.web_view);
        if (webView != null) {
            // Hooks up keyboard detection on the WebView's view tree.
            webView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            webView.requestFocusFromTouch();
        }
        errorView = (ErrorView) findViewById(R.id.error_view);

        configureWebSettings();
    }

    /**
     * Posts the reply so jsCallback touches the WebView on the main thread.
     */
    final void callJsCallback(JsCallbackData extra) {
        Message msg = handler.obtainMessage(MSG_JS_CALLBACK);
        msg.obj = extra;
        handler.sendMessage(msg);
    }

    /**
     * Runs only when both the WebView and its settings exist; registerJsInterface sits at the end,
     * so without settings the bridge is never added.
     */
    private void configureWebSettings() {
        if (webView != null) {
            webSettings = webView.getSettings();
            if (webSettings != null) {
                webSettings.setUseWideViewPort(true);
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setSupportZoom(true);
                webSettings.setBuiltInZoomControls(true);
                webSettings.setDisplayZoomControls(false);
                webSettings.supportMultipleWindows();
                webSettings.setDomStorageEnabled(true);
                webSettings.setDatabaseEnabled(true);
                webSettings.setAppCacheEnabled(true);
                webSettings.setAllowFileAccess(true);
                // File access stays on, but on API 16+ file pages may not read other file URLs or
                // other origins.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    webSettings.setAllowFileAccessFromFileURLs(false);
                    webSettings.setAllowUniversalAccessFromFileURLs(false);
                }
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                webSettings.setLoadsImagesAutomatically(true);
                webSettings.setDefaultTextEncodingName("utf-8");
                webSettings.setSavePassword(false);
                CookieManager.getInstance().setAcceptCookie(true);
                // On API 21+ mixed content loads in compatibility mode and third-party and
                // file-scheme cookies are accepted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
                    CookieManager.setAcceptFileSchemeCookies(true);
                }
                webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
                webSettings.setJavaScriptEnabled(true);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                registerJsInterface();
            }
        }
    }

    /**
     * The bridge is exposed to the page as "androidApk" only on API 17+, yet the callback is
     * attached on every level.
     */
    private void registerJsInterface() {
        if (webView != null) {
            JsCallAndroidInfo jsCallAndroidInfo = new JsCallAndroidInfo();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                webView.addJavascriptInterface(jsCallAndroidInfo, "androidApk");
            }
            jsCallAndroidInfo.setCallback(new JsCallAndroidInfo.IjsCallback() {
                @Override
                public void jsCallback(String key, String params) {
                    // Replies "true" or "false" as a string and echoes params as extraValue, so
                    // empty params pick the shorter callback form.
                    if (TextUtils.equals("isSupportMiniPro", key)) {
                        JsCallbackData jsCallbackData = new JsCallbackData(CloverWebViewActivity.this);
                        jsCallbackData.callbackName = key;
                        jsCallbackData.extraValue = params;
                        jsCallbackData.callbackResult = Boolean.toString(MiniProUtil.isMiniProSupported(getApplicationContext()));
                        callJsCallback(jsCallbackData);
                    }
                }

                @Override
                public void jsCallback(final String key) {

                    if (TextUtils.equals("getInitParams", key)) {
                        // Each request builds a fresh InitConfig.
                        sendInitParams(new AndroidCallJsUtils().new InitConfig());
                    }
                }

                @Override
                public void openApp(String pkgName) {

                }

                @Override
                public void showWhich(String which) {

                }

                @Override
                public void launchMiniPro(String ak, String sk, String path, String query) {
                    // Launches with ak, sk and path, then reports event 50401 with no extra map.
                    MiniProUtil.launchMiniPro(getApplicationContext(), ak, sk, path);
                    ActionManager.getInstance().report(getApplicationContext(), 50401, (HashMap) null);
                }

                @Override
                public void jsCallInstall() {

                }

                @Override
                public void jsCallClick() {

                }
            });
        }
    }

    /**
     * Re-attaches the callbacks before reloading; reached from the error view's retry.
     */
    private void reloadPage() {
        if (webView != null) {
            webView.setCallbacks(webViewCallback);
            webView.reload();
        }
    }

    /**
     * Does nothing once onDestroy has nulled the WebView; otherwise it goes back in history and
     * reveals the close button, or finishes when there is no history.
     */
    final void handleBack() {
        if (webView != null) {
            if (!backClickSent && adActionListener != null) {
                backClickSent = true;
                try {
                    adActionListener.btnClick(3);
                } catch (Exception e) {
                    Logger.error(TAG, "btnClick Exception:" + e);
                }
            }
            if (webView.canGoBack()) {
                webView.goBack();
                if (closeButton != null) {
                    closeButton.setVisibility(View.VISIBLE);
                }
            } else {
                CloverWebViewActivity.this.finish();
            }
        }
    }

    public void retryLoad() {
        reloadPage();
    }

    public void showError(int errorCode) {
        // progressBar is used without a null check, unlike the other views.
        progressBar.setVisibility(ProgressBar.GONE);
        if (webView != null) {
            webView.setVisibility(View.GONE);
        }

        if (errorView != null) {
            errorView.setRetryListener(new RetryListener() {
                @Override
                public void onRetry() {
                    retryLoad();
                }
            });

            // For network errors the bad-request view is shown when a connection exists, and the
            // bad-network view when it does not.
            if (errorCode == WebViewCallback.ERROR_NETWORK) {
                if (AdStateUtils.isNetworkAvailable(this)) {
                    errorView.showBadRequest();
                } else {
                    errorView.showBadNet();
                }
            }

            // Any other error code hides the page but leaves the error view's content as it was.
            if (errorCode == WebViewCallback.ERROR_OTHER || errorCode == WebViewCallback.ERROR_NONE) {
                errorView.showBadRequest();
            }
        }
    }

    public void loadUrl(String url) {
        if (webView != null) {
            // false clears only the in-memory cache, not disk files.
            webView.clearCache(false);
            webView.setCallbacks(webViewCallback);
            webView.loadUrl(url);
        }
    }

    /**
     * Sets or clears only the light-status-bar bit, keeping the other system UI flags.
     */
    protected void setLightStatusBar(boolean enable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            int vis = decorView.getSystemUiVisibility();
            if (enable) {
                vis |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                vis &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decorView.setSystemUiVisibility(vis);
        }
    }

    public void showContent() {
        progressBar.setVisibility(ProgressBar.VISIBLE);
        if (webView != null) {
            webView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A false result changes nothing, so an error view already shown by showError stays visible.
     */
    public void setPageLoaded(boolean loaded) {
        if (loaded) {
            progressBar.setVisibility(ProgressBar.GONE);

            if (webView != null) {
                webView.setVisibility(View.VISIBLE);
            }
            if (errorView != null) {
                errorView.hide();
            }
        }
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    /**
     * Shows over the lock screen only when the device is locked at creation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(TAG, "onCreate");
        if (DeviceUtil.isScreenLocked(this)) {
            Logger.debug(TAG, "screen is locked");
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        } else {
            Logger.debug(TAG, "screen is not locked");
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }

        setContentView(R.layout.bcad_activity_web_view);

        webViewCallback = new WebViewCallback(this, this);

        initViews();

        Intent intent = getIntent();
        // Posting defers handleIntent to a later main-loop pass, after onCreate and the view setup
        // have finished.
        Message message = handler.obtainMessage(LAUNCH_INTENT);
        message.obj = intent;
        message.sendToTarget();

        handler.sendEmptyMessageDelayed(LAUNCH_TIMEOUT, TIMEOUT);
        startTime = System.currentTimeMillis();
        totalVisibleTime = 0;
    }

    /**
     * If still resumed, the last span is added before reporting; e.g. 25 s plus 20 s of visibility
     * gives 45000, which is at least TIMEOUT, so action 34 is reported here if the handler never
     * did.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.debug(TAG, "onDestroy");

        long curTime = System.currentTimeMillis();
        long showTime = curTime - startTime;
        if (showTime > 0 && adActionListener != null) {
            try {
                if (resumeTime > 0) {
                    if (curTime > resumeTime) {
                        totalVisibleTime += (curTime - resumeTime);
                    }
                    resumeTime = 0;
                }
                adActionListener.showTime(showTime, totalVisibleTime);
                if (!timeoutReported && totalVisibleTime >= TIMEOUT) {
                    handler.removeMessages(LAUNCH_TIMEOUT);
                    timeoutReported = true;
                    webViewListener.action(34, null);
                }
            } catch (Exception e) {
                Logger.error(TAG, "btnClick Exception:" + e);
            }
        }
        AdInfo adInfo = AdInfoCache.getInstance().getAdInfo(uuid);
        if (adInfo != null) {
            adInfo.setExtra("current_page_is_detail", false);
        }

        // Loads an empty page, clears state, detaches and destroys the WebView, then nulls it so
        // later calls skip it.
        if (webView != null) {
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();
            webView.clearFormData();
            webView.removeAllViews();
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.debug(TAG, "onPause");
        // Adds the span since onResume; the time > resumeTime check skips a zero or backwards
        // clock difference.
        if (resumeTime > 0) {
            long time = System.currentTimeMillis();
            if (time > resumeTime) {
                totalVisibleTime += (time - resumeTime);
            }
            resumeTime = 0;
        }

        if (webView != null) {
            webView.onPause();
            webView.pauseTimers();
        }
    }

    /**
     * A restored instance finishes at once instead of rebuilding its state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Logger.error(TAG, "onRestoreInstanceState " + savedInstanceState);
        CloverWebViewActivity.this.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug(TAG, "onResume");
        // Starts a new visible span that onPause or onDestroy closes.
        resumeTime = System.currentTimeMillis();
        if (webView != null) {
            webView.onResume();
            webView.resumeTimers();
            // Runs only while a WebView exists.
            AdCacheFileDownloadManager.getInstance(getApplicationContext()).resumeDownloadsOnWifi();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels the pending timeout once the activity stops; onDestroy can still report action
        // 34 from the accumulated visible time.
        handler.removeMessages(LAUNCH_TIMEOUT);
    }
}
