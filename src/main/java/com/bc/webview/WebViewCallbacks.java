/*
 * Turns WebView's client, chrome client and download callbacks into a smaller set of abstract
 * events for subclasses: session start, progress, title, error and finish. Each WebView callback
 * passes through a forwarding method on this object. Those methods feed a SessionTracker, which
 * decides whether a start, error or finish belongs to the current page. handleUrl either lets the
 * WebView load a link or sends it out to another app. An IWebViewListener, if set, receives
 * numbered action reports and download requests, and the pageUrls list ties URLs seen in handleUrl
 * to their later onPageFinished.
 */
package com.bc.webview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bc.aidl.IWebViewListener;
import com.bc.cache.downloader.ApkInstaller;
import com.bc.common.util.DeviceUtil;
import com.bc.common.util.Logger;
import com.bc.utils.UrlUtils;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 对WebView的回调进行封装，提供额外的扩展接口，如会话开始、会话结束、错误上报
 */
public abstract class WebViewCallbacks {

    /**
     * These are the codes passed to onError: connection-type WebView failures map to
     * ERROR_NETWORK, and everything else maps to ERROR_OTHER.
     */
    public static int ERROR_NETWORK = -2;
    public static int ERROR_OTHER = -1;
    public static int ERROR_NONE = 0;

    private Context context;
    IWebViewListener listener;
    /**
     * Holds network URLs accepted in handleUrl whose finish has not been seen yet; it is guarded
     * by its own monitor and drained in onPageFinished.
     */
    List<String> pageUrls = new ArrayList<>();

    /**
     * Set to this in the constructor; the anonymous clients below call the forwarding methods
     * through it.
     */
    WebViewCallbacks self;

    private SessionTracker session;

    public WebViewCallbacks(Context context) {
        this.context = context;
        this.self = this;
        this.session = new SessionTracker();
    }

    /**
     * Callers cast context to Activity before this call, so context must be an Activity whenever
     * DeviceUtil.shouldPrepare returns true.
     */
    private static void prepareActivity(Activity activity) {
        DeviceUtil.prepare(activity);
    }

    /**
     * 通知会话启动
     */
    private void handleStart(String pageUrl, boolean newSession) {
        // onStart fires only when the tracker accepts the start, so repeated onPageStarted calls
        // within one session stay silent.
        if (session.beginSession(pageUrl, newSession)) {
            Logger.info("WeakWebView", String.format("onStart url=%s", pageUrl));
            onStart();
        }
    }

    /**
     * 上报错误
     */
    private void handleError(int errorCode, String errorUrl) {
        // Errors for URLs other than the session page, such as a failing subresource, are logged
        // by the tracker but not passed to onError.
        if (session.checkError(errorUrl)) {
            Logger.info("WeakWebView", String.format("onError code=%d", errorCode));

            // Any code outside the case list becomes ERROR_OTHER, including HTTP status codes from
            // onHttpError (a 404 stays 404 here) and the 0 sent before API 23.
            int bizCode = ERROR_OTHER;
            switch (errorCode) {
                case WebViewClient.ERROR_CONNECT:
                case WebViewClient.ERROR_HOST_LOOKUP:
                case WebViewClient.ERROR_IO:
                case WebViewClient.ERROR_TIMEOUT:
                case WebViewClient.ERROR_PROXY_AUTHENTICATION:
                    bizCode = ERROR_NETWORK;
                    break;
            }
            onError(bizCode, errorUrl);
        }
    }

    /**
     * 通知会话结束
     */
    private void handleFinish(String pageUrl) {
        if (session.endSession(pageUrl)) {
            // Success means no session-page error has been recorded since the session began.
            boolean success = !session.sessionError;
            Logger.info("WeakWebView", "onFinish success=" + success);
            onFinish(success);
        }
    }

    /**
     * 本地拦截URL处理
     *
     * @return false表示URL待加载，否则表示URL已拦截，webview不加载
     */
    final boolean handleUrl(WebView view, String url) {
        // Starts as true so that an empty or null URL is swallowed and never loaded.
        boolean handled = true;
        boolean launched = false;
        if (!TextUtils.isEmpty(url)) {
            // http and https URLs stay in the WebView: each is queued for the finish report, sent
            // as action 33 with the touch flag, and returned as not handled.
            if (URLUtil.isNetworkUrl(url)) {
                synchronized (pageUrls) {
                    this.pageUrls.add(url);
                }

                // Any failure while reporting is ignored, so the URL still loads.
                try {
                    if (listener != null) {
                        Map<String, Object> map = new HashMap<>();
                        map.put("url", UrlUtils.encode(url));
                        map.put("isTouch", WeakWebView.touched);
                        listener.action(33, map);
                    }
                } catch (Exception oe) {
                }

                handled = false;
            } else if (url.startsWith("file:")) {
                handled = false;
            } else {
                Intent intent = null;
                // Telephone, mail and map-query links open with a plain ACTION_VIEW. If this
                // throws before the intent is built, intent stays null and the generic path below
                // tries the URL again.
                if (url.startsWith("tel:") || url.startsWith("mailto:") || url.startsWith("geo:0,0?q=")) {
                    try {
                        if (DeviceUtil.shouldPrepare(context)) {
                            prepareActivity((Activity) context);
                        }

                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);

                        launched = true;
                    } catch (Exception e) {
                        Log.e("WeakWebView", "ActivityNotFoundException: " + e.getLocalizedMessage());
                    }
                }

                if (intent == null) {
                    try {
                        // Store links go to the Play Store app when it is installed, and otherwise
                        // to whatever app handles the market scheme.
                        if (url.startsWith("market://details?id=")) {
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            String appId = "com.android.vending";
                            if (ApkInstaller.isInstalled(context, appId)) {
                                intent.setPackage(appId);
                            }
                        } else {
                            // Other schemes are parsed as intent: URIs. Clearing the component and
                            // selector means only activities whose filters match a BROWSABLE
                            // intent can receive it.
                            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                            intent.addCategory("android.intent.category.BROWSABLE");
                            intent.setComponent(null);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                intent.setSelector(null);
                            }
                            PackageManager packageManager = context.getPackageManager();
                            List list = packageManager.queryIntentActivities(intent,
                                    PackageManager.GET_RESOLVED_FILTER);
                            // The extra carries this app's package name. When nothing resolves,
                            // the intent is still started, and the resulting
                            // ActivityNotFoundException is logged below.
                            if (!list.isEmpty()) {
                                intent.addCategory("android.intent.category.BROWSABLE");
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("com.android.browser.application_id",
                                        context.getPackageName());
                            } else {
                                StringBuilder sb = new StringBuilder("intent: ").append(intent);
                            }
                        }

                        if (null != intent) {
                            if (DeviceUtil.shouldPrepare(context)) {
                                prepareActivity((Activity) context);
                            }
                            context.startActivity(intent);
                            launched = true;
                        }
                    } catch (URISyntaxException e) {
                        // Malformed intent: URIs and unresolvable intents are only logged. Other
                        // exceptions here propagate to shouldOverrideUrlLoading, which then
                        // returns false.
                        Log.e("WeakWebView", "URISyntaxException: " + e.getLocalizedMessage());
                    } catch (ActivityNotFoundException e) {
                        Log.e("WeakWebView", "ActivityNotFoundException: " + e.getLocalizedMessage());
                    }
                }

                try {
                    // The WebView will not load this URL, so the session is finished here instead;
                    // if that call throws, the launch report below is skipped.
                    this.onPageFinished2(view, url);
                } catch (Exception e) {
                    e.printStackTrace();
                    return handled;
                }

                try {
                    // Action 37 is sent only after startActivity returned without throwing.
                    if (launched && listener != null) {
                        Map<String, Object> map = new HashMap<>();
                        map.put("url", UrlUtils.encode(url));
                        map.put("isTouch", WeakWebView.touched);
                        listener.action(37, map);
                    }
                } catch (Exception oe) {
                }
            }
        }

        // Non-network URLs return true whether or not an app was launched, so the WebView never
        // tries to load them.
        return handled;
    }

    /**
     * 处理会话启动
     */
    public abstract void onStart();

    /**
     * 页面加载进度
     */
    public abstract void onProgress(int progress);

    /**
     * 页面加载错误
     *
     * @param code {@link com.bc.webview.WebViewCallbacks#ERROR_OTHER}、
     *             {@link WebViewCallbacks#ERROR_NETWORK}
     * @param url  页面URL
     */
    public abstract void onError(int code, String url);

    /**
     * The default download handling forwards only the URL to the listener; with no listener set,
     * the download is dropped.
     */
    private DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            Logger.info("WeakWebView", "mimetype = " + mimetype + " , url = " + url);
            if (listener != null) {
                try {
                    listener.requestDownload(url);
                } catch (RemoteException e) {
                    Logger.error("WeakWebView", "requestDownload RemoteException = " + e);
                }
            }
        }
    };

    /**
     * Must be called before WeakWebView.setCallbacks, which reads getDownloadListener only at that
     * moment.
     */
    public void setDownloadListener(DownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    public void onProgressChanged(WebView view, int newProgress) {
        onProgress(newProgress);
    }

    public void onReceivedError(WebView view, int errorCode, final String description, final String failingUrl) {
        handleError(errorCode, failingUrl);
    }

    /**
     * A link click forces a new session for its target URL, unlike onPageStarted, which starts a
     * session only when none is active.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onOverrideRequest(WebView view, WebResourceRequest request) {
        Logger.info("WeakWebView", "shouldOverrideUrlLoading: url=" + request.getUrl().toString());
        handleStart(request.getUrl().toString(), true);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onResourceError(WebView view, WebResourceRequest request, WebResourceError error) {
        // WebResourceError.getErrorCode needs API 23; older devices report code 0, which becomes
        // ERROR_OTHER.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            handleError(error.getErrorCode(), request.getUrl().toString());
        } else {
            handleError(0, request.getUrl().toString());
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // The HTTP status, for example 500, goes to handleError unchanged and so maps to
        // ERROR_OTHER.
        handleError(errorResponse.getStatusCode(), request.getUrl().toString());
    }

    /**
     * Also called from handleUrl for URLs sent to other apps, so a finish can arrive without any
     * onPageFinished.
     */
    public void onPageFinished2(WebView view, String url) {
        handleFinish(url);
    }

    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        handleStart(url, false);
    }

    public void setListener(IWebViewListener listener) {
        this.listener = listener;
    }

    /**
     * 页面标题回调
     */
    public abstract void onTitle(String title);

    /**
     * 获取会话结束结果
     *
     * @param success true表示加载成功
     */
    public abstract void onFinish(boolean success);

    public DownloadListener getDownloadListener() {
        return downloadListener;
    }

    public void onReceivedTitle(WebView view, String title) {
        onTitle(title);
    }

    public WebChromeClient getChromeClient() {
        return chromeClient;
    }

    public void onOverrideUrl(WebView view, String url) {
        Logger.info("WeakWebView", "shouldOverrideUrlLoading: url= " + url);
        handleStart(url, true);
    }

    public WebViewClient getWebViewClient() {
        return webViewClient;
    }

    /**
     * Each override wraps its call so that exceptions from subclass code are printed rather than
     * thrown into WebView.
     */
    private WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            try {
                self.onProgressChanged(view, newProgress);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            try {
                self.onReceivedTitle(view, title);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };
    private WebViewClient webViewClient = new WebViewClient() {

        // These flags last for this client's lifetime and nothing here clears them, so only the
        // first start and the first finish are reported, not one per page.
        private boolean pageStarted = false;
        private boolean pageFinished = false;
        private String startedUrl = null;

        private long pageStartTime;

        @Override
        public void onPageFinished(WebView view, String url) {

            try {
                self.onPageFinished2(view, url);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Action 39 carries the milliseconds since the first start; if a finish comes first,
            // pageStartTime is still 0 and the value is the current clock time.
            if (!pageFinished) {
                pageFinished = true;
                try {
                    if (listener != null) {
                        Map<String, Object> map = new HashMap<>();
                        map.put("costTime", Math.abs(System.currentTimeMillis() - pageStartTime));
                        listener.action(39, map);
                    }
                } catch (Exception oe) {
                }
            }

            boolean rem = false;
            synchronized (pageUrls) {
                // remove() takes out one occurrence, so only a URL that went through handleUrl is
                // reported as action 40; a redirect that finishes on a different URL leaves its
                // entry in the list.
                rem = pageUrls.remove(url);
            }

            try {
                if (rem && listener != null) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("url", UrlUtils.encode(url));
                    map.put("isTouch", WeakWebView.touched);
                    listener.action(40, map);
                }
            } catch (Exception oe) {
            }

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            try {
                self.onPageStarted(view, url, favicon);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (!pageStarted) {
                pageStarted = true;
                startedUrl = url;

                // The start time is set once, here, and is used by the first finish.
                pageStartTime = System.currentTimeMillis();
                try {
                    if (listener != null) {
                        listener.action(38, null);
                    }
                } catch (Exception oe) {
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, final String description, final String failingUrl) {
            try {
                self.onReceivedError(view, errorCode, description, failingUrl);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            try {
                self.onResourceError(view, request, error);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            try {
                self.onHttpError(view, request, errorResponse);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error cancels the load, and this handler does not call handleError.
            handler.cancel();
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            WebResourceResponse response = null;
            try {
                // Returns null, which lets the WebView load the request itself, whether or not
                // super throws.
                response = super.shouldInterceptRequest(view, request);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return response;
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            boolean override = false;

            try {
                // The start is recorded before handleUrl so that, for a URL sent to another app,
                // the finish in handleUrl closes that same session.
                self.onOverrideRequest(view, request);
                // Any exception leaves override false, so the WebView loads the URL.
                override = self.handleUrl(view, request.getUrl().toString());
            } catch (Exception e) {
                e.printStackTrace();
            }

            return override;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean override = false;

            try {
                // The String variant follows the same order and fallback as the request variant
                // above.
                self.onOverrideUrl(view, url);
                override = self.handleUrl(view, url);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return override;
        }
    };

    /**
     * 重置包括会话数据在内的状态。在loadData/loadUrl及其相关方法或者reload时会自动调用此方法
     */
    public void resetSession() {
        session.reset();
    }
}
