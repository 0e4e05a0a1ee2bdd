/*
 * A DialogFragment that shows a third-party login page in a web view and turns the redirect that
 * page reaches into Listener callbacks. onCreate picks the theme. onCreateView inflates the layout
 * and runs setupWebView, which sizes the view, configures it, installs LoginWebViewClient and
 * loads the URL from buildLoginUrl. The client feeds each started, finished and navigated URL to
 * handleUrl. When a URL matches the redirect prefix, handleUrl marks the result as handled,
 * dismisses the dialog, and either passes a QQ callback to QQConnectHandler or turns status_code
 * into an error or status calls. onDismiss sets dismissed so that later URLs are ignored. It
 * reports a plain dismissal only when no redirect was handled.
 */
package com.opera.android.usercenter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ZoomButtonsController;

import com.opera.android.browser.userjs.JsLoader;
import com.opera.android.browser.webview.NightModeWebView;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.ReflectUtils;
import com.opera.android.utilities.SystemUtil;
import com.opera.android.utilities.WebViewUtils;
import com.drarino.browser.R;

import java.util.Locale;

public class ThirdPartyLoginDialog extends DialogFragment implements JsLoader {
    private static final String TAG = ThirdPartyLoginDialog.class.getName();

    private final String platform;

    /**
     * Left empty in the login URL when null, and replaced by the sidv2 parameter of a successful
     * redirect.
     */
    private String sessionId;

    private final Listener listener;

    private View placeHolderView;

    /**
     * Package-private so that LoginWebViewClient can show it once a page finishes.
     */
    NightModeWebView webView;

    /**
     * Set only in onDismiss; after that, handleUrl and adjustLayoutSize return at once.
     */
    private boolean dismissed;
    /**
     * Set before dismiss() when a redirect is processed, so that onDismiss does not also report
     * onLoginDismissed.
     */
    private boolean resultHandled;

    /**
     * Not reachable from outside; callers go through newInstance.
     */
    private ThirdPartyLoginDialog(String platform, String sessionId,
                                  Listener listener) {
        super();

        this.platform = platform;
        this.sessionId = sessionId;
        this.listener = listener;
    }

    public static ThirdPartyLoginDialog newInstance(String platform, String sessionId,
                                                    Listener listener) {
        return new ThirdPartyLoginDialog(platform, sessionId, listener);
    }

    /**
     * For "qq" the fixed QQ URL is used; otherwise the listener's template gets platform, session
     * id and Android ID in that order, so platform "sina" with a null session id formats as
     * "sina", "" and the device id.
     */
    private String buildLoginUrl() {
        String loginUrl;
        if (platform.equals("qq")) {
            loginUrl = QQConnectHandler.getAuthUrl();
        } else {
            String urlFormat = listener.getLoginUrlTemplate();
            String androId = DeviceInfoUtils.getAndroidId(SystemUtil.getApplicationContext());
            if (TextUtils.isEmpty(sessionId)) {
                sessionId = "";
            }

            loginUrl = String.format(Locale.US, urlFormat, platform, sessionId, androId);
        }

        return loginUrl;
    }

    /**
     * Used before Honeycomb: builds a ZoomButtonsController with its controls hidden and sets it
     * into the web view's "mZoomButtonsController" field by reflection.
     */
    private void hideZoomControls(final View webView) {
        ZoomButtonsController zoomController = new ZoomButtonsController(webView);
        zoomController.getZoomControls().setVisibility(View.GONE);
        ReflectUtils.setField(webView, "mZoomButtonsController", zoomController);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        // The size is set before anything loads, so the first page lays out at 80% of the screen.
        adjustLayoutSize();

        WebSettings settings = webView.getSettings();
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setJavaScriptEnabled(true);
        // Password saving is turned off for the login form.
        WebViewUtils.setSavePassword(settings, Boolean.valueOf(false));
        WebViewUtils.setLightTouchEnabled(settings, false);

        // setDisplayZoomControls sits in a @TargetApi class that is constructed only on Honeycomb
        // and later; older versions use the reflection path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new DisableDisplayZoomControls(settings, false);
        } else {
            hideZoomControls(webView);
        }

        webView.setWebViewClient(new LoginWebViewClient(this));
        webView.setWebChromeClient(new ShareWebChromeClient(this));
        // For platforms other than "qq" this calls getLoginUrlTemplate, so the listener must be
        // non-null here.
        webView.loadUrl(buildLoginUrl());

        updateStatusViews();
    }

    /**
     * The same URL can arrive from page start, page finish and navigation, and every call after
     * onDismiss has set dismissed is ignored.
     */
    final void handleUrl(String url) {
        if (dismissed) {
            return;
        }

        // Only the listener's redirect prefix or the QQ redirect URI ends the login; every other
        // URL falls through without effect.
        if (url.startsWith(listener.getRedirectPrefix()) ||
                url.startsWith(QQConnectHandler.getRedirectUri())) {
            // Must come before dismiss(), which leads to onDismiss, where this flag stops a
            // second, dismissal-only report.
            resultHandled = true;

            dismiss();

            if (url.startsWith(QQConnectHandler.getRedirectUri())) {
                new QQConnectHandler(listener).parseAuthCallback(url);
            } else {
                Uri uri = Uri.parse(url);
                String statusCode = uri.getQueryParameter("status_code");
                int code;
                try {
                    code = Integer.parseInt(statusCode);
                } catch (NumberFormatException e) {
                    if (null != listener) {
                        listener.onLoginDismissed(platform);
                    }
                    return;
                }
                // 20000 is the only success code; any other value goes to onLoginError as the
                // error code.
                if (20000 != code) {
                    if (null != listener) {
                        listener.onLoginError(platform, code);
                    }
                } else {
                    // The new session id and the bind target come from the same redirect; either
                    // is null if its parameter is absent.
                    sessionId = uri.getQueryParameter("sidv2");
                    String bindTarget = uri.getQueryParameter("platform");

                    if (null != listener) {
                        // One onLoginStatus call per name in ThirdPartyLoginManager.platforms; a
                        // platform counts as bound only when its parameter is exactly "True", so
                        // "true" or a missing one gives false.
                        for (String name : ThirdPartyLoginManager.platforms) {
                            boolean isBound = "True".equals(uri.getQueryParameter(name));
                            listener.onLoginStatus(name, isBound, sessionId, bindTarget);
                        }
                    }
                }
            }
        }
    }

    /**
     * Platforms other than "qq", "sina" and "renren" leave the icon and text as inflated.
     */
    private void updateStatusViews() {
        ImageView stateIcon = (ImageView)placeHolderView.findViewById(R.id.login_target);
        TextView descView = (TextView)placeHolderView.findViewById(R.id.login_desc);

        final String prefix = getResources().getString(R.string.share_under_logining);
        if (platform.equals("qq")) {
            stateIcon.setImageResource(R.drawable.qq_state_logout);
            descView.setText(prefix + getResources().getString(R.string.share_target_name_qzone));
        } else if (platform.equals("sina")) {
            stateIcon.setImageResource(R.drawable.sina_state_logout);
            descView.setText(prefix + getResources().getString(R.string.share_target_name_sina_weibo));
        } else if (platform.equals("renren")) {
            stateIcon.setImageResource(R.drawable.renren_state_logout);
            descView.setText(prefix + getResources().getString(R.string.share_target_name_renren));
        }
    }

    private void adjustLayoutSize() {
        // Also guards calls from onConfigurationChanged that come before onCreateView has set
        // webView.
        if (dismissed || webView == null) {
            return;
        }

        Context context = SystemUtil.getApplicationContext();

        // The web view takes 80% of the screen in each direction.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)webView.getLayoutParams();
        // Multiplying before dividing keeps integer precision: a 1080x1920 screen gives 864x1536.
        lp.width = DeviceInfoUtils.getScreenWidth(context) * 80 / 100;
        lp.height = DeviceInfoUtils.getScreenHeight(context) * 80 / 100;

        // Needed so that the changed layout params take effect.
        webView.requestLayout();
    }

    /**
     * Called on each finished page so that the web view replaces the loading placeholder.
     */
    final void hidePlaceHolder() {
        if (null != placeHolderView) {
            placeHolderView.setVisibility(View.GONE);
        }
    }

    @Override
    public void evaluate(String ecmaScript) {
        // A null script is ignored; others run by loading them as a javascript: URL, with the
        // prefix added only when absent, so "f()" becomes "javascript:f()".
        if (null == ecmaScript) {
            return;
        }

        if (!ecmaScript.startsWith("javascript:")) {
            ecmaScript = "javascript:" + ecmaScript;
        }
        webView.loadUrl(ecmaScript);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Recomputes the 80% size from the current screen dimensions, for example after rotation.
        adjustLayoutSize();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int style = STYLE_NO_TITLE;
        // The theme is chosen once, from the night-mode setting at creation time.
        int theme = SettingsManager.getInstance().isNightMode()
                ? R.style.NightModeAlertDialog : R.style.AlertDialog;
        setStyle(style, theme);

        dismissed = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.third_party_login_dialog, container, false);
        placeHolderView = view.findViewById(R.id.login_place_holder);

        webView = (NightModeWebView) view.findViewById(R.id.login_webview);
        setupWebView();

        // Touching outside cancels the dialog, which ends in onDismiss and a dismissal report if
        // no redirect was handled.
        getDialog().setCanceledOnTouchOutside(true);

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);

        // From here on, handleUrl and adjustLayoutSize do nothing.
        dismissed = true;

        if (!resultHandled && listener != null) {
            listener.onLoginDismissed(platform);
        }
    }

    /**
     * Receives the login outcome and supplies the login URL template, whose three %s slots get
     * platform, session id and Android ID, plus the redirect prefix and the preference file name
     * SinaWeiboHandler saves into.
     */
    public interface Listener {

        void onLoginSuccess(String platform, String accessToken, String openId,
                            long expiresTime);

        void onLoginError(String platform, int errorCode);

        void onLoginStatus(String platform, boolean isBound, String ticket, String bindWeibo);

        void onLoginDismissed(String platform);

        String getLoginUrlTemplate();

        String getRedirectPrefix();

        String getStorageName();
    }

    private static class LoginWebViewClient extends WebViewClient {

        final ThirdPartyLoginDialog dlg;

        LoginWebViewClient(ThirdPartyLoginDialog dlg) {
            this.dlg = dlg;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Checks the final URL before showing the page, in case a redirect was reached without
            // an earlier callback.
            dlg.handleUrl(url);

            dlg.hidePlaceHolder();
            dlg.webView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Checking at page start catches the redirect before its page loads.
            dlg.handleUrl(url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
        }

        @Override
        public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any SSL error cancels the load instead of going on with it.
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            dlg.handleUrl(url);
            // Returning false lets the web view keep loading the URL itself after handleUrl has
            // seen it.
            return false;
        }
    }

    /**
     * Both overrides are empty, so progress and titles have no effect on the dialog.
     */
    private static class ShareWebChromeClient extends WebChromeClient {

        final ThirdPartyLoginDialog dlg;

        ShareWebChromeClient(ThirdPartyLoginDialog dlg) {
            this.dlg = dlg;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static class DisableDisplayZoomControls {
        /**
         * Turns off the on-screen zoom buttons whatever value is passed as enabled.
         */
        DisableDisplayZoomControls(WebSettings settings, boolean enabled) {
            settings.setDisplayZoomControls(false);
        }
    }
}
