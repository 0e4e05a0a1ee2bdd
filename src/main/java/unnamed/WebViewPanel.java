/*
 * Fragment that shows a WebView panel inside an activity's container view. The constructor
 * inflates and attaches the layout at once, configures the WebView's clients, settings and
 * JavaScript bridges, and wires the back, menu and logout buttons. The client callbacks share
 * per-load state (reportedOnce, pageError, pageUrl) and login state (loginUrl, backUrl,
 * loginRedirect): they intercept special URLs, skip back over the login page, and on external http
 * pages request an injected script and apply night mode. setShown, showUrl and toggle control
 * visibility and loading, while goBack walks WebView history or hides the panel.
 */
package unnamed;

import com.opera.android.OpThemedToast;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.opera.android.EventDispatcher;
import com.opera.android.marketing.ShowUserCenterEvent;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.IMEController;
import com.opera.android.utilities.DrarinoUrlUtils;
import com.opera.android.utilities.StringUtils;
import com.opera.android.utilities.SystemUtil;
import com.opera.android.utilities.UrlUtils;
import com.opera.android.utilities.WebViewUtils;
import com.tencent.mtt.R;

public class WebViewPanel extends BaseFragment implements ScriptCallback {
    protected ViewGroup containerView;
    protected WebView webView;
    protected View rootView;
    protected View menuFrame;
    protected String url;
    protected View loadingSpinner;

    /**
     * Visibility as tracked by setShown; it is compared before any work is done.
     */
    private boolean shown = false;
    /**
     * Keeps onPageReady to one run per load; onPageStarted resets it.
     */
    private boolean reportedOnce = false;
    /**
     * Set by load or SSL errors and cleared at each page start; while set, goBack hides the panel
     * instead of walking history.
     */
    private boolean pageError = false;
    /**
     * Set only when goBack steps back through history and cleared at every page finish, so it arms
     * login-redirect detection for just that one load.
     */
    private String backUrl;
    private String loginUrl;
    /**
     * True while a back navigation has landed on the login page: URL loading is then blocked and
     * isLoggedIn reports false.
     */
    private boolean loginRedirect;
    private View dimmerView;

    protected static void showToast(String message) {
        OpThemedToast.makeText(SystemUtil.getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The whole view hierarchy is built here with a null url, so SystemUtil's activity and its
     * container must already exist when the panel is constructed.
     */
    public WebViewPanel() {
        setup(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setup attached rootView to containerView, and a view may have only one parent, so it is
        // detached before being returned to the fragment system.
        if (rootView.getParent() == containerView) {
            containerView.removeView(rootView);
        }
        hideContainer();

        return rootView;
    }

    private void setup(String url) {
        Activity activity = SystemUtil.getActivity();
        this.url = url;

        containerView = (ViewGroup) activity.findViewById(R.id.webview_ui_container);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Inflated without attaching; it is added to the container explicitly after configuration.
        rootView = inflater.inflate(R.layout.webview_ui, containerView, false);

        rootView.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        menuFrame = rootView.findViewById(R.id.webview_ui_operation_menu_frame);
        loadingSpinner = rootView.findViewById(R.id.loading_spinner);

        webView = (WebView) rootView.findViewById(R.id.webview_content);

        dimmerView = rootView.findViewById(R.id.webview_ui_dimmer_view);

        // Forces a software layer only on API levels 11 to 15.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            ViewCompat.setLayerType(webView, ViewCompat.LAYER_TYPE_SOFTWARE, null);
        }

        containerView.addView(rootView);

        // Runs after every view field is assigned, because both initializers use those fields.
        initWebView();
        initButtons();
    }

    @Override
    public void executeScript(String script) {
        // A null script is ignored.
        if (script == null) {
            return;
        }

        WebViewUtils.runJavascript(webView, script);
    }

    /**
     * Only the first url is kept. If this.url is "a" and showUrl("b") is called while hidden,
     * this.url stays "a" and setShown loads "a".
     */
    protected void initUrl(String url) {
        if (this.url == null) {
            this.url = url;
        }
    }

    public void setTitleRes(int title) {
        TextView textView = (TextView) rootView.findViewById(R.id.webview_ui_title);
        textView.setText(title);
    }

    public void setTitle(String title) {
        TextView textView = (TextView) rootView.findViewById(R.id.webview_ui_title);
        textView.setText(title);
    }

    public void toggle() {
        // canHide always returns true here, so toggle hides the panel unless an override returns
        // false.
        if (canHide()) {
            this.setShown(false);
        } else {
            showUrl(url);
        }
    }

    WebView getWebView() {
        return webView;
    }

    protected boolean canHide() {
        return true;
    }

    protected void initWebView() {
        this.webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                // Focus is requested on press and release so the page can take keyboard input;
                // returning false leaves the WebView to handle the touch itself.
                if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) &&
                        !v.hasFocus()) {
                    v.requestFocus();
                }
                return false;
            }
        });
        this.webView.setWebViewClient(new WebViewClient() {
            // Main-frame URL of the load in progress, used to decide which errors are reported.
            private String pageUrl;

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                if (url == null) {
                    return;
                }

                // Once armed, the flag clears when a page on the fixed login address used by
                // loadLoginPage starts loading. It is armed only when a goBack is in progress, a
                // login url is known and the new page starts with it.
                if (loginRedirect) {
                    if (url.startsWith("https://portal.example/v2/login")) {
                        loginRedirect = false;
                    }
                } else {
                    if (backUrl != null && loginUrl != null && url.startsWith(loginUrl)) {
                        loginRedirect = true;
                    }
                }

                // An auth callback URL is handed off, so no spinner or state reset happens for it.
                if (handleQqAuth(url)) {
                    return;
                }

                // The dimmer is hidden on internal pages and shown on all others.
                dimmerView.setVisibility((DrarinoUrlUtils.isInternalUrl(url)? View.GONE : View.VISIBLE));

                reportedOnce = false;
                pageError = false;
                pageUrl = url;

                showLoading();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                pageError = true;
                // Only an error on the main page (matched case-insensitively) is posted;
                // subresource errors just set pageError.
                if (failingUrl != null && failingUrl.equalsIgnoreCase(pageUrl)) {
                    EventDispatcher.post(new ResourceErrorEvent(view, errorCode, description, failingUrl));
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                pageError = true;
                // Cancelling refuses any page with a certificate error.
                handler.cancel();
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                // Clearing this on every finish limits login-redirect arming to the load that
                // goBack started.
                backUrl = null;

                // Going back onto the login page: step further back
                if (loginRedirect) {
                    WebViewPanel.this.webView.goBack();
                }

                if (handleQqAuth(url)) {
                    return;
                }

                updateTitle(webView, webView.getTitle());

                hideLoading();

                onPageReady();

                // While rootView still sits in the container, meaning the fragment has not taken
                // it, a later check asks for the panel to be added if it still isn't.
                if (rootView.getParent() == containerView) {
                    containerView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isAdded()) {
                                EventDispatcher.post(new AddContainerRequest(WebViewPanel.this, AddContainerRequest.EventType.Add));
                            }
                        }
                    });
                }

                pageUrl = null;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Checks run in order and stop at the first true; returning true stops the WebView
                // loading the URL, so every navigation is blocked while loginRedirect is set.
                return loginRedirect || handleQqAuth(url) || handleSpecialUrl(url) || ShareUrlHandler.getInstance().handleLink(url);
            }
        });

        this.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView webView, String title) {
                WebViewPanel.this.updateTitle(webView, title);
                WebViewPanel.this.onPageReady();
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Passing 20% progress triggers onPageReady early; reportedOnce keeps later calls
                // from repeating it.
                if (newProgress > 20) {
                    WebViewPanel.this.onPageReady();
                }
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Returning true marks console messages as handled, so they are not passed on.
                return true;
            }
        });
        WebViewUtils.setJavaScriptEnabledSafe(this.webView.getSettings(), true);

        WebSettings settings = this.webView.getSettings();
        WebViewUtils.setLightTouchEnabled(settings, true);
        // Form data is saved only outside night mode.
        settings.setSaveFormData(!SettingsManager.getInstance().isNightMode());
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        settings.setLoadsImagesAutomatically(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(true);

        settings.setAppCacheEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        // A fixed suffix is added to the default user agent.
        settings.setUserAgentString(settings.getUserAgentString() + " Duiba/1.0.7");

        CookieManager.getInstance().setAcceptCookie(true);

        this.webView.setLongClickable(true);
        this.webView.setScrollbarFadingEnabled(true);
        this.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        this.webView.setDrawingCacheEnabled(true);
        WebViewUtils.setSavePassword(this.webView.getSettings(), Boolean.valueOf(false));

        // Two bridges expose this panel to page scripts under two separate names.
        this.webView.addJavascriptInterface(new PassportJsInterface(this), "DrarinoBrowser");
        this.webView.addJavascriptInterface(new LoginJsInterface(this), "duiba_app");
    }

    boolean isLoggedIn() {
        // Derived only from the redirect flag, not from UserManager.
        return !loginRedirect;
    }

    void setLoginUrl(String url) {
        this.loginUrl = url;
    }

    // Forwards the QQ auth callback payload to the login page
    private boolean handleQqAuth(final String url) {
        // A login url and a non-empty url are both needed; without either, nothing is intercepted.
        if (TextUtils.isEmpty(loginUrl) || TextUtils.isEmpty(url)) {
            return false;
        }

        if (url.startsWith("auth://tauth.qq.com/")) {
            // Posted so the load runs after the current WebView callback returns. Everything after
            // the callback prefix is appended to loginUrl.
            containerView.post(new Runnable() {
                @Override
                public void run() {
                    String response = url.substring("auth://tauth.qq.com/".length());
                    webView.loadUrl(loginUrl + response);
                }
            });

            return true;
        }

        return false;
    }

    /**
     * Checked in order: tel: opens the dialer; a /client/dbshare path whose content has exactly
     * four '|' parts shares text built from part 2 plus a space plus part 0, so "a|b|c|d" gives
     * the formatted string for "c" followed by " a"; /client/dblogin opens login; .apk links are
     * queued for download with the current page as referrer. Anything else, including share
     * content with another part count, returns false and loads normally.
     */
    private boolean handleSpecialUrl(String url) {
        boolean handled = false;
        Uri uri = Uri.parse(url);
        if (url.startsWith("tel:")) {
            startActivity(new Intent(Intent.ACTION_DIAL, uri));
            handled = true;
        } else if ("/client/dbshare".equals(uri.getPath())) {
            String content = uri.getQueryParameter("content");
            if (!TextUtils.isEmpty(content)) {
                String[] splits = content.split("\\|");
                if (splits.length == 4) {
                    String payload = getResources().getString(R.string.share_page_string, splits[2]) + ' ' + splits[0];
                    EventDispatcher.post(new ShareEvent(null, payload, null));
                    handled = true;
                }
            }
        } else if ("/client/dblogin".equals(uri.getPath())) {
            login();
            handled = true;
        } else if (url.endsWith(".apk") || url.contains(".apk?")) {
            DownloadServiceBridge.getInstance().enqueueDownload(webView.getUrl(), url, null, null, null, -1L);
            handled = true;
        }

        return handled;
    }

    void login() {
        // The current page is passed as the encoded next parameter, so login can return to it.
        loadLoginPage(webView.getUrl());
    }

    private void loadLoginPage(String url) {
        webView.loadUrl("https://portal.example/v2/login?next=" + UrlUtils.encode(url));
    }

    private void updateTitle(WebView webView, String title) {
        // An empty title falls back to a string resource.
        if (TextUtils.isEmpty(title)) {
            this.setTitleRes(R.string.usercenter_title);
        } else {
            this.setTitle(title);
        }

        View operationButton;
        // The operation button is shown only when the user is logged in and the page is internal.
        if (UserManager.getInstance().isLoggedIn() && DrarinoUrlUtils.isInternalUrl(webView.getUrl())) {
            operationButton = rootView.findViewById(R.id.webview_ui_operation_button);
            operationButton.setVisibility(View.VISIBLE);
        } else {
            operationButton = rootView.findViewById(R.id.webview_ui_operation_button);
            operationButton.setVisibility(View.GONE);
        }
    }

    public void setShown(boolean s) {
        // Asking for the current state again only reloads the url when shown; hiding an already
        // hidden panel does nothing.
        if (s == shown) {
            if (shown) {
                webView.loadUrl(url);
            }
            return;
        }

        shown = s;

        if (shown) {
            containerView.setVisibility(View.VISIBLE);
            updateBackground();
            webView.requestFocus(View.FOCUS_DOWN);
            webView.loadUrl(url);

            // Adding the container is requested only while rootView is still in the container and
            // the url is http or https.
            if (rootView.getParent() == containerView) {
                if (url != null && url.startsWith("http")) {
                    EventDispatcher.post(new AddContainerRequest(WebViewPanel.this, AddContainerRequest.EventType.Add));
                }
            }
        } else {
            webView.clearFormData();
            IMEController.hideKeyboard(webView);

            // handleBack runs only while the fragment is attached and not being removed.
            if (!isDetached() && isAdded() && !isRemoving()) {
                handleBack();
            }
        }
    }

    /**
     * Returning false from an override makes goBack hide the panel instead of walking history.
     */
    protected boolean isBackAllowed(String url) {
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        hideLoading();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // release is an empty hook here, called on every detach.
        this.release();
    }

    protected void showUrl(String url) {
        // When hidden, initUrl keeps any existing url, so the panel shows that url rather than the
        // argument; when shown, the argument is loaded directly.
        if (!shown) {
            initUrl(url);
            setShown(true);
        } else {
            webView.loadUrl(url);
        }
    }

    protected void hideContainer() {
        containerView.setVisibility(View.GONE);
    }

    public void goBack() {
        // An open menu absorbs the back press and nothing else happens.
        if (menuFrame.isShown()) {
            hideMenu();
        } else {
            final String url = webView.getUrl();
            // History is used only when allowed, when history exists, when not on the home url and
            // when the page has no error; otherwise the panel hides.
            if (isBackAllowed(url) && webView.canGoBack() && !isHomeUrl(url) && !pageError) {
                // Recording the url arms onPageStarted to detect landing on the login page.
                backUrl = webView.getUrl();
                webView.goBack();
            } else {
                setShown(false);
            }
        }
    }

    private boolean isHomeUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return true;
        }

        String homeUrl = StringUtils.stripSuffix(this.url.trim(), "/#");
        homeUrl = StringUtils.stripSuffix(homeUrl, "/");
        String currentUrl = StringUtils.stripSuffix(url.trim(), "/#");
        currentUrl = StringUtils.stripSuffix(currentUrl, "/");

        return homeUrl.equals(currentUrl);
    }

    protected void showLoading() {
        if (loadingSpinner != null) {
            loadingSpinner.setVisibility(View.VISIBLE);
        }
    }

    protected void hideLoading() {
        if (this.loadingSpinner != null) {
            this.loadingSpinner.setVisibility(View.GONE);
        }
    }

    protected void release() {
    }

    private boolean isNonHttp(String url) {
        // An empty or null url is not counted as non-http, so onPageReady goes on to its other
        // checks.
        return !TextUtils.isEmpty(url) && !url.startsWith("http");
    }

    private void applyNightMode() {
        boolean nightmode = SettingsManager.getInstance().isNightMode();

        StringBuilder builder = new StringBuilder();
        // If the page has its night-mode object, it is opened or closed directly; otherwise a
        // window flag is set (when turning on) and the page's toggle function is called if it
        // exists.
        builder.append("if ('__opera_nightmode' in window)");
        if (nightmode) {
            builder.append("{__opera_nightmode.open(").append(nightmode).append(");}");
            builder.append("else {window.__opera_TurnNightOn = true;");
            builder.append("window.__opera_toggleNightMode ? __opera_toggleNightMode(true) : 1; }");
        } else {
            builder.append("{__opera_nightmode.close();} else {window.__opera_toggleNightMode ? __opera_toggleNightMode(false) : 1;}");
        }

        executeScript(builder.toString());
    }

    // Runs once per page load for external http pages
    private void onPageReady() {
        String url = this.webView.getUrl();
        if (isNonHttp(url)) {
            return;
        }

        if (DrarinoUrlUtils.isInternalUrl(url)) {
            return;
        }

        if (reportedOnce) {
            return;
        }

        reportedOnce = true;

        // The panel goes along as the ScriptCallback for the loaded script.
        ScriptLoader.getInstance().requestScript(this, url);

        applyNightMode();
        updateBackground();
    }

    private void updateBackground() {
        int backgroundColor;
        // Night mode uses the resource color; otherwise the background is white.
        if (SettingsManager.getInstance().isNightMode()) {
            backgroundColor = rootView.getResources().getColor(R.color.night_mode_background_color);
        } else {
            backgroundColor = Color.WHITE;
        }
        webView.setBackgroundColor(backgroundColor);
    }

    private void initButtons() {
        View view = rootView.findViewById(R.id.webview_ui_operation_button);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu();
            }
        });

        view = rootView.findViewById(R.id.webview_ui_operation_logout);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When offline, a toast is shown and the menu closed, with no logout attempted.
                if (!DeviceInfoUtils.isConnected(containerView.getContext())) {
                    showToast(containerView.getResources().getString(R.string.drarino_sync_network_not_available));
                    hideMenu();
                    return;
                }

                EventLogger.logEvent(EventLogger.Scope.UI, EventLogger.EventName.USERCENTER_EXIT);
                UserManager.getInstance().logout(new Runnable() {
                    @Override
                    public void run() {
                        // The logout callback posts through rootView, so the user-center event is
                        // sent from the view's message queue.
                        rootView.post(new Runnable() {
                            @Override
                            public void run() {
                                EventDispatcher.post(new ShowUserCenterEvent());
                            }
                        });
                    }
                });

                hideMenu();
            }
        });

        // Tapping the frame outside the menu closes it.
        menuFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMenu();
            }
        });
    }

    private void showMenu() {
        // Returning early stops the grow animation from restarting on an already open menu.
        if (menuFrame.getVisibility() == View.VISIBLE) {
            return;
        }

        menuFrame.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(rootView.getContext(), R.animator.grow_fade_in);
        menuFrame.startAnimation(animation);
    }

    private void hideMenu() {
        // Returning early stops the shrink animation from playing on an already hidden menu.
        if (menuFrame.getVisibility() == View.GONE) {
            return;
        }

        menuFrame.setVisibility(View.GONE);
        Animation animation = AnimationUtils.loadAnimation(rootView.getContext(), R.animator.shrink_fade_out);
        menuFrame.startAnimation(animation);
    }
}
