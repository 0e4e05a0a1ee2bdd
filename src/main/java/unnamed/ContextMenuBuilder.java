/*
 * Base for context menus: subclasses collect PopupMenuItem entries into menuItems, then
 * showContextMenu records the target, converts its anchor rectangle to screen coordinates and
 * shows a WrappingPopupMenu with this object as item and popup listener. Popup callbacks later
 * report the chosen action to the ActionListener and hand the builder back to the target's
 * TabController through setContextMenu or clearContextMenu. Items persist between menus until a
 * subclass calls clearMenuItems.
 */
package unnamed;

import android.graphics.Rect;
import android.view.View;

import com.opera.android.OperaMainActivity;
import com.opera.android.custom_views.WrappingPopupMenu;
import com.tencent.mtt.R;

import java.util.LinkedList;
import java.util.List;

public abstract class ContextMenuBuilder<I extends ContextMenuTarget>
        implements AnchoredPopup.PopupListener, MenuPopup.ItemListener {

    private final ActionListener<I> callback;
    /**
     * Set by showContextMenu; the popup callbacks dereference it, so they need a prior show.
     */
    protected I currentItem;
    protected final List<WrappingPopupMenu.MenuItem2> menuItems = new LinkedList();

    public enum MenuAction {
        COPY,
        CUT,
        GO_TO_ADDRESS,
        OPEN_IMAGE,
        SHARE_IMAGE,
        OPEN_IN_NEW_TAB,
        PASTE,
        SAVE_LINK,
        SAVE_URL,
        SEARCH,
        SELECT_TEXT,
        ADD_SEARCH_ENGINE,
        OPEN_IN_NEW_TAB_BACKGROUND,
        COPY_LINK_ADDRESS
    }

    public interface ActionListener<I extends ContextMenuTarget> {
        void onAction(MenuAction action, I currentItem);
    }

    public ContextMenuBuilder(ActionListener<I> actionListener) {
        callback = actionListener;
    }

    protected WrappingPopupMenu buildMenu(OperaMainActivity activity, Rect rect, I item) {
        WrappingPopupMenu menu = this.createMenu(activity);
        // Item clicks and popup events both route back to this builder.
        menu.setClampToBounds(false);
        menu.setAnchorRect(rect);
        menu.setItemListener(this);
        menu.setListener(this);
        menu.setItems2(this.menuItems);
        return menu;
    }

    protected WrappingPopupMenu createMenu(OperaMainActivity activity) {
        return (WrappingPopupMenu) MenuPopup
            .createFromLayout(activity, R.layout.popup_menu_wrapping, R.layout.popup_bubble_wrapping);
    }

    protected WrappingPopupMenu showContextMenu(OperaMainActivity activity, View view, I item) {
        currentItem = item;
        WrappingPopupMenu wrappingPopupMenu;
        // With no items no popup is shown and null is returned, but currentItem is still replaced.
        if (menuItems.size() > 0) {
            Rect anchorRect = item.getAnchorRect();
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            // offset changes the Rect returned by getAnchorRect in place, moving it from
            // view-relative to screen coordinates: (10,20) in a view at screen (0,100) becomes
            // (10,120).
            anchorRect.offset(location[0], location[1]);
            wrappingPopupMenu = buildMenu(activity, anchorRect, item);
            activity.showPopupMenu(wrappingPopupMenu);
        } else {
            wrappingPopupMenu = null;
        }
        return wrappingPopupMenu;
    }

    protected void clearMenuItems() {
        menuItems.clear();
    }

    protected void addMenuItem(int title, MenuAction action, boolean enabled) {
        menuItems.add(new PopupMenuItem(title, action, enabled));
    }

    /**
     * Shorthand for an enabled item.
     */
    protected void addMenuItem(int title, MenuAction action) {
        menuItems.add(new PopupMenuItem(title, action, true));
    }

    @Override
    public void onDismiss(AnchoredPopup anchoredPopup) {
        // onDismiss and onItemSelected both call setContextMenu; only onClick2 calls
        // clearContextMenu.
        currentItem.getController().setContextMenu(ContextMenuBuilder.this);
    }

    @Override
    public void onClick2(AnchoredPopup anchoredPopup) {
        currentItem.getController().clearContextMenu(ContextMenuBuilder.this);
    }

    @Override
    public void onItemSelected(Object item) {
        // The menu passes back items built by addMenuItem, which are PopupMenuItem instances, so
        // the cast holds for them.
        callback.onAction(((PopupMenuItem) item).getAction(), currentItem);
        currentItem.getController().setContextMenu(ContextMenuBuilder.this);
    }
}
