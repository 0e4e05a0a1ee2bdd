package com.opera.android.browser;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.opera.android.EventDispatcher;
import com.opera.android.OperaMainActivity;
import com.opera.android.browser.webview.WebviewBrowserManager;
import com.opera.android.op.WebMediaPlayState;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.DeviceInfoUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.BrowserContextMenu;
import unnamed.BrowserController;
import unnamed.BrowserTab;
import unnamed.BrowserViewFactory;
import unnamed.ContextMenuBuilder;
import unnamed.DialogFactory;
import unnamed.FileChooser;
import unnamed.HitTestContext;
import unnamed.IndexHolder;
import unnamed.PageBrowser;
import unnamed.PageList;
import unnamed.ProxyBrowserView;
import unnamed.SwipeGestureHandler;
import unnamed.Tab;
import unnamed.TabManager;
import unnamed.WebPageTab;

/**
 * The fragment that holds the browser tabs: the list of tabs, the active one, the view it shows
 * and the overlay above it. The main activity finds it under R.id.browser_fragment and uses it as
 * its TabManager; the tabs call back into it for new tabs, dialogs, menus and file choosers.
 */
public class BrowserFragment extends Fragment implements TabManager, SwipeGestureHandler.SwipeCallback {

    private static final int FILE_CHOOSER_REQUEST = 0x4f50;

    /**
     * Page view factories by name ("startpage", "default", ...), registered through
     * openUrlWithListener and read by PageBrowserView.
     */
    private static final Map<String, BrowserViewFactory> viewFactories = new HashMap<>();

    private final List<Tab> tabs = new ArrayList<>();
    private Tab currentTab;
    private FrameLayout rootView;
    private FrameLayout contentContainer;
    private FrameLayout overlayContainer;
    private boolean overlayShown;
    private boolean fullscreen;
    private boolean sessionEnabled;
    private BrowserTab webviewManager;
    private FileChooser.ScriptResultCallback fileChooserCallback;

    /**
     * The saved tabs of the older session format, restored by SessionRestore.
     */
    public static class State implements com.opera.android.browser.TabManager.State {
        public List tabs = new ArrayList();
        public int selectedIndex;

        @Override
        public void writeTo(DataOutputStream out) throws IOException {
            out.writeInt(selectedIndex);
            out.writeInt(tabs.size());
        }

        @Override
        public void readFrom(DataInputStream in) throws IOException {
            selectedIndex = in.readInt();
            in.readInt();
        }
    }

    /**
     * The saved tabs: each tab's entry, and the index of the current one.
     */
    public static class TabsState implements TabManager.TabStateStore {
        public List<Tab.TabEntry> tabEntries = new ArrayList<>();
        public int currentIndex;

        @Override
        public void writeState(DataOutputStream out) throws IOException {
            out.writeInt(currentIndex);
            out.writeInt(tabEntries.size());
            for (Tab.TabEntry entry : tabEntries) {
                entry.writeTo(out);
            }
        }

        @Override
        public void readState(DataInputStream in) throws IOException {
            currentIndex = in.readInt();
            int count = in.readInt();
            tabEntries = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                unnamed.BrowserTab.NavigationSnapshot snapshot = new unnamed.BrowserTab.NavigationSnapshot();
                snapshot.readFrom(in);
                tabEntries.add(snapshot);
            }
        }
    }

    public static BrowserViewFactory getViewFactory(Uri uri) {
        String name = uri.getHost();
        if (name == null) {
            name = uri.getSchemeSpecificPart();
        }
        return name == null ? null : viewFactories.get(name);
    }

    public static BrowserViewFactory getDefaultViewFactory() {
        return viewFactories.get("default");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = new FrameLayout(inflater.getContext());
        contentContainer = new FrameLayout(inflater.getContext());
        overlayContainer = new FrameLayout(inflater.getContext());
        overlayContainer.setVisibility(View.GONE);
        rootView.addView(contentContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootView.addView(overlayContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return rootView;
    }

    public void setSessionEnabled(boolean enabled) {
        sessionEnabled = enabled;
    }

    // Browsers

    public BrowserController.BrowserType getDefaultBrowserType() {
        return BrowserController.BrowserType.getFullBrowserType();
    }

    public ProxyBrowserView createDefaultBrowser() {
        return createBrowser(getDefaultBrowserType(), null);
    }

    /**
     * A page browser of the given type inside a ProxyBrowserView, loading url when one is given.
     * The system WebView serves every full browser type here.
     */
    public ProxyBrowserView createBrowser(BrowserController.BrowserType type, String url) {
        if (webviewManager == null) {
            webviewManager = new WebviewBrowserManager(getActivity(), null);
        }
        PageBrowser browser = (PageBrowser) webviewManager.getController();
        ProxyBrowserView view = new ProxyBrowserView(webviewManager, browser);
        if (url != null) {
            view.navigateTo(url);
        }
        return view;
    }

    public ProxyBrowserView getProxyBrowserView() {
        return currentTab == null ? null : currentTab.getTabController();
    }

    // Tabs

    @Override
    public List<Tab> getTabs() {
        return tabs;
    }

    @Override
    public int getTabCount() {
        return tabs.size();
    }

    @Override
    public Tab getCurrentTab() {
        return currentTab;
    }

    public boolean hasMultipleTabs() {
        return tabs.size() > 1;
    }

    /**
     * Adds newTab after srcTab (at the end when srcTab is null or not held); a tab opened in
     * front becomes the current one. Nothing is added at the tab limit.
     */
    public void addTab(Tab srcTab, Tab newTab, boolean inFront) {
        if (tabs.size() >= DeviceInfoUtils.getMaxTabCount()) {
            newTab.destroyBrowser();
            return;
        }
        int index = srcTab == null ? -1 : tabs.indexOf(srcTab);
        if (index < 0) {
            tabs.add(newTab);
        } else {
            tabs.add(index + 1, newTab);
        }
        updateTabs();
        if (inFront || currentTab == null) {
            activateTab(newTab);
        }
    }

    @Override
    public Tab openTab(Tab srcTab, boolean inFront, String url, BrowserController.OpenSource openSource) {
        if (tabs.size() >= DeviceInfoUtils.getMaxTabCount()) {
            return null;
        }
        WebPageTab tab = new WebPageTab(this);
        addTab(srcTab, tab, inFront);
        if (url != null) {
            tab.openUrl(url, openSource);
        }
        return tab;
    }

    public void openInNewTab(Tab srcTab, boolean inFront, String url, BrowserController.OpenSource openSource) {
        openTab(srcTab, inFront, url, openSource);
    }

    public void openUrlInNewTab(Tab srcTab, String url, BrowserController.OpenSource openSource, boolean inFront) {
        openTab(srcTab, inFront, url, openSource);
    }

    @Override
    public void openUrlWithListener(String uri, BrowserViewFactory listener) {
        viewFactories.put(uri, listener);
    }

    @Override
    public void removeTab(Tab tab) {
        int index = tabs.indexOf(tab);
        if (index >= 0) {
            removeTabAt(index);
        }
    }

    /**
     * Drops the tab at position; when it was the current one, its neighbour (the one before it,
     * or the new first) becomes current.
     */
    @Override
    public void removeTabAt(int position) {
        if (position < 0 || position >= tabs.size()) {
            return;
        }
        Tab tab = tabs.remove(position);
        if (tab == currentTab) {
            tab.setActive(false);
            currentTab = null;
            if (!tabs.isEmpty()) {
                activateTab(tabs.get(Math.max(0, position - 1)));
            } else if (contentContainer != null) {
                contentContainer.removeAllViews();
            }
        }
        updateTabs();
    }

    @Override
    public void detachTab(Tab tab) {
        removeTab(tab);
    }

    @Override
    public void closeTab(int position) {
        if (position < 0 || position >= tabs.size()) {
            return;
        }
        Tab tab = tabs.get(position);
        removeTabAt(position);
        tab.destroyBrowser();
    }

    /**
     * The one caller, BottomNavigationBar.pushHeight, hands the bar's height here (0 while it is
     * hidden), not a tab position: no tab is selected by it. The pages keep clear of the bar
     * through their BottomNavPaddingLayout.
     */
    @Override
    public void selectTab(int barHeight) {
    }

    @Override
    public void activateTab(Tab tab) {
        if (tab == currentTab) {
            return;
        }
        if (currentTab != null) {
            currentTab.setActive(false);
        }
        currentTab = tab;
        tab.setActive(true);
        onActiveBrowserChanged(tab);
    }

    @Override
    public void reloadTab(Tab tab) {
        tab.reload();
    }

    /**
     * The tab swapped its browser: its view, the pager of its pages, becomes the content while it
     * is the current tab.
     */
    public void onActiveBrowserChanged(Tab tab) {
        if (tab == currentTab && tab.getTabController() != null) {
            setContentView(tab.getTabController().getContainer().getView());
        }
        refreshUi();
    }

    public void onMediaStateChanged(Tab tab, WebMediaPlayState state) {
        updateTabs();
    }

    public void updateTabs() {
        for (int i = 0; i < tabs.size(); i++) {
            tabs.get(i).setTabIndex(i);
        }
        EventDispatcher.post(new IndexHolder(tabs.size()));
    }

    public void refreshUi() {
        if (rootView != null) {
            rootView.invalidate();
        }
    }

    // Views

    public void setContentView(View view) {
        if (contentContainer == null || view == null) {
            return;
        }
        if (view.getParent() == contentContainer && contentContainer.getChildCount() == 1) {
            return;
        }
        contentContainer.removeAllViews();
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        contentContainer.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setOverlayView(View view) {
        if (overlayContainer == null) {
            return;
        }
        overlayContainer.removeAllViews();
        if (view != null) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            overlayContainer.addView(view);
        }
        setOverlayShown(view != null);
    }

    public boolean isOverlayShown() {
        return overlayShown;
    }

    public void setOverlayShown(boolean shown) {
        overlayShown = shown;
        if (overlayContainer != null) {
            overlayContainer.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
        if (currentTab != null && currentTab.getTabController() != null
                && currentTab.getTabController().isFullscreen() != fullscreen) {
            currentTab.getTabController().hideToolbar();
        }
        refreshUi();
    }

    public void showDialog(Tab tab, DialogFactory factory) {
        if (getActivity() == null || tab != currentTab) {
            factory.onDismiss();
            return;
        }
        android.app.Dialog dialog = factory.createDialog(getActivity());
        dialog.setOnDismissListener(d -> factory.onDismiss());
        dialog.show();
    }

    /**
     * Only the current tab shows a context menu: the items fit the hit target, and the picked one
     * goes back to the tab. False when nothing was shown.
     */
    @SuppressWarnings("unchecked")
    public boolean showContextMenu(Tab tab, HitTestContext context) {
        if (tab != currentTab || rootView == null || !(getActivity() instanceof OperaMainActivity)
                || !(tab instanceof ContextMenuBuilder.ActionListener)) {
            return false;
        }
        BrowserContextMenu menu = new BrowserContextMenu((ContextMenuBuilder.ActionListener) tab);
        return menu.showContextMenu((OperaMainActivity) getActivity(), rootView, context) != null;
    }

    public void showFileChooser(String[] mimeTypes, String capture, FileChooser.ScriptResultCallback callback) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeTypes != null && mimeTypes.length == 1 && !mimeTypes[0].isEmpty() ? mimeTypes[0] : "*/*");
        fileChooserCallback = callback;
        startActivityForResult(Intent.createChooser(intent, null), FILE_CHOOSER_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FILE_CHOOSER_REQUEST && fileChooserCallback != null) {
            FileChooser.ScriptResultCallback callback = fileChooserCallback;
            fileChooserCallback = null;
            Uri uri = data == null ? null : data.getData();
            callback.onResult(resultCode == android.app.Activity.RESULT_OK && uri != null,
                    uri == null ? null : uri.toString());
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void handleBackKey(boolean touchBack) {
        if (currentTab != null && currentTab.canGoBack()) {
            currentTab.goBack();
        } else if (currentTab != null && (hasMultipleTabs()
                || SettingsManager.getInstance().isCloseLastTabAllowed())) {
            closeTab(tabs.indexOf(currentTab));
        } else if (getActivity() != null) {
            getActivity().moveTaskToBack(true);
        }
    }

    // SwipeGestureHandler.SwipeCallback

    @Override
    public int getNavigationDepth() {
        if (currentTab == null) {
            return 0;
        }
        PageList history = currentTab.getHistory();
        return history == null ? 0 : history.getSelectedIndex();
    }

    @Override
    public boolean canNavigate(boolean forward) {
        return currentTab != null && (forward ? currentTab.canGoForward() : currentTab.canGoBack());
    }

    // State

    @Override
    public TabStateStore createState(boolean storeHidden) {
        TabsState state = new TabsState();
        for (Tab tab : tabs) {
            if (!storeHidden && tab.isHidden()) {
                continue;
            }
            Tab.TabEntry entry = tab.getTabEntry();
            if (entry == null) {
                continue;
            }
            if (tab == currentTab) {
                state.currentIndex = state.tabEntries.size();
            }
            state.tabEntries.add(entry);
        }
        return state;
    }

    @Override
    public TabStateStore convertState(TabStateStore tabState) {
        if (tabState instanceof TabsState && !((TabsState) tabState).tabEntries.isEmpty()) {
            return tabState;
        }
        return null;
    }

    @Override
    public void restoreTabs(TabStateStore tabState) {
        TabsState state = (TabsState) tabState;
        Tab selected = null;
        for (int i = 0; i < state.tabEntries.size() && tabs.size() < DeviceInfoUtils.getMaxTabCount(); i++) {
            Tab tab = new WebPageTab(this, state.tabEntries.get(i));
            tabs.add(tab);
            if (i == state.currentIndex) {
                selected = tab;
            }
        }
        updateTabs();
        if (selected == null && !tabs.isEmpty()) {
            selected = tabs.get(tabs.size() - 1);
        }
        if (selected != null) {
            activateTab(selected);
        }
    }

    @Override
    public void saveState() {
        if (!sessionEnabled) {
            return;
        }
        for (Tab tab : tabs) {
            tab.saveState();
        }
    }

    @Override
    public void setScrollPosition(float scrollPositionX, float x) {
        if (currentTab != null && currentTab.getTabController() != null) {
            currentTab.getTabController().setScrollPosition(scrollPositionX, x);
        }
    }

    @Override
    public boolean isPrivateMode() {
        return SettingsManager.getInstance().isPrivateMode();
    }

    @Override
    public String sanitizeUrl(String linkUrl) {
        return linkUrl == null ? null : linkUrl.trim();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        for (Tab tab : tabs) {
            if (tab != currentTab) {
                tab.pauseBrowser();
            }
        }
    }

    @Override
    public void onActivityRestart() {
        if (currentTab != null) {
            currentTab.resumeBrowser();
        }
    }

    /**
     * The activity is going away: every tab's browser is destroyed.
     */
    public void release() {
        for (Tab tab : tabs) {
            tab.destroyBrowser();
        }
        tabs.clear();
        currentTab = null;
        if (webviewManager != null) {
            webviewManager.release();
            webviewManager = null;
        }
    }
}
