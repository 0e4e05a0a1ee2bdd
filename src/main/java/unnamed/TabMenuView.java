/*
 * Contract for a tab menu that handles clicks and animates, takes a title, tab model, tab limit
 * and slide mode, exposes its view and shows, hides or resets; TabMenuListener receives tab,
 * close, add, close-all and show/hide notifications.
 */
package unnamed;

import android.view.View;

import com.opera.android.SlidingMenuManager;
import com.opera.android.utilities.AnimatableMenu;

public interface TabMenuView extends View.OnClickListener, AnimatableMenu {
    public interface TabMenuListener {
        void onTabClicked(Tab tab);
        void onCloseTabClicked(Tab tab);
        void onAddTabClicked(Tab tab);
        void onHideTabMenu(TabMenuView menu);
        void onShowTabMenu();
        void onCloseAllTabsClicked();
    }

    void setTitle(String title);

    void setListener(TabMenuListener listener);

    void setTabModel(TabManager tabModel);

    void setMaxTabs(int i);

    void setSlideListener(SlidingMenuManager.MenuMode mode);

    View getView();

    void setScrollable(boolean scrollable);

    void showMenu();

    void hideMenu();

    void reset();
}
