/*
 * A left-screen section whose title bar toggles a WebView showing a local index.html page built
 * from its section data. bindData sets the title, icon and page URL; onClick flips expanded and
 * either loads the page or updates visibility directly. After a page load, the WebView client's
 * onPageFinished applies the visibility change unless loadPending marks a reload triggered by
 * bindData. All link taps inside the page are handed to the app's URL handler instead of loading
 * in the WebView.
 */
package com.opera.android.leftscreen;

import com.drarino.browser.R;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.opera.android.nightmode.NightModeLinearLayout;

import java.io.File;

import unnamed.EventBus;
import unnamed.IoUtils;
import unnamed.NewsSource;
import unnamed.SectionData;
import unnamed.SectionVisibilityTask;
import unnamed.UrlHandler;
import unnamed.UrlUtils;
import unnamed.UsageCategory;
import unnamed.UsageEvent;
import unnamed.UsageStats;

public class LeftScreenSectionView extends NightModeLinearLayout implements View.OnClickListener {
    
    public LeftScreenFloatTitleView titleView;
    public WebView webView;
    
    /**
     * Toggled by each title click and read by bindData and updateVisibility.
     */
    public boolean expanded;
    
    /**
     * Whether url has been loaded into webView since the last bind; bindData clears it while
     * collapsed so the next expand reloads.
     */
    private boolean loaded;
    private String url;
    
    /**
     * Set when bindData reloads an already-expanded section, so the next onPageFinished only
     * clears it and does not call updateVisibility again.
     */
    boolean loadPending;
    
    public LeftScreenSectionView(Context context) {
        super(context);
    }
    
    public LeftScreenSectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    final void bindData(SectionData data) {
        String title = data.title;
        String subtitle = data.subtitle;
        Drawable icon = data.getIcon();
        
        titleView.setIcon(icon);
        titleView.setTitles(title, subtitle);
        
        url = "file://" + data.directory.getAbsolutePath() + File.separator + "index.html";
        if (expanded) {
            loadPending = true;
            loadPage();
        } else {
            loaded = false;
        }
    }
    
    @Override
    public void onClick(View view) {
        expanded = !expanded;
        if (expanded) {
            UsageStats.record(UsageCategory.UI, UsageEvent.LEFTSCREEN_EXPANDED_COUNT,
                    titleView.getTitle());
        }
        if (expanded && !loaded) {
            loadPage();
        } else {
            updateVisibility();
        }
    }
    
    private void loadPage() {
        webView.loadUrl(url);
        loaded = true;
    }
    
    /**
     * Shows or hides the WebView, marks the title active to match, and posts a
     * SectionVisibilityTask so listeners on the EventBus learn of the change.
     */
    final void updateVisibility() {
        webView.setVisibility(expanded ? View.VISIBLE : View.GONE);
        titleView.setActive(expanded);
        
        EventBus.post(new SectionVisibilityTask(this, expanded));
    }
    
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        
        titleView = (LeftScreenFloatTitleView) findViewById(R.id.title);
        titleView.setOnClickListener(this);
        
        webView = (WebView) findViewById(R.id.web_view);
        IoUtils.setupWebView(webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public final void onPageFinished(WebView view, String url) {
                // A bindData reload of an expanded section is already visible, so it only clears
                // the flag.
                if (loadPending) {
                    loadPending = false;
                } else {
                    updateVisibility();
                }
            }
            
            @Override
            public final boolean shouldOverrideUrlLoading(WebView view, String url) {
                UsageStats.record(UsageCategory.UI, UsageEvent.LEFTSCREEN_USAGE_COUNT,
                        titleView.getTitle());
                UrlHandler.getInstance().open(UrlUtils.normalizeUrl(url), NewsSource.UiLink);
                return true;
            }
        });
    }
    
    /**
     * Top of this view in the grandparent's coordinates: own top plus the parent's top. It throws
     * ClassCastException if the parent is not a LinearLayout.
     */
    public final int  getAbsoluteTop() {
        return getTop() + ((LinearLayout) getParent()).getTop();
    }
}
