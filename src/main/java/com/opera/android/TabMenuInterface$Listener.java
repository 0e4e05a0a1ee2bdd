package com.opera.android;

import com.opera.android.browser.Tab;

/**
 * Callbacks from a tab menu. onMenuChanged passes the menu that changed.
 */
public interface TabMenuInterface$Listener
{

    public abstract void onMenuChanged(TabMenuInterface menu);

    public abstract void onMenuClosed();

    public abstract void onMenuOpened();

    public abstract void onTabClosed(Tab tab);

    public abstract void onTabLongPressed(Tab tab);

    public abstract void onTabSelected(Tab tab);
}
