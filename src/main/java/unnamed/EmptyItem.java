/*
 * Entry reported as type DUMMY and always unread, but rendered through HeaderItemFactory rather
 * than the placeholder factory.
 */
package unnamed;

public class EmptyItem implements NewsItem2 {
    @Override
    public ItemType getType() {
        return ItemType.DUMMY;
    }

    @Override
    public ItemFactory createFactory() {
        return new HeaderItemFactory();
    }

    @Override
    public boolean isRead() {
        return false;
    }
}
