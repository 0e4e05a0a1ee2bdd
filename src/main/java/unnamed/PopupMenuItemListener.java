package unnamed;

/**
 * Told which item of a PopupMenu was clicked, by the item view's tag.
 */
public interface PopupMenuItemListener {
    void onItemClicked(Object tag);
}
