/*
 * Hosts a WebView that shows the task sign-in page, with the user's session token URL-encoded into
 * the query. A JavaScript bridge stays attached only while pages from the task host load over
 * http. An error for the URL being loaded swaps in a bundled error page whose own bridge reloads
 * that URL. The back button is claimed from the host activity only while the fragment is shown and
 * the WebView has history, and this is re-checked on every history update. Dispatcher events
 * reload the page or rebuild its URL after login changes, and lifecycle callbacks pause, resume
 * and destroy the WebView.
 */
package unnamed;

import com.opera.android.JsInterface;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.opera.android.EventDispatcher;
import com.opera.android.OperaMainActivity;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.UrlUtils;
import com.opera.base.ThreadUtils;
import com.tencent.mtt.R;

import java.io.InputStream;

public class TaskFragment extends Fragment implements JsHost, ButtonPressHost.ButtonPressListener {
    private static String TAG = "TaskFragment";
    private final String tokenQuery = "?token=";
    private WebView webView;
    private SwipeRefreshLayout refreshLayout;
    private InviteJsBridge jsInterface;
    private View loadingView;

    /**
     * Registered with EventDispatcher in onAttach and unregistered in onDetach.
     */
    private EventReceiver eventReceiver = new EventReceiver();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_ui_task_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadingView = view.findViewById(R.id.loading);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
        refreshLayout.setColorSchemeResources(R.color.black);
        // Pull-to-refresh just reloads; hideLoading clears the spinner once progress reaches 90.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.reload();
            }
        });
        webView = view.findViewById(R.id.webview);
        setupWebView(webView);
        showLoading();
        final String url = buildUrl();
        webView.loadUrl(url);
    }

    private String buildUrl() {
        final String taskUrl = "http://wzw.tasks.example/signin";
        // Encoding keeps characters in the token from breaking the query string after the token=
        // prefix.
        final String token = UrlUtils.urlEncode(UserCenterManager.getInstance().getSessionToken());
        final String url = taskUrl + tokenQuery + token;
        return url;
    }

    @Override
    public void onBackButtonPressed() {
        // With no history nothing happens; registration normally requires canGoBack, so going back
        // is the usual path.
        if (webView.canGoBack()) {
            webView.goBack();
        }
    }

    @Override
    public void onMenuButtonPressed() {
        // no-op
    }

    /**
     * Tracks registration so that register and unregister calls stay paired and are never
     * repeated.
     */
    private boolean buttonReceiverRegistered = false;

    private void updateButtonReceiver(boolean shouldBeRegistered) {
        // A request to register is turned down when there is no WebView or no back history. In
        // onAttach the view does not exist yet, so that call registers nothing, and the first real
        // claim comes from doUpdateVisitedHistory. Both branches cast the host activity to the
        // main activity type.
        if (shouldBeRegistered && (webView == null || !webView.canGoBack())) {
            shouldBeRegistered = false;
        }
        if (shouldBeRegistered) {
            if (!buttonReceiverRegistered) {
                buttonReceiverRegistered = true;
                ((OperaMainActivity) getActivity()).registerButtonPressReceiver(this);
            }
        } else {
            if (buttonReceiverRegistered) {
                buttonReceiverRegistered = false;
                ((OperaMainActivity) getActivity()).unregisterButtonPressReceiver(this);
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding drops the back-button claim; showing claims it only if the WebView can go back.
        updateButtonReceiver(!hidden);
    }

    private void setupWebView(WebView webView) {
        // Gives the WebView focus on press and release; returning false leaves the touch to the
        // WebView itself.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP: {
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                    }
                }
                return false;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            // URL of the page now loading, cleared when it finishes, so errors reported for other
            // URLs are ignored.
            private String currentUrl;

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                currentUrl = url;
                showLoading();
                final Uri uri = Uri.parse(url);
                // The bridge is exposed only for http pages on the task host. Any other page
                // removes it and clears the field, so a later task page adds a fresh one.
                if ("http".equalsIgnoreCase(uri.getScheme()) && "wzw.tasks.example".equalsIgnoreCase(uri.getHost())) {
                    if (jsInterface == null) {
                        jsInterface = new InviteJsBridge(TaskFragment.this, TaskFragment.this.webView);
                        TaskFragment.this.webView.addJavascriptInterface(jsInterface, "DrarinoJsInterface");
                    }
                } else {
                    TaskFragment.this.webView.removeJavascriptInterface("DrarinoJsInterface");
                    jsInterface = null;
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (currentUrl != null && currentUrl.equalsIgnoreCase(failingUrl)) {
                    showErrorPage(failingUrl);
                }
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                // Each history change re-evaluates the back-button claim, since canGoBack may have
                // changed.
                updateButtonReceiver(!isHidden());
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any SSL error cancels the load.
                handler.cancel();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                currentUrl = null;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // URLs that URLUtil accepts load in the WebView; anything else is treated as an
                // intent URI.
                if (URLUtil.isValidUrl(url)) {
                    return false;
                }

                try {
                    // The parsed intent is limited to browsable handlers, and its component and
                    // selector are cleared so the system resolves the target by intent filters.
                    // Parse or launch failures are ignored and true is still returned, so the
                    // WebView never loads such a URL.
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                }

                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The overlay is hidden at 90 percent progress, not when the page finishes.
                if (newProgress >= 90) {
                    hideLoading();
                }
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Returning true marks console messages as handled, so they are not logged by
                // default.
                return true;
            }
        });

        WebSettings settings = webView.getSettings();
        settings.setDatabaseEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setSaveFormData(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setDomStorageEnabled(true);

        WebView.setWebContentsDebuggingEnabled(false);

        webView.requestFocus(View.FOCUS_DOWN);
        // Adds the bridge before the first load; onPageStarted then keeps or removes it according
        // to the host.
        if (jsInterface == null) {
            jsInterface = new InviteJsBridge(this, this.webView);
            this.webView.addJavascriptInterface(jsInterface, "DrarinoJsInterface");
        }
    }

    private void showErrorPage(final String url) {
        Log.d(TAG, "方法：onErrorPageReceived: ");
        try {
            webView.clearView();
        } catch (Exception e) {
            //Ignore this
        }
        webView.getSettings().setUseWideViewPort(false);
        // The error page gets its own bridge; reloadPage posts to the UI thread because bridge
        // methods are called on a background thread.
        webView.addJavascriptInterface(new JsInterface() {
            @JavascriptInterface
            public void reloadPage() {
                ThreadUtils.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(url);
                    }
                });
            }

            @JavascriptInterface
            public boolean isNightMode() {
                return SettingsManager.getInstance().isNightMode();
            }
        }, "OperaErrorPage");
        final InputStream inputStream = webView.getContext().getResources().openRawResource(R.raw.error_page);
        final String page = IOUtils.readToString(inputStream);
        String data = "";
        // If reading returns null, an empty page is loaded.
        if (page != null) {
            data = page;
        }
        // The failed URL serves as both base and history URL, so the history entry keeps that
        // address.
        webView.loadDataWithBaseURL(url, data, "text/html", "utf-8", url);
    }

    private void showLoading() {
        // During pull-to-refresh the refresh spinner already shows, so the overlay stays hidden.
        if (!refreshLayout.isRefreshing()) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoading() {
        loadingView.setVisibility(View.GONE);
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // WebView timers are shared by every WebView in the process, so pausing and resuming them
        // affects all of them.
        webView.resumeTimers();
        webView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
        webView.pauseTimers();
    }

    @Override
    public void onDestroy() {
        webView.clearFormData();
        webView.clearHistory();
        webView.destroy();
        // The field is nulled because dispatcher events can still arrive until onDetach
        // unregisters the receiver; the handlers below check for null.
        webView = null;
        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        updateButtonReceiver(true);
        EventDispatcher.register(eventReceiver);
    }

    @Override
    public void onDetach() {
        // Unregistering before super.onDetach keeps getActivity non-null for the cast in
        // updateButtonReceiver.
        updateButtonReceiver(false);
        EventDispatcher.unregister(eventReceiver);
        super.onDetach();
    }

    class EventReceiver {
        private EventReceiver() {
        }

        @Subscribe
        public void onReloadRequested(CodeEvent event) {
            // All three reload events do the same thing: reload if the WebView still exists.
            if (webView != null) {
                webView.reload();
            }
        }

        @Subscribe
        public void onReloadRequested(StatusEvent event) {
            if (webView != null) {
                webView.reload();
            }
        }

        @Subscribe
        public void onReloadRequested(CountEvent event) {
            if (webView != null) webView.reload();
        }

        @Subscribe
        public void onUrlRebuildRequested(LoginStateEvent event) {
            // A login change rebuilds the URL, picking up the current session token.
            if (webView != null) webView.loadUrl(buildUrl());
        }
    }
}
