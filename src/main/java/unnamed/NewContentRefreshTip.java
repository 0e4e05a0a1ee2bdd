/*
 * Tip entry of type NEW_CONTENT_REFRESH_TIP, rendered through a NewContentTipFactory that wraps
 * this instance.
 */
package unnamed;

public class NewContentRefreshTip extends UuidFlowItem {
    @Override
    public ItemType getType() {
        return ItemType.NEW_CONTENT_REFRESH_TIP;
    }

    @Override
    public ItemFactory createFactory() {
        return new NewContentTipFactory(this);
    }
}
