package unnamed;

import com.opera.android.custom_views.WrappingPopupMenu;

/**
 * The id passed in is also returned as the title.
 */
public class PopupMenuItem implements WrappingPopupMenu.Item {
    private final int itemId;
    private final PopupAction action;
    private final boolean enabled;

    public PopupMenuItem(int id, PopupAction item, boolean flag) {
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

    public PopupAction getAction() {
        return action;
    }
}
