/*
 * A fixed, non-collapsible left-screen section showing a bundled tools page in a WebView.
 * setupTools sets the header, hides the action button and installs a WebView client before loading
 * the asset page. Every link tap is counted, normalized and sent to the app's URL handler. Links
 * under one payment API prefix first get the device location added as two query parameters.
 */
package com.opera.android.leftscreen;

import com.drarino.browser.R;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import unnamed.DeviceInfo;
import unnamed.IoUtils;
import unnamed.LeftScreenBaseView;
import unnamed.NewsSource;
import unnamed.UrlHandler;
import unnamed.UrlParams;
import unnamed.UrlUtils;
import unnamed.UsageCategory;
import unnamed.UsageEvent;
import unnamed.UsageStats;

class LeftScreenToolsView extends LeftScreenBaseView {
    
    /**
     * Found in onFinishInflate; setupTools and the night-mode code of LeftScreenView use it.
     */
    WebView webView;
    
    public LeftScreenToolsView(Context context) {
        super(context);
    }
    
    public LeftScreenToolsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    protected final void onActionClick() {}
    
    @Override
    protected final boolean isCollapsible() {
        return false;
    }
    
    @Override
    protected View getContentView() {
        return webView;
    }
    
    @Override
    protected String getName() {
        return "tools";
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        webView = (WebView) findViewById(R.id.tools_web_view);
    }
    
    final void setupTools() {
        titleView.setText(R.string.leftscreen_section_title_tools);
        titleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.leftscreen_icon_tools, 0, 0, 0);
        // INVISIBLE keeps the button's layout space, so the title stays placed as it is in other
        // sections.
        actionView.setVisibility(View.INVISIBLE);
        IoUtils.setupWebView(webView);
        webView.setWebViewClient(new WebViewClient() {
            
            @Override
            public final boolean shouldOverrideUrlLoading(WebView view, String url) {
                UsageStats.record(UsageCategory.UI, UsageEvent.LEFTSCREEN_USAGE_COUNT, getName());
                final String normalizedUrl = UrlUtils.normalizeUrl(url);
                final String finalUrl;
                if (normalizedUrl.startsWith("http://pay.xiaojukeji.com/api/")) {
                    final Pair<String, String> ll = DeviceInfo.getLocation(getContext());
                    String urlWithLocation = UrlParams.appendParam(normalizedUrl, "fromlat", ll.second.replace("NONE", ""));
                    urlWithLocation = UrlParams.appendParam(urlWithLocation, "fromlng", ll.first.replace("NONE", ""));
                    finalUrl = urlWithLocation;
                } else {
                    finalUrl = normalizedUrl;
                }
                UrlHandler.getInstance().open(finalUrl, NewsSource.UiLink);
                return true;
            }
        });
        
        // Loaded only after the client is set, so link taps on the first page already go through
        // shouldOverrideUrlLoading.
        webView.loadUrl("file:///android_asset/preinstall/leftscreen/tools/index.html");
    }
}
