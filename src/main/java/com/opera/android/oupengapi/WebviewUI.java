/*
 * A full-screen fragment that shows web pages in a WebView, with a title bar, a loading spinner,
 * an operation menu with logout, and a JavaScript bridge. Construction inflates the layout
 * straight into an activity-level container and configures the WebView, so the activity must
 * already hold that container. openUrl and setShown load the page and ask for the fragment to be
 * added; onCreateView then moves the root view from the container into the fragment. Page
 * callbacks update the title, spinner and operation button, and handleBackKey chooses between
 * closing the menu, navigating back and hiding the whole UI.
 */
package com.opera.android.oupengapi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.opera.android.EventDispatcher;
import com.opera.android.FullscreenFragment;
import com.opera.android.OpThemedToast;
import com.opera.android.ShowFragmentOperation;
import com.opera.android.marketing.GiftClient;
import com.opera.android.marketing.ShowUserCenterEvent;
import com.opera.android.onekeyshare.ShareProtocolHandler;
import com.opera.android.settings.SettingsManager;
import com.opera.android.statistic.EventLogger;
import com.opera.android.usercenter.AuthClient;
import com.opera.android.utilities.IMEController;
import com.opera.android.utilities.StringUtils;
import com.opera.android.utilities.SystemUtil;
import com.opera.android.utilities.WebViewUtils;
import com.drarino.browser.R;

@SuppressLint("ValidFragment")
public class WebviewUI extends FullscreenFragment {
    /**
     * Built with the field initializers, before the constructor calls initView, so it exists when
     * setupWebView registers it with the page as "DrarinoBrowser".
     */
    private final DrarinoBrowser jsBridge = new DrarinoBrowser(this);
    protected ViewGroup container;
    protected View webviewRoot;
    protected WebView webView;
    protected View operationMenuFrame;
    protected View loadingSpinner;
    protected String url;
    /**
     * Whether the UI is currently showing; setShown compares requests against it so that a
     * repeated request turns into a reload or does nothing.
     */
    private boolean shown = false;

    /**
     * Both constructors inflate and wire the view at once, so SystemUtil.getActivity() must
     * already be showing a layout with the webview_ui_container view.
     */
    public WebviewUI() {
        initView(null);
    }

    public WebviewUI(String url) {
        initView(url);
    }

    /**
     * An empty page title falls back to the user center string. The operation button, which opens
     * the logout menu, is visible only when the user is logged in and the WebView's current URL
     * starts with GiftClient.getServerUrl().
     */
    private void updateTitle(WebView view, String title) {
        if (TextUtils.isEmpty(title)) {
            setTitleResId(R.string.usercenter_title);
        } else {
            setTitleText(title);
        }
        if (AuthClient.getInstance().isLoggedIn()
                && !TextUtils.isEmpty(view.getUrl()) && view.getUrl().startsWith(GiftClient.getServerUrl())) {
            webviewRoot.findViewById(R.id.webview_ui_operation_button).setVisibility(View.VISIBLE);
        } else {
            webviewRoot.findViewById(R.id.webview_ui_operation_button).setVisibility(View.GONE);
        }
    }

    protected static void showToast(String text) {
        OpThemedToast.makeText(SystemUtil.getContext(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Night mode uses the theme's background color, otherwise white, so the page area matches the
     * rest of the UI before content loads.
     */
    private void updateBackground() {
        final int color;
        if (SettingsManager.getInstance().isNightMode()) {
            color = webviewRoot.getResources().getColor(R.color.night_mode_background_color);
        } else {
            color = Color.WHITE;
        }
        webView.setBackgroundColor(color);
    }

    private void bindClickListeners() {
        webviewRoot.findViewById(R.id.webview_ui_operation_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOperationMenu();
            }
        });
        // Logout logs the exit event and hides the menu straight away without waiting for logout
        // to finish; the ShowUserCenterEvent is posted only from the completion callback.
        webviewRoot.findViewById(R.id.webview_ui_operation_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                EventLogger.logName(EventLogger.Scope.UI, EventLogger.Name.USERCENTER_EXIT);
                AuthClient.getInstance().logout(new Runnable() {
                    @Override
                    public void run() {
                        // View.post runs the event dispatch on the UI thread, whichever thread the
                        // logout callback arrives on.
                        webviewRoot.post(new Runnable() {
                            @Override
                            public void run() {
                                ShowUserCenterEvent event = new ShowUserCenterEvent();
                                EventDispatcher.post(event);
                            }
                        });
                    }
                });
                hideOperationMenu();
            }
        });
        // A tap on the frame around the menu closes it.
        operationMenuFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideOperationMenu();
            }
        });
    }

    private boolean isSameUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return true;
        } else {
            return StringUtils.trimEnd(this.url.trim(), "/").equals(StringUtils.trimEnd(url.trim(), "/"));
        }
    }

    private boolean isNonHttpUrl(String url) {
        return !TextUtils.isEmpty(url) && !url.startsWith("http");
    }

    private void showOperationMenu() {
        // The visibility check stops the animation from replaying on a menu that is already open.
        if (operationMenuFrame.getVisibility() != View.VISIBLE) {
            operationMenuFrame.setVisibility(View.VISIBLE);
            operationMenuFrame.startAnimation(AnimationUtils.loadAnimation(webviewRoot.getContext(), R.animator.grow_fade_in));
        }
    }

    private void hideOperationMenu() {
        if (operationMenuFrame.getVisibility() != View.GONE) {
            operationMenuFrame.setVisibility(View.GONE);
            operationMenuFrame.startAnimation(AnimationUtils.loadAnimation(webviewRoot.getContext(), R.animator.shrink_fade_out));
        }
    }

    /**
     * With the default shouldShowOnLoad returning true this only hides; a subclass returning false
     * reopens the stored URL instead.
     */
    public void toggleVisibility() {
        if (shouldShowOnLoad()) {
            setShown(false);
        } else {
            openUrl(url);
        }
    }

    public void setTitleResId(int resId) {
        ((TextView) webviewRoot.findViewById(R.id.webview_ui_title)).setText(resId);
    }

    public void setShown(boolean shown) {
        // A repeat request while showing reloads the stored URL, and a repeat hide request does
        // nothing.
        if (shown == this.shown) {
            // already shown: just reload the current url
            if (this.shown) {
                webView.loadUrl(url);
            }
            return;
        }
        this.shown = shown;
        if (shown) {
            container.setVisibility(View.VISIBLE);
            updateBackground();
            webView.requestFocus(View.FOCUS_DOWN);
            webView.loadUrl(url);
            // The Add operation is posted only while the root still sits in the activity
            // container, meaning onCreateView has not yet taken it, and only for URLs starting
            // with "http".
            if (webviewRoot.getParent() == container && url != null && url.startsWith("http")) {
                EventDispatcher.post(new ShowFragmentOperation(this, ShowFragmentOperation.Type.Add));
            }
        } else {
            // Hiding clears form data and the keyboard before popping the back stack, which takes
            // the fragment down right away.
            webView.clearFormData();
            IMEController.hideKeyboard(webView);
            getFragmentManager().popBackStackImmediate();
        }
    }

    /**
     * The fields are assigned before setupWebView and bindClickListeners, because both read
     * webView, webviewRoot and operationMenuFrame.
     */
    public void initView(String url) {
        Activity act = SystemUtil.getActivity();
        this.url = url;

        container = (ViewGroup) act.findViewById(R.id.webview_ui_container);

        LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with attachToRoot false keeps the container's layout params; addView below
        // then attaches the root by hand.
        webviewRoot = inflater.inflate(R.layout.webview_ui, container, false);

        webviewRoot.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackKey();
            }
        });

        operationMenuFrame = webviewRoot.findViewById(R.id.webview_ui_operation_menu_frame);
        loadingSpinner = webviewRoot.findViewById(R.id.loading_spinner);

        webView = (WebView) webviewRoot.findViewById(R.id.webview_content);
        // Software layer rendering for the WebView, applied through ViewCompat.
        ViewCompat.setLayerType(webView, View.LAYER_TYPE_SOFTWARE, null);
        container.addView(webviewRoot);
        setupWebView();
        bindClickListeners();
    }

    protected void setUrl(String url) {
        this.url = url;
    }

    public void setTitleText(String text) {
        ((TextView) webviewRoot.findViewById(R.id.webview_ui_title)).setText(text);
    }

    /**
     * Hook for subclasses; it only decides what toggleVisibility does.
     */
    protected boolean shouldShowOnLoad() {
        return true;
    }

    WebView getWebView() {
        return webView;
    }

    /**
     * When hidden, the URL becomes the stored one and showing loads it. When already shown, the
     * page loads without replacing this.url, so isSameUrl keeps comparing against the first URL.
     */
    protected void openUrl(String url) {
        if (!shown) {
            setUrl(url);
            setShown(true);
        } else {
            webView.loadUrl(url);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void setupWebView() {
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        // make sure the WebView holds focus on touch down and up
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                // Returning false lets the WebView still handle the touch itself.
                return false;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                updateTitle(view, view.getTitle());
                hideLoading();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                showLoading();
            }

            // On a load error a network toast is shown and the WebView steps back to the previous
            // page.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                showToast(view.getResources().getString(R.string.drarino_sync_network_not_available));
                view.goBack();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any SSL error cancels the load.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // When the share handler claims the URL, this returns true and the WebView does
                // not load it.
                return ShareProtocolHandler.getInstance().handle(url);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                // Returning false leaves console messages to the default handling.
                return false;
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                updateTitle(view, title);
                // As in setShown, the Add operation is posted only until onCreateView has moved
                // the root out of the container; later titles just update the bar.
                if (webviewRoot.getParent() == container) {
                    EventDispatcher.post(new ShowFragmentOperation(WebviewUI.this, ShowFragmentOperation.Type.Add));
                }
            }

        });

        WebViewUtils.configure(webView.getSettings(), true);
        webView.getSettings().setJavaScriptEnabled(true);
        // Form data is saved only when night mode is off.
        webView.getSettings().setSaveFormData(!SettingsManager.getInstance().isNightMode());
        WebViewUtils.setOption(webView.getSettings(), Boolean.valueOf(false));

        // Page scripts reach jsBridge under the name "DrarinoBrowser".
        webView.addJavascriptInterface(jsBridge, "DrarinoBrowser");
    }

    protected void hideContainer() {
        container.setVisibility(View.GONE);
    }

    protected void onDetached() {
    }

    public void handleBackKey() {
        // back key priority: hide operation menu > go back > hide UI
        if (operationMenuFrame.isShown()) {
            hideOperationMenu();
        } else if (!isSameUrl(webView.getUrl())) {
            // For a page that is not http, the back press goes to the page's own script handler
            // instead of WebView history; reaching the stored URL hides the UI.
            if (isNonHttpUrl(webView.getUrl())) {
                webView.loadUrl("javascript:__OP__dispatch.onBackKeyClick()");
            } else {
                webView.goBack();
            }
        } else {
            setShown(false);
        }
    }

    protected void showLoading() {
        if (loadingSpinner != null) {
            loadingSpinner.setVisibility(View.VISIBLE);
        }
    }

    protected void hideLoading() {
        if (loadingSpinner != null) {
            loadingSpinner.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView attached the root to the activity container, and a view may have only one
        // parent, so it is detached before being returned as the fragment's view; the container is
        // then hidden because it is empty.
        if (webviewRoot.getParent() == this.container) {
            this.container.removeView(webviewRoot);
        }
        hideContainer();
        return webviewRoot;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the spinner so a load interrupted by view teardown does not leave it showing.
        hideLoading();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // onDetached is an empty hook that runs after the framework's detach, for subclasses to
        // extend.
        onDetached();
    }

}
