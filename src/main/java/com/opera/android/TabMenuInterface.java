/*
 * Declares the contract for a tab menu view that handles clicks, can be animated, and can be
 * shown, hidden and refreshed. It is configured with a TabManager, an orientation, an attach
 * position and an extra tab count allowance. Listener receives open, close and change notices for
 * the menu and select, close and long-press events for each tab.
 */
package com.opera.android;

import android.view.View;

import com.opera.android.browser.Tab;
import com.opera.android.browser.TabManager;
import com.opera.android.utilities.AnimatableMenu;

public interface TabMenuInterface
    extends android.view.View.OnClickListener, AnimatableMenu
{

    public abstract void hide();

    public abstract void refresh();

    public abstract void setAllowedExceedingTabCount(int count);

    public abstract void setAttachedToTop(boolean attachedToTop);

    public abstract void setListener(Listener listener);

    public abstract void setPortraitMode(boolean portraitMode);

    public abstract void setTabManager(TabManager tabManager);

    public abstract void show();

    public abstract View getView();

    public interface Listener
    {

        public abstract void onMenuChanged(TabMenuInterface menu);

        public abstract void onMenuClosed();

        public abstract void onMenuOpened();

        public abstract void onTabClosed(Tab tab);

        public abstract void onTabLongPressed(Tab tab);

        public abstract void onTabSelected(Tab tab);
    }
}
