/*
 * Immutable WrappingPopupMenu entry that holds an int id, an enabled flag and a
 * ContextMenuBuilder.MenuAction. getTitle returns the id passed in first, and getAction returns
 * the action passed in second.
 */
package unnamed;

import com.opera.android.custom_views.WrappingPopupMenu;

public class PopupMenuItem implements WrappingPopupMenu.MenuItem2 {
    private final int itemId;
    private final ContextMenuBuilder.MenuAction action;
    private final boolean enabled;

    public PopupMenuItem(int id, ContextMenuBuilder.MenuAction item, boolean flag) {
        itemId = id;
        action = item;
        enabled = flag;
    }

    @Override
    public int getTitle() {
        return itemId;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public ContextMenuBuilder.MenuAction getAction() {
        return action;
    }
}
