/*
 * Event carrying the removed BaseGridItem; SingleFavoriteItem posts it through EventDispatcher.
 */
package unnamed;

public class ItemRemovedEvent {
    public final BaseGridItem item;

    public ItemRemovedEvent(BaseGridItem item) {
        this.item = item;
    }
}
