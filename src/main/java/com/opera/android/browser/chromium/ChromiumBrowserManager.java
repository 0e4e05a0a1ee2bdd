/*
 * Hosts the Chromium tab views and the single render surface they all draw into. The constructor
 * builds that surface and a container frame, then publishes itself through the static instance
 * field that each tab view uses to reach the manager. initialize stores the window that
 * createChromiumView later hands to every new tab view, so it must run before tabs are created; it
 * also starts the browser process and registers download and history listeners. On attach, the
 * render surface is inserted behind the main UI. show and hide toggle its visibility.
 */
package com.opera.android.browser.chromium;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.opera.android.MessageBus;
import com.opera.android.ThreadType;
import com.opera.android.browser.BrowserManager;
import com.opera.android.browser.BrowserMode;
import com.opera.android.browser.ScrollController;
import com.opera.android.custom_views.NavigationGestureView;
import com.opera.android.downloads.DownloadListener;
import com.opera.android.history.HistoryManager;
import com.opera.android.op.ShellBrowserContext;
import com.opera.android.op.WebContents;
import com.opera.android.utilities.Logger;
import com.drarino.browser.R;

import java.util.HashSet;
import java.util.Set;

import org.chromium.base.JNINamespace;
import org.chromium.content.browser.ActivityContentVideoViewDelegate;
import org.chromium.content.browser.AndroidBrowserProcess;
import org.chromium.content.browser.ContentVideoView;
import org.chromium.content.browser.ContentViewRenderView;
import org.chromium.content.common.ProcessInitException;
import org.chromium.ui.WindowAndroid;

/**
 * The manager of Chromium content views. Uses {@link ChromiumBrowserView} as the view class.
 */
@JNINamespace
public class ChromiumBrowserManager extends NavigationGestureView implements BrowserManager {
    /**
     * Set by the constructor. ChromiumBrowserView reads it to reach the render view, the bottom
     * padding and the view set.
     */
    public static ChromiumBrowserManager instance;

    private final ContentViewRenderView contentViewRenderView;
    private final FrameLayout contentContainer;
    /**
     * Holds each view made by createChromiumView; ChromiumBrowserView.destroy removes its own
     * entry. getChromiumBrowserViews hands out this same live set.
     */
    private final HashSet<ChromiumBrowserView> chromiumBrowserViews =
            new HashSet<ChromiumBrowserView>();
    private TabHelper tabHelper;
    private WindowAndroid window;

    public ChromiumBrowserManager(Context context, AttributeSet attrs) {
        super(context, attrs);
        contentViewRenderView = new ContentRenderView(this, context);
        contentContainer = new FrameLayout(context);

        // Only one manager is expected. With assertions off, a second construction silently
        // replaces instance.
        assert instance == null;
        instance = this;
    }

    @Override
    public ScrollController newBrowserView(BrowserMode mode) {
        return createChromiumView(mode, null);
    }

    /**
     * Mode and window are set before attachContents because initTab reads mode (and setMode
     * asserts that no tab exists yet), and createContentView passes window on. attachContents ends
     * with setActive(false), so every new view starts hidden until a caller activates it.
     */
    ChromiumBrowserView createChromiumView(BrowserMode mode, WebContents webContents) {
        final Context context = getContext();
        final LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ChromiumBrowserView browser = (ChromiumBrowserView) inflater
                .inflate(R.layout.tab_view, null);
        browser.setMode(mode);
        browser.setWindow(window);
        addView(browser, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        browser.attachContents(webContents);
        chromiumBrowserViews.add(browser);
        return browser;
    }

    @Override
    public void clearPrivateBrowsingData() {
        ShellBrowserContext.ClearPrivateBrowsingData();
    }

    public void initialize(WindowAndroid window, Activity activity) {
        this.window = window;

        try {
            // If startup fails, the error is logged and the activity is finished, and the
            // remaining setup below still runs in the same call.
            AndroidBrowserProcess.a(getContext(), -1);
        } catch (ProcessInitException e) {
            Logger.error("ChromiumBrowserManager", "ContentView initialization failed.", e);
            activity.finish();
        }
        ContentVideoView.a(new ActivityContentVideoViewDelegate(activity));

        DownloadManager.getInstance().addListener(DownloadListener.getInstance());

        tabHelper = new TabHelper();
        // The history listener keeps a reference to this manager; tabHelper is created first so it
        // exists before any listener or posted task can run.
        HistoryManager.getInstance().addListener(new HistoryListener(this));

        MessageBus.post(new MainThreadTask(), ThreadType.Main);
    }

    @Override
    public void show() {
        contentViewRenderView.setVisibility(VISIBLE);
    }

    @Override
    public void hide() {
        contentViewRenderView.setVisibility(GONE);
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    public Set<ChromiumBrowserView> getChromiumBrowserViews() {
        return chromiumBrowserViews;
    }

    @Override
    public View getContainerView() {
        return this;
    }

    public ContentViewRenderView getContentViewRenderView() {
        return contentViewRenderView;
    }

    @Override
    public void onAttachedToWindow() {
        // Inserts the shared render surface only when a main_ui container exists in the view tree;
        // otherwise the method returns and nothing is added.
        View rootWindow = getRootView();
        if (rootWindow == null) return;
        ViewGroup mainUi = (ViewGroup) rootWindow.findViewById(R.id.main_ui);
        if (mainUi == null) return;

        // The parent check makes the insertion happen once, so detaching and reattaching does not
        // add the surface twice.
        if (contentViewRenderView.getParent() == null) {
            // Index 0 places the container beneath the other children of main_ui, so the rendered
            // page draws behind the browser chrome.
            mainUi.addView(contentContainer, 0, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            contentContainer.addView(contentViewRenderView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // The surface starts hidden until show() is called.
            contentViewRenderView.setVisibility(GONE);
        }
    }

    public void setBottomPadding(int value) {
        // setPadding requests a layout, so an unchanged value is skipped. A value of 120 shrinks
        // the render surface's area by 120 px from the bottom, for every tab at once.
        if (value != contentContainer.getPaddingBottom()) {
            contentContainer.setPadding(0, 0, 0, value);
        }
    }

    /**
     * Only views created after this call receive the new window; existing tab views keep the one
     * they were given.
     */
    public void setWindow(WindowAndroid window) {
        this.window = window;
    }
}
