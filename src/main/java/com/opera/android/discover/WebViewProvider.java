/*
 * Start-page provider that shows a home URL in a WebView, along with a progress bar, an offline
 * loading view, and a reload button shown on errors. createView inflates the layout and calls
 * setupWebView, which subclasses extend. setHeaderView starts the first load and setFooterView
 * drops the view references. reload guards against overlapping loads and delegates to
 * performRefresh, which resets the client's state and reloads. reset and refresh pause and resume
 * the web view.
 */
package com.opera.android.discover;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.opera.android.EventDispatcher;
import com.opera.android.startpage.FullscreenStartPageView;
import com.opera.android.startpage.StartPageViewProvider;
import com.opera.android.statistic.EventLogger;
import com.opera.android.statistic.EventLogger.Name;
import com.opera.android.statistic.EventLogger.Scope;
import com.opera.android.statistic.RequestPingEvent;
import com.opera.android.utilities.DrarinoCustomizerUtils;
import com.opera.android.utilities.WebViewUtils;
import com.drarino.browser.R;

public class WebViewProvider implements StartPageViewProvider{
    protected boolean revealScheduled;
    protected String homeUrl;
    protected String title;
    protected View offlineLoadingView;
    protected Context context;
    protected WebView webView;
    protected View webViewContent;
    protected ImageButton reloadButton;
    protected ProgressBar progressBar;
    /**
     * While true, onPageFinished leaves the progress indicator up. The delayed reveal clears it
     * and then hides the indicator itself.
     */
    protected boolean keepProgress;
    /**
     * Set by reload before performRefresh and cleared by the client when the page starts or
     * finishes. It stops repeated taps from starting a second refresh.
     */
    protected boolean loading;
    protected WebViewProvider$UIWebViewClient webViewClient;

    static void callSetErrorVisible(WebViewProvider provider, boolean hasError) {
        provider.setErrorVisible(hasError);
    }

    private void setErrorVisible(boolean hasError) {
        // The reload button and the web content are never visible together.
        reloadButton.setVisibility(hasError ? View.VISIBLE : View.GONE);
        webViewContent.setVisibility(hasError ? View.GONE : View.VISIBLE);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup root) {
        View view = inflater.inflate(R.layout.web_view, root, false);
        this.offlineLoadingView = view.findViewById(R.id.offline_loading_progress);
        this.progressBar = ((ProgressBar)view.findViewById(R.id.progress_bar));
        this.webView = ((WebView)view.findViewById(R.id.web_view));
        this.webViewContent = view.findViewById(R.id.web_view_content);
        this.reloadButton = ((ImageButton)view.findViewById(R.id.reload_button));
        this.reloadButton.setOnClickListener(new WebViewProvider$1(this));

        // Runs after all views are looked up, because setupWebView configures webView.
        setupWebView(root);

        return view;
    }

    @Override
    public int getContentHeight() {
        return 2;
    }

    @Override
    public FullscreenStartPageView getFullscreenView() {
        return null;
    }

    @Override
    public String getTitle(Context context){
        return title;
    }

    @Override
    public boolean isShowing(){
        return true;
    }

    @Override
    public void reset() {
        if(webView != null){
            WebViewUtils.pause(webView);
        }
    }

    @Override
    public void setBottomOffset(int offset) {
    }

    @Override
    public void setEditable(boolean editable) {
    }

    @Override
    public void setFooterView(View footerView) {
        // Drops the references. refresh and reset check webView for null, but loadPage does not.
        webView = null;
        progressBar = null;
    }

    @Override
    public void setFullscreen(boolean fullscreen) {
    }

    @Override
    public void setHeaderView(View headerView) {
        loadPage(false);
    }

    protected boolean isOfflineMode()
    {
        return false;
    }

    private void loadPage(boolean refresh) {
        showProgress();
        // A refresh reloads the current entry, while the first load goes to the customized home
        // URL.
        if(refresh){
            webView.reload();
        }else{
            String url = DrarinoCustomizerUtils.customizeUrl(homeUrl);
            webView.loadUrl(url);
        }
    }

    @Override
    public void setPadding(int top, int bottom) {
    }

    protected void setupWebView(ViewGroup root) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);

        WebViewUtils.applySettings(webView);

        webViewClient = new WebViewProvider$UIWebViewClient(this);
        webView.setWebViewClient(webViewClient);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            webView.clearSslPreferences();
        }
    }

    @Override
    public void setScrollOffset(int offset) {
    }

    protected void showProgress() {
        // In offline mode the offline loading view replaces the bar. If that view is null, the bar
        // is used instead.
        if ((isOfflineMode()) && (offlineLoadingView != null)) {
            offlineLoadingView.setVisibility(View.VISIBLE);
            return;
        }
        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
    }

    protected void hideProgress()
    {
        // Hides both indicators, because showProgress may have shown either one.
        if (offlineLoadingView != null) {
            offlineLoadingView.setVisibility(View.GONE);
        }
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
    }

    @Override
    public void refresh() {
        if(webView != null){
            WebViewUtils.resume(webView);
        }
    }

    protected void performRefresh()
    {
        setErrorVisible(false);
        EventLogger.logEventFlagged(EventLogger.Scope.UI, true, EventLogger.Name.DISCOVER_REFRESH.getValue());
        EventDispatcher.post(new RequestPingEvent());

        // Clears pageFinished and hasError so the reloaded page loads inside the view and is not
        // redirected to the browser.
        webViewClient.reset();

        loadPage(true);
    }

    public void reload() {
        // Example: a tap during a load, or before the first page has finished, does nothing. After
        // a finished load, a tap refreshes once, and further taps are ignored until onPageStarted
        // clears loading.
        if (!loading && !webViewClient.isLoading() && webViewClient.pageFinished){
            loading = true;
            performRefresh();
        }
    }

    public void showWebViewDelayed()
    {
        if (!revealScheduled) {
            revealScheduled = true;
            // revealScheduled is never cleared here, so only the first call queues a reveal, which
            // runs 500 ms later on this thread's looper.
            new Handler().postDelayed(new WebViewProvider$2(this), 500L);
        }
    }
}
