package com.opera.android.browser;

import android.graphics.Rect;
import android.view.View;

import com.opera.android.OperaMainActivity;
import com.opera.android.custom_views.WrappingPopupMenu;
import com.drarino.browser.R;

import java.util.LinkedList;
import java.util.List;

import unnamed.AnchoredPopup;
import unnamed.MenuPopup;

/**
 * Base for the page's context menus. Subclasses fill the items and then call createPopupMenu,
 * which shows them next to the hit. A picked item goes to the Listener with the info the menu was
 * opened for.
 */
public abstract class ContextMenu implements AnchoredPopup.PopupListener, MenuPopup.ItemListener {

    public enum Action {
        COPY,
        SEARCH,
        OPEN_IMAGE,
        SHARE_IMAGE,
        OPEN_IN_NEW_TAB,
        OPEN_IN_NEW_TAB_BACKGROUND,
        PASTE,
        SAVE_LINK,
        SAVE_URL,
        SELECT_TEXT,
        ADD_SEARCH_ENGINE
    }

    public interface Listener {
        void handleContextMenuBase(Action action, ContextMenuInfo info);
    }

    private final Listener listener;
    private ContextMenuInfo info;
    /**
     * Kept across calls, so subclasses clear it before adding items.
     */
    private final List<WrappingPopupMenu.MenuItem2> items = new LinkedList<WrappingPopupMenu.MenuItem2>();

    public ContextMenu(Listener listener) {
        this.listener = listener;
    }

    protected void clearItems() {
        items.clear();
    }

    protected void addItem(int title, Action action, boolean enabled) {
        items.add(new Item(title, action, enabled));
    }

    protected void addItem(int title, Action action) {
        addItem(title, action, true);
    }

    /**
     * Shows the items next to the hit and returns the menu; null, and nothing shown, when there
     * are no items.
     */
    public WrappingPopupMenu createPopupMenu(OperaMainActivity activity, View view, ContextMenuInfo info) {
        this.info = info;
        if (items.isEmpty()) {
            return null;
        }
        // The hit rect is relative to view; offset by the view's place on screen.
        Rect rect = new Rect(info.getHitTestRect());
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        rect.offset(location[0], location[1]);
        WrappingPopupMenu menu = (WrappingPopupMenu) MenuPopup
            .createFromLayout(activity, R.layout.popup_menu_wrapping, R.layout.popup_bubble_wrapping);
        menu.setClampToBounds(false);
        menu.setAnchorRect(rect);
        menu.setItemListener(this);
        menu.setListener(this);
        menu.setItems2(items);
        activity.showPopupMenu(menu);
        return menu;
    }

    @Override
    public void onDismiss(AnchoredPopup popup) {
    }

    @Override
    public void onClick2(AnchoredPopup popup) {
    }

    @Override
    public void onItemSelected(Object tag) {
        listener.handleContextMenuBase(((Item) tag).action, info);
    }

    private static class Item implements WrappingPopupMenu.MenuItem2 {
        private final int title;
        final Action action;
        private final boolean enabled;

        Item(int title, Action action, boolean enabled) {
            this.title = title;
            this.action = action;
            this.enabled = enabled;
        }

        @Override
        public int getTitle() {
            return title;
        }

        @Override
        public boolean isEnabled() {
            return enabled;
        }
    }
}
