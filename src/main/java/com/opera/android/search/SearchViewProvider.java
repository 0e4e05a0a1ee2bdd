/*
 * Supplies the search page for the start page: createView inflates the search view and binds a
 * SearchEngineAdapter to its grid. reset and refresh are forwarded to that view while it exists.
 * setFooterView drops the view and detaches the adapter. setHeaderView and
 * setStripNotificationShown post the pager strip notification text, or null when hidden, and store
 * a hide flag in SettingsManager. Several layout hooks are no-ops.
 */
package com.opera.android.search;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.opera.android.EventDispatcher;
import com.opera.android.custom_views.ObservableScrollView;
import com.opera.android.settings.SettingsManager;
import com.opera.android.startpage.FullscreenStartPageView;
import com.opera.android.startpage.DrarinoStartPageStripNotificationChangedEvent;
import com.opera.android.startpage.StartPageViewProvider;
import com.drarino.browser.R;

public class SearchViewProvider implements StartPageViewProvider {

    /**
     * Null before createView and after setFooterView; the guarded methods then do nothing.
     */
    private SearchView searchView = null;
    protected SearchEngineGridView searchEngineGrid;
    protected Context context;
    /**
     * Settings key; once it is stored as true, setHeaderView keeps posting a hidden notification.
     */
    private static String hideNotificationKey = "pager_strip_notification_hide_for_search_view";

    @Override
    public View createView(LayoutInflater inflater, ViewGroup parent) {
        context = inflater.getContext();
        searchView = (SearchView) inflater.inflate(R.layout.search_view, parent, false);
        searchEngineGrid = (SearchEngineGridView) searchView.findViewById(R.id.search_grid);

        SearchEngineAdapter adapter = new SearchEngineAdapter(context);
        searchEngineGrid.setAdapter(adapter);
        return searchView;
    }

    @Override
    public void setPadding(int paddingTop, int paddingBottom) {
        if (searchView != null) {
            ObservableScrollView scrollView = (ObservableScrollView) searchView
                    .findViewById(R.id.scroll_view);
            // paddingTop is applied as the vertical scroll position; horizontal scroll is kept.
            scrollView.scrollTo(scrollView.getScrollX(), paddingTop);
        }
    }

    @Override
    public void setHeaderView(View header) {
        // Needs createView to have run first, since showing the notification reads context
        // resources.
        setStripNotificationShown(!SettingsManager.getInstance().getBoolean(hideNotificationKey));
    }

    @Override
    public void setFooterView(View footer) {
        searchView = null;
        if (searchEngineGrid != null) {
            searchEngineGrid.setAdapter(null);
        }
    }

    @Override
    public void setBottomOffset(int bottomOffset) {

    }

    @Override
    public void setScrollOffset(int offset) {
        if (searchView != null) {
            View layout = searchView.findViewById(R.id.content);
            if (layout != null) {
                // Only the top padding is replaced; left, right and bottom are kept.
                layout.setPadding(layout.getPaddingLeft(), offset, layout.getPaddingRight(),
                        layout.getPaddingBottom());
            }
        }
    }

    @Override
    public void setFullscreen(boolean inFullscreen) {

    }

    @Override
    public void setEditable(boolean editable) {

    }

    @Override
    public FullscreenStartPageView getFullscreenView() {
        return null;
    }

    @Override
    public int getContentHeight() {
        // Constant value, independent of the inflated content.
        return 3;
    }

    @Override
    public String getTitle(Context context) {
        Resources resources = context.getResources();
        return resources.getString(R.string.search_page_title);
    }

    @Override
    public void reset() {
        if (searchView != null) {
            searchView.reset();
        }
    }

    @Override
    public void refresh() {
        if (searchView != null) {
            searchView.refresh();
        }
    }

    @Override
    public boolean isShowing() {
        return true;
    }

    public void setStripNotificationShown(boolean isShown) {
        // Only hiding is persisted; passing true never clears a stored hide flag.
        if (!isShown) {
            SettingsManager.getInstance().setBoolean(hideNotificationKey, !isShown);
        }
        // A null text in the event marks the notification as hidden.
        EventDispatcher.post(new DrarinoStartPageStripNotificationChangedEvent(this,
                isShown ? context.getResources()
                        .getString(R.string.default_start_page_pager_strip_notification) : null));
    }
}
