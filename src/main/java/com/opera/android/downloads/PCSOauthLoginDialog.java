/*
 * Dialog fragment that shows an OAuth login page in a web view and reports the result at most once
 * to a PCSDownloadManager$PCSOauthLoginCallback. onCreateView inflates the layout and calls
 * loadLoginPage. loadLoginPage configures the web view, locks the activity to portrait, forces
 * resize keyboard mode and installs clients that send every navigation URL to handleRedirectUrl.
 * When a redirect carrying a code parameter arrives, the code is sent and the dialog dismisses
 * itself. onDismiss restores orientation and keyboard mode and, if no code was sent, reports a
 * cancellation, while the dismissed, codeReceived and callbackSent flags stop a second report.
 */
package com.opera.android.downloads;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ZoomButtonsController;

import com.opera.android.browser.webview.NightModeWebView;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.IMEController;
import com.opera.android.utilities.ReflectUtils;
import com.opera.android.utilities.SystemUtil;
import com.opera.android.utilities.WebViewUtils;
import com.drarino.browser.R;

public class PCSOauthLoginDialog extends DialogFragment {
    /**
     * Receives either the authorization code with false, or null with true when the dialog closes
     * without a code.
     */
    private final PCSDownloadManager$PCSOauthLoginCallback callback;
    private View placeHolder;
    /**
     * Package-visible so the nested web clients can reach it; null until onCreateView runs.
     */
    NightModeWebView webView;
    /**
     * Set in onDismiss and cleared in onCreate; while set, redirects and resizes are ignored.
     */
    private boolean dismissed;
    /**
     * Orientation handed back in onDismiss; -1 is Android's unspecified orientation and is what
     * gets restored if loadLoginPage never ran.
     */
    private int savedOrientation = -1;
    private IMEController.KeyboardMode savedKeyboardMode = IMEController.KeyboardMode.ADJUST_RESIZE;
    /**
     * codeReceived is set before the callback runs and callbackSent after it, so a redirect or
     * dismiss arriving during the callback still sees the code as handled.
     */
    private boolean codeReceived;
    private boolean callbackSent;

    private PCSOauthLoginDialog(PCSDownloadManager$PCSOauthLoginCallback callback) {
        this.callback = callback;
    }

    static public PCSOauthLoginDialog newInstance(PCSDownloadManager$PCSOauthLoginCallback callback) {
        return new PCSOauthLoginDialog(callback);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadLoginPage() {
        // Sized before loading so the first layout already uses 80 percent of the screen.
        updateWebViewSize();
        WebSettings settings = webView.getSettings();
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setJavaScriptEnabled(true);
        WebViewUtils.setSavePassword(settings, Boolean.valueOf(false));
        WebViewUtils.setLightTouchEnabled(settings, false);
        // setDisplayZoomControls exists from API 11, so older releases hide the buttons through a
        // replaced ZoomButtonsController instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new DisableDisplayZoomControls(settings, false);
        } else {
            hideZoomControls(webView);
        }
        // The orientation chosen in settings is saved here and handed back to the activity in
        // onDismiss.
        final int currentOrientation = SettingsManager.getInstance().getScreenRotation().rotationValue;
        savedOrientation = currentOrientation;
        SystemUtil.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The current keyboard mode is kept so onDismiss can restore it after the login page
        // forces resize mode.
        savedKeyboardMode = IMEController.getKeyboardMode();
        IMEController.setKeyboardMode(SystemUtil.getActivity().getWindow(), IMEController.KeyboardMode.ADJUST_RESIZE);

        webView.setWebViewClient(new LoginWebViewClient(this));
        webView.setWebChromeClient(new LoginWebChromeClient(this));

        // The redirect URI in this query must match the prefix that handleRedirectUrl checks, or
        // the code is never picked up.
        webView.loadUrl("https://openapi.baidu.com/oauth/2.0/authorize?response_type=code&force_login=1&display=mobile&scope=basic+netdisk+pcs_music+pcs_album+pcs_doc+pcs_video&client_id=YOUR_BAIDU_CLIENT_ID&redirect_uri=http://www.vendor.example");
    }

    /**
     * Builds a ZoomButtonsController whose controls are hidden and writes it into the view's
     * mZoomButtonsController field by reflection, so the view uses it in place of its own.
     */
    private void hideZoomControls(View view) {
        ZoomButtonsController zoomButtonsController = new ZoomButtonsController(view);
        ViewGroup zoomControls = (ViewGroup) zoomButtonsController.getZoomControls();
        zoomControls.setVisibility(View.GONE);
        ReflectUtils.setField(view, "mZoomButtonsController", zoomButtonsController);
    }

    // Picks the authorization code out of the redirect URL and reports it once.
    void handleRedirectUrl(String url) {
        // Three web client hooks can deliver the same redirect URL; these guards turn later calls
        // into no-ops, and a closed dialog never reports.
        if (dismissed || codeReceived || callbackSent || url == null) {
            return;
        }

        // Example: a redirect with query code=abc yields onResult("abc", false); a redirect
        // without a code parameter leaves the dialog open.
        if (url.startsWith("http://www.vendor.example")) {
            Uri uri = Uri.parse(url);
            String code = uri.getQueryParameter("code");
            if (code != null) {
                codeReceived = true;
                callback.onResult(code, false);
                callbackSent = true;
                // dismiss leads to onDismiss, which sees codeReceived set and so sends no
                // cancellation.
                dismiss();
            }
        }
    }

    private void updateWebViewSize() {
        if (dismissed || webView == null) {
            return;
        }

        final Context context = SystemUtil.getContext();

        // The cast requires the web view to sit in a RelativeLayout in the inflated layout.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) webView.getLayoutParams();
        // Multiplying before dividing keeps integer precision: a 1080 by 1920 screen gives 864 by
        // 1536.
        layoutParams.width = 80 * DeviceInfoUtils.getScreenWidth(context) / 100;
        layoutParams.height = 80 * DeviceInfoUtils.getScreenHeight(context) / 100;
        webView.setLayoutParams(layoutParams);
    }

    final void hidePlaceHolder() {
        if (placeHolder != null) {
            placeHolder.setVisibility(View.GONE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Re-applies the 80 percent sizing after rotation or other configuration changes.
        updateWebViewSize();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set before the dialog is created; night mode picks the night alert
        // theme.
        setStyle(STYLE_NO_TITLE, SettingsManager.getInstance().isNightMode() ? R.style.NightModeAlertDialog : R.style.AlertDialog);

        // Cleared so redirects and resizes are handled until the next dismissal.
        dismissed = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.third_party_login_dialog, container, false);
        placeHolder = rootView.findViewById(R.id.login_place_holder);
        webView = (NightModeWebView) rootView.findViewById(R.id.login_webview);

        ((ImageView) placeHolder.findViewById(R.id.login_target)).setImageResource(R.drawable.pcs_empty_icon);
        ((TextView) placeHolder.findViewById(R.id.login_desc)).setText(getResources().getString(R.string.share_under_logining) + getResources().getString(R.string.pcs));

        // Has to run after webView is found, since it reads and changes the web view's layout
        // parameters and settings.
        loadLoginPage();
        // Tapping outside closes the dialog, which onDismiss reports as a cancellation unless a
        // code arrived.
        getDialog().setCanceledOnTouchOutside(true);
        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Undoes the portrait lock and keyboard mode set in loadLoginPage.
        SystemUtil.getActivity().setRequestedOrientation(savedOrientation);
        IMEController.setKeyboardMode(SystemUtil.getActivity().getWindow(), savedKeyboardMode);
        dismissed = true;

        if (codeReceived || callbackSent) {
            return;
        }

        // Cancellation: no code, and true as the second argument.
        callback.onResult(null, true);
        callbackSent = true;
    }

    /**
     * Hides the on-screen zoom buttons of a web view; the setting exists from API 11 on.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    static class DisableDisplayZoomControls {
       DisableDisplayZoomControls(WebSettings settings, boolean canEnabled) {
           settings.setDisplayZoomControls(false);
       }
    }

    /**
     * Forwards page load progress to the dialog's web view.
     */
    static class LoginWebChromeClient extends WebChromeClient {
       final PCSOauthLoginDialog dialog;

       LoginWebChromeClient(PCSOauthLoginDialog dialog) {
           this.dialog = dialog;
       }

       @Override
       public void onProgressChanged(WebView view, int newProgress) {
           dialog.webView.setProgress(newProgress);
       }
    }

    /**
     * Sends every navigation hook to handleRedirectUrl, so the code is caught by whichever hook
     * sees the redirect first; onPageFinished also replaces the placeholder with the web view.
     */
    static class LoginWebViewClient extends WebViewClient {
       final PCSOauthLoginDialog dialog;

       @Override
       public void onPageFinished(WebView view, String url) {
           dialog.handleRedirectUrl(url);
           // The placeholder stays in place until a page has finished loading, and only then is
           // the web view made visible.
           dialog.hidePlaceHolder();
           dialog.webView.setVisibility(View.VISIBLE);
       }

       @Override
       public void onPageStarted(WebView view, String url, Bitmap favicon) {
           dialog.handleRedirectUrl(url);
       }

       /**
        * Called when the user clicks a link. Returning false signals the webView
        * to handle the url, returning true cancels the webView event.
        */
       @Override
       public boolean shouldOverrideUrlLoading(WebView view, String url) {
           dialog.handleRedirectUrl(url);
           // False lets the web view load every URL itself, including the redirect.
           return false;
       }

       LoginWebViewClient(PCSOauthLoginDialog dialog) {
           this.dialog = dialog;
       }
    }
}
