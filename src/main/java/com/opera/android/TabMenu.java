package com.opera.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.drarino.browser.R;
import com.opera.android.utilities.AnimatableMenu;
import com.opera.android.utilities.PooledBitmap;

import java.util.ArrayList;
import java.util.List;

import unnamed.Tab;
import unnamed.TabManager;
import unnamed.TabMenuView;
import unnamed.WebpageFaviconStore;

/**
 * The tab menu in the sliding menu: a list of the open tabs (a tap switches, the close button
 * closes), a button for a new tab and one that closes all tabs. It reports to its TabMenuListener
 * (the main activity) and opens and closes with the sliding menu.
 */
public class TabMenu extends LinearLayout implements TabMenuView, SlidingMenuManager.MenuStateListener {
    private TabMenuListener listener;
    private TabManager tabManager;
    private SlidingMenuManager slidingMenuManager;
    private ListView list;
    private TextView title;
    private final List<Tab> tabs = new ArrayList<Tab>();
    private int maxTabs = Integer.MAX_VALUE;
    private boolean holdUpdates;

    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public Object getItem(int position) {
            return tabs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View item = convertView != null ? convertView : LayoutInflater.from(getContext())
                    .inflate(R.layout.tab_menu_item, parent, false);
            final Tab tab = tabs.get(position);
            String tabTitle = tab.getTitle();
            ((TextView) item.findViewById(R.id.tab_menu_item_title)).setText(
                    tabTitle == null || tabTitle.length() == 0 ? tab.getUrl() : tabTitle);
            // The tab's favicon, else the icon the engine reported for its page, else the placeholder.
            PooledBitmap favicon = tab.getFavicon();
            Bitmap icon = favicon != null ? favicon.getBitmap() : WebpageFaviconStore.getInstance().loadFavicon(tab.getUrl());
            ImageView iconView = (ImageView) item.findViewById(R.id.tab_menu_item_icon);
            if (icon != null) {
                iconView.setImageBitmap(icon);
            } else {
                iconView.setImageResource(R.drawable.tab_menu_item_default_thumbnail);
            }
            item.setSelected(tab == tabManager.getCurrentTab());
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onTabClicked(tab);
                    hideMenu();
                }
            });
            item.findViewById(R.id.tab_menu_item_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onCloseTabClicked(tab);
                    refresh();
                }
            });
            return item;
        }
    };

    public TabMenu(Context context) {
        super(context);
    }

    public TabMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        title = (TextView) findViewById(R.id.tab_menu_title);
        list = (ListView) findViewById(R.id.tab_menu_list);
        list.setAdapter(adapter);
        findViewById(R.id.tab_menu_toolbar_add).setOnClickListener(this);
        findViewById(R.id.tab_menu_close_all).setOnClickListener(this);
    }

    /** Reads the tab list again, unless updates are held while tabs are being replaced. */
    private void refresh() {
        if (holdUpdates || tabManager == null) {
            return;
        }
        tabs.clear();
        tabs.addAll(tabManager.getTabs());
        adapter.notifyDataSetChanged();
        findViewById(R.id.tab_menu_toolbar_add).setEnabled(tabs.size() < maxTabs);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tab_menu_toolbar_add) {
            listener.onAddTabClicked(tabManager.getCurrentTab());
            hideMenu();
        } else if (v.getId() == R.id.tab_menu_close_all) {
            listener.onCloseAllTabsClicked();
            hideMenu();
        }
    }

    @Override
    public void setTitle(String text) {
        title.setText(text);
    }

    @Override
    public void setListener(TabMenuListener listener) {
        this.listener = listener;
    }

    @Override
    public void setTabModel(TabManager tabModel) {
        tabManager = tabModel;
        refresh();
    }

    public void setTabManager(TabManager tabManager) {
        setTabModel(tabManager);
    }

    public void setSlidingMenuManager(SlidingMenuManager manager) {
        slidingMenuManager = manager;
        manager.setContentContainer(this);
        manager.setListener(this);
    }

    @Override
    public void setMaxTabs(int max) {
        maxTabs = max;
    }

    @Override
    public void setSlideListener(SlidingMenuManager.MenuMode mode) {
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void setScrollable(boolean scrollable) {
        list.setEnabled(scrollable);
    }

    /** 1 holds the list while the tabs are being replaced, 0 reads them again. */
    public void setUpdateMode(int mode) {
        holdUpdates = mode == 1;
        refresh();
    }

    @Override
    public void showMenu() {
        if (slidingMenuManager != null) {
            slidingMenuManager.openMenu(true);
        }
    }

    @Override
    public void hideMenu() {
        if (slidingMenuManager != null) {
            slidingMenuManager.closeMenu(false, true);
        }
    }

    @Override
    public void reset() {
        holdUpdates = false;
        refresh();
    }

    @Override
    public void attach(View target) {
    }

    @Override
    public void runWithAnimation(Runnable endAction, boolean wasDismissed) {
        if (endAction != null) {
            endAction.run();
        }
        hideMenu();
    }

    @Override
    public void show() {
        refresh();
        showMenu();
    }

    /** Nothing to reset: the main activity calls this while the sliding manager opens the menu. */
    @Override
    public void hide() {
    }

    @Override
    public void onOpening(SlidingMenuManager.MenuMode mode) {
        refresh();
    }

    @Override
    public void onOpened() {
        listener.onShowTabMenu();
    }

    @Override
    public void onClosed(boolean closedByUser) {
        listener.onHideTabMenu(this);
    }

    @Override
    public void onDrag() {
    }
}
