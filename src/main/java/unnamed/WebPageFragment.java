/*
 * Fragment hosting a WebView that loads a given url and reports title and load progress either to
 * the action bar or to its own progress bar. It exposes a JavaScript bridge only while a page on
 * the user-center host is loading. onViewCreated configures the web view and loads the url, and
 * setUrl after that point loads at once. Back goes through the history first and then optionally
 * asks for confirmation. Share events open a share fragment over the page with a dimmer, and
 * failures of the main url show a bundled error page that can reload.
 */
package unnamed;

import com.opera.android.JsInterface;

import android.app.Activity;
import android.support.v4.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.opera.android.Dimmer;
import com.opera.android.EventDispatcher;
import com.opera.android.custom_views.LoadingProgressBar;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.IMEController;
import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.ViewUtils;
import com.opera.android.utilities.WebViewUtils;
import com.opera.base.ThreadUtils;
import com.tencent.mtt.R;

public class WebPageFragment extends ActionBarFragment
        implements ScriptCallback {

    /**
     * Null until onViewCreated; setUrl checks it to decide between only storing the url and
     * loading it at once.
     */
    protected WebView webView;
    private LoadingProgressBar progressBar;
    protected String url;

    /**
     * Present only while the current page is on the user-center host; onPageStarted adds or
     * removes it on each navigation, and destroyWebView clears it.
     */
    private JsBridge jsBridge;
    private Dimmer dimmer;

    /**
     * Registered with the event dispatcher from onAttach until onDetach.
     */
    private EventHandler resultHandler = new EventHandler();

    /**
     * Fixed at construction and read by onTitleReceived, updateProgress and onViewCreated.
     */
    private final boolean nativeMode;
    private final boolean showBackConfirm;

    @Override
    public void onMenuButtonPressed() {
    }

    /**
     * Constructor for fragment.
     */
    public WebPageFragment() {
        this.nativeMode = true;
        this.showBackConfirm = false;
    }

    /**
     * Constructor with more controlling parameters
     * @param nativeMode if false, the action bar is hidden and the loading progress is shown in the page's own progress bar
     * @param showBackConfirm when the back key is pressed to quit fragment, this will show tips
     */
    public WebPageFragment(boolean nativeMode, boolean showBackConfirm) {
        this.nativeMode = nativeMode;
        this.showBackConfirm = showBackConfirm;
    }

    public void setUrl(String url) {
        // Empty or null urls are ignored, so any earlier url is kept.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        this.url = url;
        // Once the page is shown, the new address loads at once.
        if (webView != null) {
            loadInitialUrl();
        }
    }

    private void loadInitialUrl() {
        webView.requestFocus(View.FOCUS_DOWN);
        webView.loadUrl(this.url);
    }

    /**
     * Load a url or javascript in current web view.
     */
    @Override
    public void executeScript(String cmd) {
        if (null == cmd) {
            return;
        }
        WebViewUtils.runJavascript(webView, cmd);
    }

    private void setupWebView() {
        // request focus when a touch event arrives
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                int act = ev.getAction();
                // Focus is requested on press and release only when it is missing; returning false
                // lets the web view still handle the touch itself.
                if (act == MotionEvent.ACTION_DOWN || act == MotionEvent.ACTION_UP) {
                    if (!v.hasFocus()) {
                        v.requestFocus();
                    }
                }
                return false;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            // the url currently loading, cleared when the page finishes
            private String loadingUrl;

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (url == null) return;
                updateProgress(0);
                loadingUrl = url;
                // Starting a page on the user-center host attaches the bridge once; starting any
                // other url removes the interface name and drops the reference.
                if (isUserCenterUrl(url)) {
                    if (null == jsBridge) {
                        jsBridge = new JsBridge(WebPageFragment.this);
                        webView.addJavascriptInterface(jsBridge, "DrarinoJsInterface");
                    }
                }
                else {
                    webView.removeJavascriptInterface("DrarinoJsInterface");
                    jsBridge = null;
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                updateProgress(0);
                // Only an error for the url currently loading shows the error page; a failure
                // whose url differs only resets progress.
                if (null != loadingUrl && loadingUrl.equalsIgnoreCase(failingUrl)) {
                    showErrorPage(failingUrl);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // refuse pages with certificate errors
                handler.cancel();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The title is read again when the page finishes. Progress goes to 100, and the
                // loading url is cleared so later errors no longer match it.
                onTitleReceived(view, view.getTitle());
                updateProgress(100);
                loadingUrl = null;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // http and https urls load in the web view. Other schemes go to the share handler
                // first, and then to the external handler, whose result decides whether the load
                // is overridden.
                if (URLUtil.isNetworkUrl(url)) return false;

                if (ShareUrlHandler.getInstance().handleLink(url)) return true;

                return ExternalUrlHandler.openLink(url);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                onTitleReceived(view, title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                updateProgress(newProgress);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Returning true marks console messages as handled, so the default logging is
                // skipped.
                return true;
            }
        });

        // web view settings
        WebViewUtils.setAllowUniversalAccess(webView.getSettings(), true);

        final WebSettings webSettings = webView.getSettings();
        WebViewUtils.setJavaScriptEnabledSafe(webSettings, true);

        // Saving form data follows the night-mode setting at setup time: off in night mode, on
        // otherwise.
        webSettings.setSaveFormData(!SettingsManager.getInstance().isNightMode());
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUserAgentString(webSettings.getUserAgentString());
        CookieManager.getInstance().setAcceptCookie(true);

        webView.setLongClickable(true);
        webView.setScrollbarFadingEnabled(true);
        webView.setScrollBarStyle(android.view.View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setDrawingCacheEnabled(false);

        WebViewUtils.setSavePassword(webView.getSettings(), false);
        webView.setDownloadListener(WebViewUtils.createDownloadListener(webView, null));

        // Covers the first url, which is loaded only after setup, so a user-center page already
        // has the bridge when it starts.
        if (null == jsBridge && isUserCenterUrl(this.url)) {
            jsBridge = new JsBridge(this);
            webView.addJavascriptInterface(jsBridge, "DrarinoJsInterface");
        }
    }

    /**
     * Matches only the http scheme and the fixed host, both compared without case; a null url, any
     * other scheme or any other host gives false.
     */
    private static boolean isUserCenterUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        return "http".equalsIgnoreCase(uri.getScheme())
                && "usercenter.example".equalsIgnoreCase(uri.getHost());
    }

    private void onTitleReceived(WebView webView, String title) {
        // Titles reach the action bar only in native mode; otherwise they are dropped.
        if (nativeMode) {
            this.setTitle(title);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.user_center_webview_page,
                container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        webView = (WebView) view.findViewById(R.id.webview_content);
        dimmer = (Dimmer) view.findViewById(R.id.my_dimmer);
        progressBar = (LoadingProgressBar)view.findViewById(R.id.middle_loading_progressbar);
        // The bar uses a 0 to 10000 scale, and updateProgress maps percentages onto it.
        progressBar.setMax(10000);
        updateProgress(0);

        // On API levels from Honeycomb up to, but not including, Jelly Bean, the web view is drawn
        // in software.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB &&
                android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            ViewCompat.setLayerType(webView, View.LAYER_TYPE_SOFTWARE, null);
        }

        // Action bar visibility is set first, and the url loads only after setupWebView, so the
        // clients and bridge are in place for the first page.
        setActionBarVisible(nativeMode);
        setupWebView();

        loadInitialUrl();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The web view is destroyed together with the view, so code that uses webView must not run
        // after this point.
        destroyWebView();
    }

    @Override
    public void onBackButtonPressed() {
        // History comes first; the fragment leaves only when there is nothing to go back to.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            if (showBackConfirm) {
                final TipDialog dialog = new TipDialog(getActivity());
                dialog.setConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Confirm runs the base back handling; TipDialog has already dismissed
                        // itself before it calls this listener.
                        WebPageFragment.super.onBackButtonPressed();
                    }
                });
                dialog.setCancelListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                // Null first and second lines keep the layout's first line and hide the second.
                dialog.showWithTexts(getString(R.string.user_center_quit_webview),
                                    null,
                                    null,
                                    getString(R.string.user_center_visitor_quit_confirm),
                                    getString(R.string.user_center_visitor_quit_cancel));
            }
            else {
                super.onBackButtonPressed();
            }
        }
    }

    private void destroyWebView() {
        // The clients are swapped for blank ones before destroy, so no callback reaches this
        // fragment during teardown; the bridge reference is then dropped.
        IMEController.hideKeyboard(webView);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.removeAllViews();
        webView.destroy();
        jsBridge = null;
    }

    public void updateProgress(int progress) {
        // In native mode the value goes to setTitleRes. Otherwise, values strictly between 0 and
        // 90 only move the bar forward, and any other value resets and hides it. For example, 45
        // gives 10000 * 45 / 100 = 4500, which is shown if it is above the current value, while 0
        // or 100 hide the bar.
        if (nativeMode) {
            this.setTitleRes(progress);
        } else {
            if (progress > 0 && progress < 90) {
                int desired = progressBar.getMax() * progress / 100;
                if (desired > progressBar.getProgress()) {
                    progressBar.setProgress(desired);
                }
                ViewUtils.setVisibility(progressBar, View.VISIBLE);
            } else {
                progressBar.setProgress(0);
                ViewUtils.setVisibility(progressBar, View.INVISIBLE);
            }
        }
    }

    private void showErrorPage(final String failingUrl) {

        try {
            // Any exception from clearing the old content is ignored, so the error page still
            // loads.
            webView.clearView();
        } catch (Exception e) {}

        webView.getSettings().setUseWideViewPort(false);
        // Exposes reloadPage and isNightMode to the error page's script. JavaScript interface
        // calls arrive off the UI thread, so reloadPage posts the reload of the failing url to it.
        webView.addJavascriptInterface(new JsInterface() {
            @SuppressWarnings("unused")
            @JavascriptInterface
            public void reloadPage() {
                ThreadUtils.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(failingUrl);
                    }
                });
            }

            @SuppressWarnings("unused")
            @JavascriptInterface
            public boolean isNightMode() {
                return SettingsManager.getInstance().isNightMode();
            }

        }, "OperaErrorPage");

        String html = com.opera.android.utilities.IOUtils.readString(
                webView.getContext().getResources().
                        openRawResource(R.raw.error_page));
        // A missing resource text becomes an empty page rather than a null load.
        if (html == null) {
            html = "";
        }
        // The failing url is used as both base and history url, so reload and history refer to it
        // rather than to the error markup.
        webView.loadDataWithBaseURL(failingUrl, html, "text/html", "utf-8", failingUrl);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        EventDispatcher.register(resultHandler);
    }

    @Override
    public void onDetach() {
        // Posts a red-point event before unregistering. Together with onAttach, this limits share
        // events to the time the fragment is attached.
        EventDispatcher.post(new RedPointEvent());
        EventDispatcher.unregister(resultHandler);
        super.onDetach();
    }

    class EventHandler {
        private EventHandler() {
        }

        @Subscribe
        public void onEvent(ShareEvent event) {
            // Share events carry a title, tips and a url; an empty url is ignored.
            showPageFromParams(event.getTitle(), event.getTips(), event.getUrl());
        }
    }

    private void showPageFromParams(String title, String tips, String url) {
        if (!TextUtils.isEmpty(url)) {
            ShareFragment fragment = ShareManager.getInstance().createFavoriteFragment(title, tips, url);
            addFragment(fragment);
        }
    }

    private void addFragment(ShareFragment fragment) {
        // The share fragment is added to the fragment container and put on the back stack.
        // executePendingTransactions runs the commit at once, so the fragment exists before its
        // dimmer listener is created and the dimmer is shown in the dimmer colour.
        FragmentTransaction trans = getFragmentManager().beginTransaction();
        trans.add(R.id.fragment_container, fragment);
        trans.addToBackStack(null);
        trans.commit();

        getFragmentManager().executePendingTransactions();

        Dimmer.Callback request = fragment.createDimmerListener(dimmer);
        int dimColor = getResources().getColor(R.color.dimmer);
        dimmer.showWithColor(request, dimColor);
    }
}
